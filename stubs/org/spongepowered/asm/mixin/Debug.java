// Stand-in for Mixin's @Debug annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin;

public @interface Debug {
	boolean export() default false;
}
