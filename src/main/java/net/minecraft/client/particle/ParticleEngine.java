/*
 * Manages client-side particles: it creates them through a chain of filters, queues them, ticks
 * them once per game tick and hands the non-empty groups to the render state each frame.
 * createParticle and add only put particles on particlesToAdd. tick ticks the existing groups,
 * then the tracking emitters, and only afterwards drains the queue into per-render-type groups, so
 * a new particle is first ticked on the following tick. trackedParticleCounts goes up when a
 * limited particle is queued and down when a group rejects it or when async finalization removes a
 * finished one. Groups tick either as a plain map walk or, when the config enables it, split
 * between worker threads and the calling thread, with classes that fail off-thread ticked again
 * here.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperationRuntime;
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.interfaces.TickResult.Results;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

@Debug(export = true)
@Environment(EnvType.CLIENT)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider {
	/**
	 * Types that extract visits, in this order. Groups whose type is not listed, such as
	 * NO_RENDER, are kept and ticked but never extracted. The static initializer swaps this list
	 * for a mutable ArrayList.
	 */
	@Final
	private static List<ParticleRenderType> RENDER_ORDER = List.of(
		ParticleRenderType.SINGLE_QUADS,
		ParticleRenderType.ITEM_PICKUP,
		ParticleRenderType.ELDER_GUARDIANS
	);
	protected ClientLevel level;
	/**
	 * Per-render-type groups keyed by identity. setupSynchronizedParticleMap wraps the
	 * IdentityHashMap built by the lambda, so the object stored here is a
	 * SynchronizedIdentityHashMap.
	 */
	@Final
	private final Map<ParticleRenderType, ParticleGroup<?>> particles = setupSynchronizedParticleMap((args) -> {
		WrapOperationRuntime.checkArgumentCount(args, 0, "[]");
		return Maps.newIdentityHashMap();
	});
	private final Queue<TrackingEmitter> trackingEmitters = Queues.newArrayDeque();
	/**
	 * Staging queue that add fills and tick drains at its end. Writes go through
	 * synchronizeParticleAdds under the static lock.
	 */
	private final Queue<Particle> particlesToAdd = Queues.newArrayDeque();
	/**
	 * Live count per ParticleLimit. An absent key reads as 0, and addTo starts from that same 0,
	 * so the first add for a limit stores 1.
	 */
	private final Object2IntOpenHashMap<ParticleLimit> trackedParticleCounts = new Object2IntOpenHashMap<>();
	public final ParticleResources resourceManager;
	private final RandomSource random = RandomSource.create();
	@Unique
	private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap(64, 0.75f);
	@Unique
	private static Frustum cachedFrustum;

	public ParticleEngine(final ClientLevel level, final ParticleResources resourceManager) {
		this.level = level;
		this.resourceManager = resourceManager;
	}

	/**
	 * Emitters are only queued here; tick advances them and drops each one that stops being alive.
	 */
	public void createTrackingEmitter(final Entity entity, final ParticleOptions particle) {
		this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle));
	}

	public void createTrackingEmitter(final Entity entity, final ParticleOptions particle, final int lifeTime) {
		this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle, lifeTime));
	}

	/**
	 * Runs three filters in a fixed order, each with its own cancellable callback: the editor
	 * state check, the particle_core exclusion and config checks, then the per-type enabled
	 * setting. On a cancellable callback, Mixin's setReturnValue also cancels it, so the first
	 * filter that sets null ends the call with null and later filters never run. Only a particle
	 * that passes all three is built and queued.
	 */
	public @Nullable Particle createParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
		CallbackInfoReturnable flashbackCir = new CallbackInfoReturnable("createParticle", true);
		this.handler$deg000$flashback$createParticle(options, x, y, z, xa, ya, za, flashbackCir);
		if (flashbackCir.isCancelled()) {
			return (Particle)flashbackCir.getReturnValue();
		}
		CallbackInfoReturnable excludeCir = new CallbackInfoReturnable("createParticle", true);
		this.excludeAndChanceParticles(options, x, y, z, xa, ya, za, excludeCir);
		if (excludeCir.isCancelled()) {
			return (Particle)excludeCir.getReturnValue();
		}
		CallbackInfoReturnable sodiumCir = new CallbackInfoReturnable("createParticle", true);
		this.handler$fnb000$sodium_extra$addParticle(options, x, y, z, xa, ya, za, sodiumCir);
		if (sodiumCir.isCancelled()) {
			return (Particle)sodiumCir.getReturnValue();
		}
		Particle particle = this.makeParticle(options, x, y, z, xa, ya, za);
		if (particle != null) {
			this.add(particle);
			// Non-cancellable callback carrying the new particle as its return value;
			// setupBlacklistForParticle reads it to flag the particle.
			CallbackInfoReturnable blacklistCir = new CallbackInfoReturnable("createParticle", false, particle);
			this.setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistCir);
			return particle;
		}
		// With no provider the callback carries null, so setupBlacklistForParticle finds nothing
		// to flag.
		CallbackInfoReturnable blacklistNullCir = new CallbackInfoReturnable("createParticle", false, null);
		this.setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistNullCir);
		return null;
	}

	/**
	 * Looks the provider up by the type's numeric registry id. It returns null when none is
	 * registered, without touching the queue or the counts.
	 */
	private <T extends ParticleOptions> @Nullable Particle makeParticle(final T options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
		ParticleProvider<T> provider = (ParticleProvider<T>)this.resourceManager.getProviders().get(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType()));
		return provider == null ? null : provider.createParticle(options, this.level, x, y, z, xa, ya, za, this.random);
	}

	/**
	 * A particle with a limit is queued only while its count is below the limit, and the count is
	 * raised at queue time, before the particle joins a group. Example: a limit of 3 with 3
	 * already counted makes hasSpaceInParticleLimit false, so the particle is dropped without
	 * notice.
	 */
	public void add(final Particle p) {
		Optional<ParticleLimit> limit = p.getParticleLimit();
		if (limit.isPresent()) {
			if (this.hasSpaceInParticleLimit(limit.get())) {
				// The lambda does the plain queue add; synchronizeParticleAdds runs it while
				// holding the static lock.
				this.synchronizeParticleAdds(this.particlesToAdd, p, (args) -> {
					WrapOperationRuntime.checkArgumentCount(args, 2, "[java.util.Queue, java.lang.Object]");
					return ((Queue)args[0]).add(args[1]);
				});
				this.updateCount(limit.get(), 1);
			}
		} else {
			this.synchronizeParticleAdds(this.particlesToAdd, p, (args) -> {
				WrapOperationRuntime.checkArgumentCount(args, 2, "[java.util.Queue, java.lang.Object]");
				return ((Queue)args[0]).add(args[1]);
			});
		}

	}

	public void tick() {
		// The light cache is reset before any particle ticks, so a cached light value lives for at
		// most one tick.
		this.clearLightCache(null);

		// Wraps each group's tick in a profiler section named after its render type.
		BiConsumer<ParticleRenderType, ParticleGroup<?>> tickGroup = (type, group) -> {
			Profiler.get().push(type.name());
			group.tickParticles();
			Profiler.get().pop();
		};

		// The lambda is the single-threaded path, a plain forEach over the map;
		// asyncParticleTicking calls it only when async ticking is off.
		this.asyncParticleTicking(this.particles, tickGroup, (args) -> {
			WrapOperationRuntime.checkArgumentCount(args, 2, "[java.util.Map, java.util.function.BiConsumer]");
			((Map)args[0]).forEach((BiConsumer)args[1]);
			return null;
		});
		if (!this.trackingEmitters.isEmpty()) {
			// Dead emitters are collected and removed after the loop rather than while the queue
			// is being iterated.
			List<TrackingEmitter> removed = Lists.newArrayList();

			for(TrackingEmitter emitter : this.trackingEmitters) {
				emitter.tick();
				if (!emitter.isAlive()) {
					removed.add(emitter);
				}
			}

			this.trackingEmitters.removeAll(removed);
		}

		if (!this.particlesToAdd.isEmpty()) {
			Particle particle;
			// A group is created lazily on the first particle of its render type. When a group
			// refuses the particle, the count raised in add is given back.
			while((particle = this.particlesToAdd.poll()) != null) {
				ParticleGroup<?> group = this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup);
				if (!group.add(particle)) {
					particle.getParticleLimit().ifPresent((limit) -> this.updateCount(limit, -1));
				}
			}
		}

	}

	/**
	 * The three special types get their own group classes. Any other type goes through
	 * createFabricParticleGroup, and a QuadParticleGroup is used only when that callback was not
	 * cancelled, meaning no factory was registered.
	 */
	private ParticleGroup<?> createParticleGroup(final ParticleRenderType type) {
		if (type == ParticleRenderType.ITEM_PICKUP) {
			return new ItemPickupParticleGroup(this);
		} else if (type == ParticleRenderType.ELDER_GUARDIANS) {
			return new ElderGuardianParticleGroup(this);
		} else if (type == ParticleRenderType.NO_RENDER) {
			return new NoRenderParticleGroup(this);
		} else {
			CallbackInfoReturnable fabricCir = new CallbackInfoReturnable("createParticleGroup", true);
			this.createFabricParticleGroup(type, fabricCir);
			return fabricCir.isCancelled() ? (ParticleGroup)fabricCir.getReturnValue() : new QuadParticleGroup(this, type);
		}
	}

	/**
	 * change is +1 on queue and -1 on rejection or removal; the result is not clamped.
	 */
	protected void updateCount(final ParticleLimit limit, final int change) {
		this.trackedParticleCounts.addTo(limit, change);
	}

	/**
	 * Returns early when the editor state has particle rendering off, or when no group exists.
	 * View distance setup runs before the groups are extracted, and missing or empty groups are
	 * skipped.
	 */
	public void extract(final ParticlesRenderState particlesRenderState, final Frustum frustum, final Camera camera, final float partialTickTime) {
		CallbackInfo flashbackCi = new CallbackInfo("extract", true);
		this.handler$deg000$flashback$extract(flashbackCi);
		if (flashbackCi.isCancelled()) {
			return;
		}
		CallbackInfo badOptimizationsCi = new CallbackInfo("extract", true);
		this.badOptimizationsOnRender(badOptimizationsCi);
		if (badOptimizationsCi.isCancelled()) {
			return;
		}
		setupViewDistance(particlesRenderState, frustum, camera, partialTickTime, null);

		for(ParticleRenderType particleType : RENDER_ORDER) {
			ParticleGroup<?> particles = this.particles.get(particleType);
			if (particles != null && !particles.isEmpty()) {
				particlesRenderState.add(particles.extractRenderState(frustum, camera, partialTickTime));
			}
		}
	}

	/**
	 * clearParticles also empties the limit counts, so counting restarts from zero for the new
	 * level.
	 */
	public void setLevel(final @Nullable ClientLevel level) {
		this.level = level;
		this.clearParticles();
		this.trackingEmitters.clear();
	}

	/**
	 * Builds "shorthand size" pairs in map iteration order, then "T" and the sum. Example: groups
	 * of 3 and 5 give "<a> 3 <b> 5 T 8", where each letter stands for a type's shorthand.
	 */
	public String countParticles() {
		StringBuilder builder = new StringBuilder();
		int size = 0;
		Iterator<Entry<ParticleRenderType, ParticleGroup<?>>> iterator = this.particles.entrySet().iterator();

		while(iterator.hasNext()) {
			Entry<ParticleRenderType, ParticleGroup<?>> group = iterator.next();
			builder.append(group.getKey().shorthand()).append(" ");
			int gs = group.getValue().size();
			builder.append(gs).append(" ");
			size += gs;
		}

		builder.append("T ");
		builder.append(size);
		return builder.toString();
	}

	/**
	 * The check is strictly below, so a limit of 0 never admits a particle.
	 */
	private boolean hasSpaceInParticleLimit(final ParticleLimit limit) {
		return this.trackedParticleCounts.getInt(limit) < limit.limit();
	}

	/**
	 * Resets everything, counts included, so the counts stay in step with the now empty groups and
	 * queue.
	 */
	public void clearParticles() {
		this.particles.clear();
		this.particlesToAdd.clear();
		this.trackingEmitters.clear();
		this.trackedParticleCounts.clear();
	}

	/**
	 * Same instance that makeParticle passes to every provider.
	 */
	public RandomSource getRandom() {
		return this.random;
	}

	static {
		// Runs when the class initializes, after RENDER_ORDER's initializer, so the copy holds the
		// three default types.
		ParticleEngine.initRenderOrder(null);
	}

	/**
	 * Called only from the static initializer. The mutable list lets callers of the RENDER_ORDER
	 * accessor at the end insert render types, which extract then visits.
	 */
	@MixinMerged(
		mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private static void initRenderOrder(CallbackInfo ci) {
		// Replace the immutable list with a mutable copy
		ParticleEngine.RENDER_ORDER = new ArrayList<>(RENDER_ORDER);
	}

	/**
	 * Asks the Fabric group registry for a factory for this type. A found factory builds the group
	 * from this engine, and setReturnValue cancels the callback, so createParticleGroup uses that
	 * group instead of a quad group.
	 */
	@MixinMerged(
		mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void createFabricParticleGroup(ParticleRenderType type, CallbackInfoReturnable cir) {
		Function<ParticleEngine, ParticleGroup<?>> factory = ParticleGroupRegistryImpl.INSTANCE.getFactory(type);
		if (factory != null) {
			cir.setReturnValue(factory.apply(this));
		}
	}

	/**
	 * With particle rendering off in the current editor state, every particle is suppressed.
	 * Otherwise only particles whose registry key string is in filteredParticles are suppressed.
	 * With no editor state, nothing is filtered.
	 */
	@MixinMerged(
		mixin = "com.moulberry.flashback.mixin.visuals.MixinParticleEngine",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public void handler$deg000$flashback$createParticle(
		ParticleOptions particleOptions, double x, double y, double z, double xa, double ya, double za, CallbackInfoReturnable cir
	) {
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState != null) {
			if (!editorState.replayVisuals.renderParticles) {
				cir.setReturnValue(null);
			} else if (!editorState.filteredParticles.isEmpty()) {
				ParticleType<?> particleType = particleOptions.getType();
				Identifier resourceLocation = BuiltInRegistries.PARTICLE_TYPE.getKey(particleType);
				if (resourceLocation != null && editorState.filteredParticles.contains(resourceLocation.toString())) {
					cir.setReturnValue(null);
				}
			}
		}
	}

	/**
	 * Cancels extraction for the frame under the same renderParticles switch that is checked at
	 * creation.
	 */
	@MixinMerged(
		mixin = "com.moulberry.flashback.mixin.visuals.MixinParticleEngine",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public void handler$deg000$flashback$extract(CallbackInfo ci) {
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState != null && !editorState.replayVisuals.renderParticles) {
			ci.cancel();
		}
	}

	/**
	 * Returns whichever map is current; a reference kept across a tick points at the replaced map.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public ConcurrentHashMap particle_core_getCache() {
		return this.cachedLightMap;
	}

	/**
	 * Replaces the map instead of clearing it, sizing the new one by the old count so a similar
	 * load avoids rehashing. Example: 200 cached entries give a new map created with a capacity
	 * hint of 200.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void clearLightCache(CallbackInfo ci) {
		int size = this.cachedLightMap.size();
		this.cachedLightMap = new ConcurrentHashMap(size, 0.75F);
	}

	/**
	 * Builds a particle from its provider without the creation filters, the queue, the limit count
	 * or the blacklist step.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public Particle particle_core_createSafe(
		ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ
	) {
		return this.particle_core_makeParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
	}

	/**
	 * Writes the static field, so the last call from any engine wins.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public void particle_core_setFrustum(Frustum frustum) {
		cachedFrustum = frustum;
	}

	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public Frustum particle_core_getFrustum() {
		return cachedFrustum;
	}

	/**
	 * Flags the created particle when the config blacklists its type; a null particle is left
	 * alone.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void setupBlacklistForParticle(
		ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir
	) {
		Particle particle = (Particle)cir.getReturnValue();
		if (particle != null) {
			if (PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.getType())) {
				((FrustumBlacklisted)particle).particle_core_setBlacklisted();
			}
		}
	}

	/**
	 * All three checks run even after an earlier one sets null, and any one of them is enough for
	 * createParticle to return null. They cover the global disable switch, membership in the
	 * excluded_particles tag and the per-type spawn check.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void excludeAndChanceParticles(
		ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir
	) {
		if (PcConfig.INSTANCE.getImpl().getDisableParticles().get()) {
			cir.setReturnValue(null);
		}

		if (BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(parameters.getType()).is(this.tag)) {
			cir.setReturnValue(null);
		}

		if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.getType())) {
			cir.setReturnValue(null);
		}
	}

	@Unique
	private final TagKey tag = TagKey.create(Registries.PARTICLE_TYPE,
		Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));

	/**
	 * Drops the particle when the particle setting for its registry id says that type is disabled.
	 */
	@MixinMerged(
		mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public void handler$fnb000$sodium_extra$addParticle(
		ParticleOptions particleOptions, double x, double y, double z, double xa, double ya, double za, CallbackInfoReturnable cir
	) {
		Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());
		if (!SodiumExtraClientMod.options().particleSettings.isParticleEnabled(particleTypeId)) {
			cir.setReturnValue(null);
		}
	}

	/**
	 * Cancels extract when the group map is empty, which also skips view distance setup.
	 */
	@MixinMerged(
		mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager",
		priority = 1200,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void badOptimizationsOnRender(CallbackInfo ci) {
		if (this.particles.isEmpty()) {
			ci.cancel();
		}
	}

	/**
	 * Static lock shared by all engine instances and used only around queue adds.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private static final Object lock = new Object() {};
	/**
	 * Particle classes found unsafe to tick off the main thread. Because the set is static, a
	 * class marked once is skipped by the async path in every engine from then on.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private static final Set unsafeParticles = ConcurrentHashMap.newKeySet();

	/**
	 * Runs once during field initialization and wraps the map that the lambda builds.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private IdentityHashMap setupSynchronizedParticleMap(Operation original) {
		return new SynchronizedIdentityHashMap(
			(IdentityHashMap)original.call(new Object[0])
		);
	}

	/**
	 * Returns the queue add's result while holding the shared lock.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private boolean synchronizeParticleAdds(
		Queue queue, Object particle, Operation original
	) {
		synchronized (lock) {
			return (boolean)original.call(new Object[]{queue, particle});
		}
	}

	/**
	 * Calls the passed operation when async ticking is off. Otherwise it ticks this.particles
	 * while holding the map's monitor: groups with more particles than 35% of the per-sheet
	 * maximum tick on the common pool, the rest tick here, and the async results are then
	 * finalized. Any exception, including a rethrown tick failure wrapped by join, is logged and
	 * switches async ticking off for later ticks.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void asyncParticleTicking(Map map, BiConsumer action, Operation original) {
		if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
			original.call(new Object[]{map, action});
		} else {
			try {
				Set<Entry<ParticleRenderType, ParticleGroup<?>>> entries = this.particles.entrySet();
				synchronized (this.particles) {
					List<CompletableFuture<Results>> futures = new ArrayList(entries.size());
					// Example: a maximum of 1000 gives a threshold of 350, so a group of 400 goes
					// to a worker and a group of 350 ticks here. Each group pushes one profiler
					// section; sync groups pop it right after ticking and async groups pop it
					// after finalization.
					float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35F;

					// Groups above the threshold tick in parallel, the rest tick on this thread
					for (Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
						Profiler.get().push(entry.getKey().toString());
						if (!entry.getValue().isEmpty() && threshold < entry.getValue().size()) {
							futures.add(
								CompletableFuture.supplyAsync(() -> this.asyncTickParticles(entry.getValue()))
							);
						}
					}

					// The test here is the exact complement of the first loop's test, so each
					// group ticks exactly once.
					for (Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
						if (entry.getValue().isEmpty() || threshold >= entry.getValue().size()) {
							this.syncTickParticles(entry.getValue());
							Profiler.get().pop();
						}
					}

					// Waits for every worker before finalizing, so finalization never overlaps
					// with worker ticking.
					CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

					for (CompletableFuture<Results> future : futures) {
						this.finalizeParticles(future.join());
						Profiler.get().pop();
					}
				}
			} catch (Exception e) {
				PcConfig.INSTANCE
					.getLogger()
					.error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
				PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
			}
		}
	}

	/**
	 * Uses the group's own tickParticles, whereas the async path ticks particles one at a time and
	 * removes dead ones in finalizeParticles.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void syncTickParticles(ParticleGroup particles) {
		particles.tickParticles();
	}

	/**
	 * Ticks each particle of the group on a parallel stream and keeps one TickResult per particle
	 * in stream order; dead particles are not removed here.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private Results asyncTickParticles(ParticleGroup particleCollection) {
		Consumer<Particle> tick = ((ParticleGroupAccessor)particleCollection)::callTickParticle;
		List<TickResult> results = ((ParticleGroupAccessor)particleCollection)
			.getParticles()
			.parallelStream()
			.map(p -> this.tickParticleSafe(tick, p))
			.toList();
		return new Results(results, particleCollection);
	}

	/**
	 * A class already marked unsafe returns failure without ticking. A ReportedException whose
	 * cause reports cross-thread random access, or whose top frame is in a ThreadingDetector or
	 * CheckedThreadLocalRandom class, marks the class and returns failure. Any other exception is
	 * rethrown and reaches the catch in asyncParticleTicking, which turns async ticking off.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private TickResult tickParticleSafe(Consumer tick, Particle particle) {
		// Particle classes that are not thread-safe are marked and ticked again on the main thread
		try {
			if (unsafeParticles.contains(particle.getClass())) {
				return new TickResult(true, particle);
			} else {
				tick.accept(particle);
				return new TickResult(false, particle);
			}
		} catch (ReportedException e) {
			if (e.getCause() != null) {
				String msg = e.getCause().getMessage();
				if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
					unsafeParticles.add(particle.getClass());
					return new TickResult(true, particle);
				} else if (this.checkStackTrace(e.getCause())) {
					unsafeParticles.add(particle.getClass());
					return new TickResult(true, particle);
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
	}

	/**
	 * Only the innermost frame is checked, and an empty trace counts as no threading error.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private boolean checkStackTrace(Throwable e) {
		StackTraceElement[] elements = e.getStackTrace();
		if (elements.length == 0) {
			return false;
		} else {
			String clazz = elements[0].getClassName();
			return clazz.contains("ThreadingDetector") || clazz.contains("CheckedThreadLocalRandom");
		}
	}

	/**
	 * Ticks each failed particle on this thread, then removes dead particles and gives back their
	 * limit counts. The threshold uses integer math on the group size before removal: 9 particles
	 * give 9 * 2 / 3 = 6, so 7 failures turn async ticking off for later ticks.
	 */
	@Unique
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void finalizeParticles(Results result) {
		int failureCount = 0;

		for (TickResult tr : result.results()) {
			if (tr.failure()) {
				failureCount++;
				((ParticleGroupAccessor)result.originalCollection()).callTickParticle(tr.particle());
			}
		}

		if (failureCount > ((ParticleGroupAccessor)result.originalCollection()).getParticles().size() * 2 / 3) {
			PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
			PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
		}

		Iterator<Particle> iterator = ((ParticleGroupAccessor)result.originalCollection()).getParticles().iterator();

		while (iterator.hasNext()) {
			Particle particle = iterator.next();
			if (!particle.isAlive()) {
				particle.getParticleLimit().ifPresent(limit -> this.updateCount(limit, -1));
				iterator.remove();
			}
		}
	}

	/**
	 * Ignores its arguments and only asks the config to prepare particle view distance before the
	 * groups are extracted.
	 */
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin",
		priority = 100000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	private void setupViewDistance(ParticlesRenderState renderState, Frustum frustum, Camera camera, float partialTickTime, CallbackInfo ci) {
		PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
	}

	/**
	 * Exposes the private makeParticle to particle_core_createSafe.
	 */
	@Invoker(
		value = "makeParticle",
		target = "makeParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;"
	)
	@MixinMerged(
		mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public Particle particle_core_makeParticle(
		ParticleOptions options, double x, double y, double z, double xa, double ya, double za
	) {
		return this.makeParticle(options, x, y, z, xa, ya, za);
	}

	/**
	 * Returns the mutable list held in the field, so changes made through it alter the order that
	 * extract uses.
	 */
	@Accessor(
		value = "RENDER_ORDER",
		target = "RENDER_ORDER:Ljava/util/List;"
	)
	@MixinMerged(
		mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor",
		priority = 1000,
		sessionId = "28bdc787-4ddd-4909-829e-d42a20980ff1"
	)
	public static List getParticleRenderTypes$fabric_particles_v1_$md$980ff1$0() {
		return RENDER_ORDER;
	}
}
