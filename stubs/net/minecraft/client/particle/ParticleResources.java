// Stand-in for the game's particle resources: the providers by particle type registry id.
package net.minecraft.client.particle;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleResources {
	/** Providers by registry id. */
	private final Int2ObjectMap<ParticleProvider<?>> providers = new Int2ObjectOpenHashMap<>();

	public Int2ObjectMap<ParticleProvider<?>> getProviders() {
		return this.providers;
	}

	public <T extends ParticleOptions> void register(final ParticleType<T> type, final ParticleProvider<T> provider) {
		this.providers.put(BuiltInRegistries.PARTICLE_TYPE.getId(type), provider);
	}
}
