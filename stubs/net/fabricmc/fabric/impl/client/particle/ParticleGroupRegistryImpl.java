// Stand-in for the mod API's particle group registry: a group factory per mod render type, whose
// type joins the engine's render order.
package net.fabricmc.fabric.impl.client.particle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

import org.jspecify.annotations.Nullable;

public final class ParticleGroupRegistryImpl {
	public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();
	/** Group factory by render type. */
	private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new ConcurrentHashMap<>();

	public void register(final ParticleRenderType type, final Function<ParticleEngine, ParticleGroup<?>> factory) {
		this.factories.put(type, factory);
		ParticleEngineAccessor.getParticleRenderTypes().add(type);
	}

	public @Nullable Function<ParticleEngine, ParticleGroup<?>> getFactory(final ParticleRenderType type) {
		return this.factories.get(type);
	}
}
