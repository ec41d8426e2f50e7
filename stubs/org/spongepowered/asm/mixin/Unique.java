// Stand-in for Mixin's @Unique annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin;

public @interface Unique {
}
