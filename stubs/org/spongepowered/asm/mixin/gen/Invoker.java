// Stand-in for Mixin's @Invoker annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin.gen;

public @interface Invoker {
	String value() default "";

	String target() default "";
}
