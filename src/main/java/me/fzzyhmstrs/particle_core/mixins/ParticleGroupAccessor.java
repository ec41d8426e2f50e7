package me.fzzyhmstrs.particle_core.mixins;

import java.util.Queue;

import net.minecraft.client.particle.Particle;

/**
 * Reaches into a particle group: its live particle queue, whose iterator removes, and its
 * single-particle tick.
 */
public interface ParticleGroupAccessor {
	Queue<Particle> getParticles();

	void callTickParticle(Particle particle);
}
