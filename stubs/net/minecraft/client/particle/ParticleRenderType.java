// Stand-in for the game's particle render type: a name and a shorthand; a mod can make its own.
package net.minecraft.client.particle;

public record ParticleRenderType(String name, String shorthand) {
	public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS", "S");
	public static final ParticleRenderType ITEM_PICKUP = new ParticleRenderType("ITEM_PICKUP", "I");
	public static final ParticleRenderType ELDER_GUARDIANS = new ParticleRenderType("ELDER_GUARDIANS", "E");
	public static final ParticleRenderType NO_RENDER = new ParticleRenderType("NO_RENDER", "N");
}
