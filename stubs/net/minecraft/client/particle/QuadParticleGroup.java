// Stand-in for the game's group of quad particles of one render type.
package net.minecraft.client.particle;

public class QuadParticleGroup extends ParticleGroup<Particle> {
	public QuadParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
		super(engine, type);
	}
}
