/*
 * Builds a ParticleEngine and a ClientLevel joined both ways for each test, and puts the shared
 * particle_core settings and the editor state back to their defaults, since every fixture reads
 * the same singletons. type() registers a new id with a provider of Probes, and each Probe counts
 * its ticks by the thread they ran on.
 */
package net.minecraft.client.particle;

import com.moulberry.flashback.state.EditorStateManager;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import me.fzzyhmstrs.particle_core.PcConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * An engine joined to its level as the start joins them, with particle_core's and the mods'
 * settings back at their defaults.
 */
class Fixture {
	/**
	 * Shared by every fixture, so types registered by earlier tests stay registered for later
	 * engines.
	 */
	static final ParticleResources RESOURCES = new ParticleResources();
	static final AtomicInteger BUILT = new AtomicInteger();
	/**
	 * Numbers the ids test:t0, test:t1 and so on; because it is static, no id is used twice within
	 * a run.
	 */
	private static int types;
	final ClientLevel level = new ClientLevel();
	final ParticleEngine engine = new ParticleEngine(this.level, RESOURCES);
	final PcConfig.Impl config = PcConfig.INSTANCE.getImpl();

	/**
	 * Only the settings below are reset; the view distance, tag bindings and per-type switch keep
	 * whatever earlier tests set.
	 */
	Fixture() {
		this.level.setParticleEngine(this.engine);
		this.config.getDisableParticles().validateAndSet(false);
		this.config.getAsynchronousTicking().validateAndSet(false);
		this.config.getMaxParticlesPerSheet().validateAndSet(16384);
		this.config.spawnChances.clear();
		this.config.blacklist.clear();
		EditorStateManager.setCurrent(null);
	}

	/**
	 * Registers a type under a fresh id whose provider builds probes of this group and limit.
	 */
	static ParticleOptions type(final ParticleRenderType group, final ParticleLimit limit) {
		ParticleType<ParticleOptions> type = new ParticleType<>();
		BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("test", "t" + types++), type);
		// The provider ignores position and velocity; every Probe starts at the origin.
		RESOURCES.register(type, (options, level, x, y, z, xa, ya, za, random) -> new Probe(level, group, limit));
		return () -> type;
	}

	Particle create(final ParticleOptions options) {
		return this.engine.createParticle(options, 0, 0, 0, 0, 0, 0);
	}

	ParticlesRenderState extract() {
		ParticlesRenderState state = new ParticlesRenderState();
		this.engine.extract(state, new Frustum(), new Camera(), 0);
		return state;
	}

	/**
	 * A particle that counts its ticks on the thread that built it and on others.
	 */
	static class Probe extends Particle {
		final ParticleRenderType group;
		final ParticleLimit limit;
		final Thread main = Thread.currentThread();
		final AtomicInteger mainTicks = new AtomicInteger();
		final AtomicInteger otherTicks = new AtomicInteger();

		Probe(final ClientLevel level, final ParticleRenderType group, final ParticleLimit limit) {
			super(level, 0, 0, 0);
			this.group = group;
			this.limit = limit;
			BUILT.incrementAndGet();
		}

		/**
		 * The counter is chosen by comparing the current thread with the building thread and is
		 * bumped before super.tick(), so a tick that then throws is still counted.
		 */
		@Override
		public void tick() {
			(Thread.currentThread() == this.main ? this.mainTicks : this.otherTicks).incrementAndGet();
			super.tick();
		}

		@Override
		public ParticleRenderType getGroup() {
			return this.group;
		}

		@Override
		public Optional<ParticleLimit> getParticleLimit() {
			return Optional.ofNullable(this.limit);
		}
	}
}
