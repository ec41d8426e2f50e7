// Stand-in for Mixin's @MixinMerged annotation, kept on merged code as a marker.
package org.spongepowered.asm.mixin.transformer.meta;

public @interface MixinMerged {
	String mixin();

	int priority();

	String sessionId();
}
