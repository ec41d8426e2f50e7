// Stand-in for the game's group of NO_RENDER particles.
package net.minecraft.client.particle;

public class NoRenderParticleGroup extends ParticleGroup<Particle> {
	public NoRenderParticleGroup(final ParticleEngine engine) {
		super(engine, ParticleRenderType.NO_RENDER);
	}
}
