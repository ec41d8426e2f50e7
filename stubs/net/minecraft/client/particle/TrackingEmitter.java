// Stand-in for the game's tracking emitter: each tick of its life it emits particles of its
// options around an entity through the level.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter extends Particle {
	/** Particles emitted each tick. */
	public static final int PER_TICK = 16;
	/** The entity it follows. */
	private final Entity entity;
	/** What it emits. */
	private final ParticleOptions options;
	/** Where around the entity. */
	private final RandomSource random = RandomSource.create();

	public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options) {
		this(level, entity, options, 3);
	}

	public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions options, final int lifeTime) {
		super(level, entity.getX(), entity.getY(), entity.getZ());
		this.entity = entity;
		this.options = options;
		this.lifetime = lifeTime;
	}

	@Override
	public void tick() {
		for (int i = 0; i < PER_TICK; i++) {
			double xa = this.random.nextDouble() * 2 - 1;
			double ya = this.random.nextDouble() * 2 - 1;
			double za = this.random.nextDouble() * 2 - 1;
			this.level.addParticle(this.options, this.entity.getX() + xa, this.entity.getY() + ya, this.entity.getZ() + za, xa, ya + 0.2, za);
		}
		super.tick();
	}
}
