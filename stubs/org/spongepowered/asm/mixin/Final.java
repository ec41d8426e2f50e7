// Stand-in for Mixin's @Final annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin;

public @interface Final {
}
