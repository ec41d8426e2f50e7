/*
 * The start: does the game's part (registers particle types with providers, builds a level and an
 * engine and hands the engine to the level), then drives each job of ParticleEngine once and
 * prints one line for each.
 */
import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;

import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * The three static fields are shared by everything main builds: RESOURCES goes to both engines it
 * constructs, BUILT rises with every Spark built and so shows when emitters stop building, and
 * OFF_MAIN rises with every Spark tick run on a thread other than the one that built it.
 */
public class ParticleEngineExample {
	/** The providers, by type. */
	private static final ParticleResources RESOURCES = new ParticleResources();
	/** Sparks built so far. */
	private static final AtomicInteger BUILT = new AtomicInteger();
	/** Spark ticks run off the main thread. */
	private static final AtomicInteger OFF_MAIN = new AtomicInteger();

	/**
	 * The example's particle: a render type and a limit of its own, and a note of where it ticks.
	 */
	static class Spark extends Particle {
		/** Its render type. */
		final ParticleRenderType group;
		/** Its limit, or null. */
		final ParticleLimit limit;
		/** Its type's path. */
		final String name;
		/** The thread it was built on. */
		final Thread main = Thread.currentThread();

		/**
		 * Counting in the constructor means BUILT includes every Spark a provider builds, whether
		 * or not the engine goes on to keep it.
		 */
		Spark(final ClientLevel level, final String name, final ParticleRenderType group, final ParticleLimit limit) {
			super(level, 0, 64, 0);
			this.name = name;
			this.group = group;
			this.limit = limit;
			BUILT.incrementAndGet();
		}

		ClientLevel level() {
			return this.level;
		}

		@Override
		public void tick() {
			// main holds the thread that ran the constructor, so a Spark built here and ticked by
			// the asynchronous tick counts as off main; the count comes before super.tick(), so it
			// is kept even if that tick throws.
			if (Thread.currentThread() != this.main) {
				OFF_MAIN.incrementAndGet();
			}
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

	/**
	 * Registers a type "example:path", with a provider of sparks when group is not null.
	 */
	static ParticleOptions type(final String path, final ParticleRenderType group, final ParticleLimit limit) {
		ParticleType<ParticleOptions> type = new ParticleType<>();
		BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("example", path), type);
		if (group != null) {
			// Only the orphan type passes a null group, so it is the one type with no provider,
			// and main prints what createParticle returns for it.
			RESOURCES.register(type, (options, level, x, y, z, xa, ya, za, random) -> new Spark(level, path, group, limit));
		}
		return () -> type;
	}

	static Particle create(final ParticleEngine engine, final ParticleOptions options) {
		return engine.createParticle(options, 0, 64, 0, 0, 0, 0);
	}

	static ParticlesRenderState extract(final ParticleEngine engine) {
		ParticlesRenderState state = new ParticlesRenderState();
		engine.extract(state, new Frustum(), new Camera(), 0);
		return state;
	}

	public static void main(final String[] args) {
		ParticleRenderType quads = ParticleRenderType.SINGLE_QUADS;
		ParticleRenderType glow = new ParticleRenderType("GLOW", "G");
		AtomicInteger factoryCalls = new AtomicInteger();
		// factoryCalls shows how often the engine asks this factory for a glow group; main reads
		// it after the first tick, when the glowing spark joins its group.
		ParticleGroupRegistryImpl.INSTANCE.register(glow, engine -> {
			factoryCalls.incrementAndGet();
			return new QuadParticleGroup(engine, glow);
		});
		ParticleOptions flame = type("flame", quads, null), limited = type("limited", quads, new ParticleLimit(2));
		ParticleOptions orphan = type("orphan", null, null), marked = type("marked", quads, null);
		ParticleOptions filtered = type("filtered", quads, null), excluded = type("excluded", quads, null);
		ParticleOptions rare = type("rare", quads, null), switched = type("switched", quads, null);
		ParticleOptions pickup = type("pickup", ParticleRenderType.ITEM_PICKUP, null);
		ParticleOptions guardian = type("guardian", ParticleRenderType.ELDER_GUARDIANS, null);
		ParticleOptions hidden = type("hidden", ParticleRenderType.NO_RENDER, null), glowing = type("glowing", glow, null);
		BuiltInRegistries.PARTICLE_TYPE.bindTag(TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles")), excluded.getType());
		// One shared settings object, so each setting main turns on for a single step is put back
		// afterward, since every later call reads the same values.
		PcConfig.Impl config = PcConfig.INSTANCE.getImpl();
		// A chance of 0 can never pass shouldSpawnParticle's test nextFloat() < chance, because
		// nextFloat() is at least 0, so rare is suppressed on every call.
		config.spawnChances.put(Identifier.fromNamespaceAndPath("example", "rare"), 0f);
		// The blacklist does not stop marked from being built; it only sets the flag that
		// isBlacklisted reports later.
		config.blacklist.add(Identifier.fromNamespaceAndPath("example", "marked"));
		SodiumExtraClientMod.options().particleSettings.setParticleEnabled(Identifier.fromNamespaceAndPath("example", "switched"), false);

		ClientLevel level = new ClientLevel();
		ParticleEngine engine = new ParticleEngine(level, RESOURCES);
		level.setParticleEngine(engine);

		Particle first = create(engine, flame);
		System.out.println("createParticle: flame -> " + first.getClass().getSimpleName() + ", no provider -> " + create(engine, orphan));

		EditorState editor = new EditorState();
		EditorStateManager.setCurrent(editor);
		// With rendering off in the editor, the rules test shows the call ending before the
		// options' getType is even called.
		editor.replayVisuals.renderParticles = false;
		Particle editorOff = create(engine, flame);
		editor.replayVisuals.renderParticles = true;
		editor.filteredParticles.add("example:filtered");
		Particle editorFiltered = create(engine, filtered);
		// Clearing the editor here and resetting disableParticles below keep these filters from
		// touching later calls; the tag, chance and switch filters stay on but apply only to their
		// own ids.
		EditorStateManager.setCurrent(null);
		config.getDisableParticles().validateAndSet(true);
		Particle disabled = create(engine, flame);
		config.getDisableParticles().validateAndSet(false);
		System.out.println("filters: editor off -> " + editorOff + ", editor filtered -> " + editorFiltered + ", disabled -> " + disabled
			+ ", excluded tag -> " + create(engine, excluded) + ", spawn chance 0 -> " + create(engine, rare) + ", switched off -> " + create(engine, switched));

		System.out.println("blacklist: marked flagged " + create(engine, marked).isBlacklisted() + ", flame flagged " + first.isBlacklisted());

		// Three asked for against a limit of 2; the engine test expects two of them kept.
		for (int i = 0; i < 3; i++) {
			create(engine, limited);
		}
		for (ParticleOptions options : new ParticleOptions[] {pickup, guardian, hidden, glowing}) {
			create(engine, options);
		}
		// Particles from createParticle wait in a queue until this tick moves them into their
		// groups, which is also when the glow group is built through its factory.
		engine.tick();
		// countParticles gives a letter and count for each group and ends with T and the total, as
		// in the tests' "S 2 T 2".
		System.out.println("groups after tick: " + engine.countParticles() + " (example's factory called " + factoryCalls + " time)");

		ParticlesRenderState state = extract(engine);
		// Group 0 is SINGLE_QUADS because the engine test expects extraction to start with it; the
		// cast holds because every provider here builds Sparks.
		System.out.println("extract: " + state.groups.stream().map(group -> group.type().name() + " " + group.particles().size()).collect(Collectors.joining(", "))
			+ "; limit 2: 3 asked, " + state.groups.get(0).particles().stream().filter(p -> ((Spark)p).name.equals("limited")).count() + " kept");

		engine.tick();
		int syncOffMain = OFF_MAIN.get();
		// The printed threshold of 2.8 goes with this maximum of 8; in the rules test a maximum of
		// 20 sends a group of 8 to workers and keeps a group of 7 on this thread.
		config.getMaxParticlesPerSheet().validateAndSet(8);
		config.getAsynchronousTicking().validateAndSet(true);
		engine.tick();
		// async still on shows the Sparks' off-thread ticks did not set off the switch-off that
		// the rules test provokes with failing or throwing ticks.
		System.out.println("tick: sync ticks off main " + syncOffMain + "; async with max 8 (threshold 2.8): ticks off main " + OFF_MAIN.get()
			+ ", async still on " + config.getAsynchronousTicking().get());
		config.getAsynchronousTicking().validateAndSet(false);
		config.getMaxParticlesPerSheet().validateAndSet(16384);

		Entity entity = new Entity(0, 64, 0);
		engine.createTrackingEmitter(entity, flame);
		engine.createTrackingEmitter(entity, flame, 6);
		int before = BUILT.get(), ticks = 0, last;
		do {
			last = BUILT.get();
			engine.tick();
			ticks++;
		} while (BUILT.get() > last);
		System.out.println("emitters (3 and 6 ticks): emitting for " + (ticks - 1) + " ticks, " + (BUILT.get() - before) + " particles emitted");

		// createSafe hands back a built particle without queueing it, so unlike queued it is in no
		// group after the next tick.
		Particle safe = engine.particle_core_createSafe(flame, 0, 64, 0, 0, 0, 0);
		Particle queued = create(engine, flame);
		engine.tick();
		state = extract(engine);
		System.out.println("createSafe: built " + safe.getClass().getSimpleName() + ", in a group after tick " + state.groups.stream().anyMatch(g -> g.particles().contains(safe))
			+ " (createParticle's: " + state.groups.stream().anyMatch(g -> g.particles().contains(queued)) + ")");

		Frustum frustum = new Frustum();
		engine.particle_core_setFrustum(frustum);
		// A freshly built engine returns the same frustum, so it is held for all engines rather
		// than per engine.
		System.out.println("frustum: another engine sees it " + (new ParticleEngine(level, RESOURCES).particle_core_getFrustum() == frustum));

		ConcurrentHashMap cache = engine.particle_core_getCache();
		cache.put("light", 15);
		engine.tick();
		// Each tick swaps in a new empty cache, so a reference held across a tick, like cache
		// here, no longer reaches the engine's.
		System.out.println("light cache: replaced by tick " + (engine.particle_core_getCache() != cache) + ", new one empty " + engine.particle_core_getCache().isEmpty());

		String counted = engine.countParticles();
		engine.clearParticles();
		// After clearParticles the count reads "T 0" with no group entries, as for a new engine,
		// and the rules test shows extract adding nothing when there is no group.
		System.out.println("clearParticles: " + counted + " -> " + engine.countParticles() + ", extract then adds " + extract(engine).groups.size() + " groups");

		create(engine, flame);
		ClientLevel next = new ClientLevel();
		engine.setLevel(next);
		next.setParticleEngine(engine);
		// The cast holds because every filter main used is now off or applies only to other ids,
		// so flame's provider builds a Spark.
		Spark fresh = (Spark)create(engine, flame);
		engine.tick();
		System.out.println("setLevel: queued particle dropped, groups " + engine.countParticles() + ", new particles get the new level " + (fresh.level() == next));
	}
}
