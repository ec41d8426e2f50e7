package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

/**
 * The outcome of ticking one particle off the main thread; failure means it must be ticked again
 * on the main thread.
 */
public record TickResult(boolean failure, Particle particle) {
	/**
	 * Every result of one group's off-thread tick, with the group they came from.
	 */
	public record Results(List<TickResult> results, ParticleGroup<?> originalCollection) {
	}
}
