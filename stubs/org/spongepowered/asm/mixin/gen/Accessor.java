// Stand-in for Mixin's @Accessor annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin.gen;

public @interface Accessor {
	String value() default "";

	String target() default "";
}
