package me.fzzyhmstrs.particle_core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * particle_core's settings, kept in memory, and its logger.
 */
public class PcConfig {
	public static final PcConfig INSTANCE = new PcConfig();
	/** The mod's logger. */
	private final Logger logger = LoggerFactory.getLogger("particle_core");
	/** The settings in force. */
	private final Impl impl = new Impl();

	public Logger getLogger() {
		return this.logger;
	}

	public Impl getImpl() {
		return this.impl;
	}

	/**
	 * One setting: a value that is only replaced by one its check accepts.
	 */
	public static class Setting<T> {
		/** What a new value must pass. */
		private final Predicate<T> check;
		/** The value in force. */
		private volatile T value;

		public Setting(final T value, final Predicate<T> check) {
			this.value = value;
			this.check = check;
		}

		public T get() {
			return this.value;
		}

		/**
		 * Keeps the old value and returns false when the new one is null or fails the check.
		 */
		public boolean validateAndSet(final T value) {
			if (value == null || !this.check.test(value)) {
				return false;
			}
			this.value = value;
			return true;
		}
	}

	public static class Impl {
		/** Suppresses every particle when true. */
		private final Setting<Boolean> disableParticles = new Setting<>(false, value -> true);
		/** Ticks large groups on worker threads when true. */
		private final Setting<Boolean> asynchronousTicking = new Setting<>(false, value -> true);
		/** How many particles one render type's group holds. */
		private final Setting<Integer> maxParticlesPerSheet = new Setting<>(16384, value -> value > 0);
		/** How far from the camera particles are drawn, in blocks. */
		private final Setting<Integer> particleViewDistance = new Setting<>(64, value -> value >= 0);
		/** Spawn chance from 0 to 1 by type id; a type not listed always spawns. */
		public final Map<Identifier, Float> spawnChances = new ConcurrentHashMap<>();
		/** Type ids whose particles are flagged as blacklisted from frustum culling. */
		public final Set<Identifier> blacklist = ConcurrentHashMap.newKeySet();
		/** The squared view distance of the current frame, read by particle culling. */
		private volatile double particleViewDistanceSquared;

		public Setting<Boolean> getDisableParticles() {
			return this.disableParticles;
		}

		public Setting<Boolean> getAsynchronousTicking() {
			return this.asynchronousTicking;
		}

		public Setting<Integer> getMaxParticlesPerSheet() {
			return this.maxParticlesPerSheet;
		}

		public Setting<Integer> getParticleViewDistance() {
			return this.particleViewDistance;
		}

		public boolean shouldSpawnParticle(final ParticleType<?> type) {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			Float chance = id == null ? null : this.spawnChances.get(id);
			return chance == null || ThreadLocalRandom.current().nextFloat() < chance;
		}

		public boolean shouldBlacklistParticle(final ParticleType<?> type) {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			return id != null && this.blacklist.contains(id);
		}

		public void setupParticleViewDistance() {
			double distance = this.particleViewDistance.get();
			this.particleViewDistanceSquared = distance * distance;
		}

		public double getParticleViewDistanceSquared() {
			return this.particleViewDistanceSquared;
		}
	}
}
