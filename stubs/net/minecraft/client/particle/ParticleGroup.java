// Stand-in for the game's particle group: the live particles of one render type, at most
// particle_core's maximum per sheet.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

public abstract class ParticleGroup<P extends Particle> implements ParticleGroupAccessor {
	/** The engine whose counts it gives back. */
	protected final ParticleEngine engine;
	/** Its render type. */
	protected final ParticleRenderType type;
	/** The live particles. */
	protected final Queue<Particle> particles = new ArrayDeque<>();

	protected ParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
		this.engine = engine;
		this.type = type;
	}

	/**
	 * Returns false, keeping nothing, when the group is full.
	 */
	public boolean add(final Particle particle) {
		return this.particles.size() < PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() && this.particles.add(particle);
	}

	public void tickParticles() {
		Iterator<Particle> iterator = this.particles.iterator();
		while (iterator.hasNext()) {
			Particle particle = iterator.next();
			this.tickParticle(particle);
			if (!particle.isAlive()) {
				particle.getParticleLimit().ifPresent(limit -> this.engine.updateCount(limit, -1));
				iterator.remove();
			}
		}
	}

	private void tickParticle(final Particle particle) {
		particle.tick();
	}

	public boolean isEmpty() {
		return this.particles.isEmpty();
	}

	public int size() {
		return this.particles.size();
	}

	public ParticlesRenderState.Group extractRenderState(final Frustum frustum, final Camera camera, final float partialTickTime) {
		return new ParticlesRenderState.Group(this.type, List.copyOf(this.particles));
	}

	@Override
	public Queue<Particle> getParticles() {
		return this.particles;
	}

	@Override
	public void callTickParticle(final Particle particle) {
		this.tickParticle(particle);
	}
}
