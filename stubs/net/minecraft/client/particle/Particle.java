// Stand-in for the game's particle: a position, an age and a lifetime, and particle_core's flag.
package net.minecraft.client.particle;

import java.util.Optional;

import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;

public class Particle implements FrustumBlacklisted {
	/** The level it lives in. */
	protected final ClientLevel level;
	/** Position. */
	protected double x, y, z;
	/** Ticks lived. */
	protected int age;
	/** Ticks it lives. */
	protected int lifetime = 20;
	/** Set once it is done. */
	private boolean removed;
	/** Set by particle_core when its type is blacklisted. */
	private boolean blacklisted;

	public Particle(final ClientLevel level, final double x, final double y, final double z) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void tick() {
		if (this.age++ >= this.lifetime) {
			this.remove();
		}
	}

	public boolean isAlive() {
		return !this.removed;
	}

	public void remove() {
		this.removed = true;
	}

	public void setLifetime(final int lifetime) {
		this.lifetime = lifetime;
	}

	public ParticleRenderType getGroup() {
		return ParticleRenderType.SINGLE_QUADS;
	}

	public Optional<ParticleLimit> getParticleLimit() {
		return Optional.empty();
	}

	@Override
	public void particle_core_setBlacklisted() {
		this.blacklisted = true;
	}

	public boolean isBlacklisted() {
		return this.blacklisted;
	}
}
