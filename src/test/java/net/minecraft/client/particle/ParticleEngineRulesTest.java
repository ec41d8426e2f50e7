/*
 * Checks the finer rules behind the engine's jobs, each through a fresh Fixture: the order and
 * reach of the spawn filters, how limit counts are taken and given back, which groups tick on
 * worker threads and what happens when those ticks fail, and when extraction is cancelled.
 * OffThreadUnsafe models a particle whose tick breaks off its own thread.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.*;

import com.moulberry.flashback.state.EditorState;
import com.moulberry.flashback.state.EditorStateManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;

import net.minecraft.ReportedException;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Fixture.Probe;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on: filters, limits, asynchronous ticking and extraction.
 */
class ParticleEngineRulesTest {
	static final ParticleRenderType QUADS = ParticleRenderType.SINGLE_QUADS;
	final Fixture f = new Fixture();
	final ParticleOptions quad = Fixture.type(QUADS, null);

	/**
	 * A probe that, off the thread that built it, fails the way cross-thread random access does.
	 */
	static class OffThreadUnsafe extends Probe {
		OffThreadUnsafe(final ClientLevel level) {
			super(level, QUADS, null);
		}

		/**
		 * super.tick() runs first, so the worker tick is counted in otherTicks before the
		 * exception is thrown.
		 */
		@Override
		public void tick() {
			super.tick();
			if (Thread.currentThread() != this.main) {
				throw new ReportedException(new IllegalStateException("Accessing LegacyRandomSource from multiple threads"));
			}
		}
	}

	@Test
	void eachFilterAloneSuppressesAndTheFirstToCancelEndsTheCall() {
		EditorState editor = new EditorState();
		List<Consumer<Identifier>> filters = List.of(
			id -> { EditorStateManager.setCurrent(editor); editor.replayVisuals.renderParticles = false; },
			id -> { EditorStateManager.setCurrent(editor); editor.filteredParticles.add(id.toString()); },
			id -> this.f.config.getDisableParticles().validateAndSet(true),
			id -> BuiltInRegistries.PARTICLE_TYPE.bindTag(TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles")), this.quad.getType()),
			id -> this.f.config.spawnChances.put(id, 0f),
			id -> SodiumExtraClientMod.options().particleSettings.setParticleEnabled(id, false));
		for (Consumer<Identifier> filter : filters) {
			filter.accept(BuiltInRegistries.PARTICLE_TYPE.getKey(this.quad.getType()));
			assertNull(this.f.create(this.quad));
			// Built only for its constructor, which resets the shared settings and clears the
			// current editor before the next filter.
			new Fixture();
		}
		editor.filteredParticles.clear();
		AtomicInteger typeCalls = new AtomicInteger();
		ParticleOptions counted = () -> {
			typeCalls.incrementAndGet();
			return this.quad.getType();
		};
		EditorStateManager.setCurrent(editor);
		editor.replayVisuals.renderParticles = false;
		// With editor rendering off the call ends before getType is asked for at all, so typeCalls
		// stays 0.
		assertNull(this.f.create(counted));
		assertEquals(0, typeCalls.get());
		editor.replayVisuals.renderParticles = true;
		this.f.config.getDisableParticles().validateAndSet(true);
		assertNull(this.f.create(counted));
		assertEquals(2, typeCalls.get(), "the tag and chance checks run, the per-type setting does not");
		assertEquals("T 0", this.f.engine.countParticles());
	}

	@Test
	void limitIsStrictlyBelowAndCountsComeBackOnRefusalAndDeath() {
		// A limit of 0 admits nothing, because a count of 0 is not strictly below 0.
		this.f.engine.add(new Probe(this.f.level, QUADS, new ParticleLimit(0)));
		this.f.engine.tick();
		assertEquals("T 0", this.f.engine.countParticles());

		ParticleLimit two = new ParticleLimit(2);
		this.f.config.getMaxParticlesPerSheet().validateAndSet(1);
		this.f.engine.add(new Probe(this.f.level, QUADS, two));
		this.f.engine.add(new Probe(this.f.level, QUADS, two));
		this.f.engine.tick();
		// Trace: at maximum 1 the first probe gets in and the second is refused; raising the
		// maximum to 2 lets the third in, giving two, which can only happen if the refused probe's
		// limit count was given back.
		this.f.config.getMaxParticlesPerSheet().validateAndSet(2);
		this.f.engine.add(new Probe(this.f.level, QUADS, two));
		this.f.engine.tick();
		assertEquals("S 2 T 2", this.f.engine.countParticles());

		for (boolean async : new boolean[] {false, true}) {
			Fixture g = new Fixture();
			g.config.getMaxParticlesPerSheet().validateAndSet(2);
			g.config.getAsynchronousTicking().validateAndSet(async);
			ParticleLimit one = new ParticleLimit(1);
			Probe first = new Probe(g.level, QUADS, one);
			// Lifetime 0 lets the first probe die on the second tick, after which the next probe,
			// under the same limit of 1, must still be admitted.
			first.setLifetime(0);
			g.engine.add(first);
			g.engine.tick();
			g.engine.tick();
			g.engine.add(new Probe(g.level, QUADS, one));
			g.engine.tick();
			// With async on and a maximum of 2, the one-particle group ticks on a worker exactly
			// once; with async off, never.
			assertEquals(async, first.otherTicks.get() == 1);
			assertEquals("S 1 T 1", g.engine.countParticles());
		}
	}

	@Test
	void groupsAboveAThirdOfTheMaximumTickOnWorkers() {
		this.f.config.getMaxParticlesPerSheet().validateAndSet(20);
		this.f.config.getAsynchronousTicking().validateAndSet(true);
		ParticleOptions pickup = Fixture.type(ParticleRenderType.ITEM_PICKUP, null);
		Probe big = (Probe)this.f.create(this.quad), small = (Probe)this.f.create(pickup);
		for (int i = 1; i < 7; i++) {
			this.f.create(this.quad);
			this.f.create(pickup);
		}
		// This last one makes SINGLE_QUADS hold 8 against ITEM_PICKUP's 7; the first tick groups
		// them and the second sends the 8 to a worker while the 7 stay here.
		this.f.create(this.quad);
		this.f.engine.tick();
		this.f.engine.tick();
		assertEquals(List.of(0, 1, 1, 0), List.of(big.mainTicks.get(), big.otherTicks.get(), small.mainTicks.get(), small.otherTicks.get()));
		assertTrue(this.f.config.getAsynchronousTicking().get());
	}

	@Test
	void crossThreadFailuresAreTickedHereAndSkippedOnWorkersAfterwards() {
		this.f.config.getMaxParticlesPerSheet().validateAndSet(3);
		this.f.config.getAsynchronousTicking().validateAndSet(true);
		OffThreadUnsafe unsafe = new OffThreadUnsafe(this.f.level);
		this.f.engine.add(unsafe);
		this.f.create(this.quad);
		this.f.create(this.quad);
		// Tick one groups the three; tick two runs unsafe on a worker, where it throws and is
		// ticked again here; tick three keeps it off workers and ticks it here, giving 2 and 1.
		this.f.engine.tick();
		this.f.engine.tick();
		this.f.engine.tick();
		assertEquals(List.of(2, 1), List.of(unsafe.mainTicks.get(), unsafe.otherTicks.get()));
		// One failure in three leaves asynchronous ticking on.
		assertTrue(this.f.config.getAsynchronousTicking().get());
	}

	@Test
	void mostlyFailingOrOtherwiseThrowingTicksSwitchAsyncOff() {
		for (int failing = 2; failing <= 3; failing++) {
			Fixture g = new Fixture();
			g.config.getMaxParticlesPerSheet().validateAndSet(3);
			g.config.getAsynchronousTicking().validateAndSet(true);
			for (int i = 0; i < 3; i++) {
				// The anonymous subclass is a class distinct from OffThreadUnsafe, which the
				// previous test used.
				g.engine.add(i < failing ? new OffThreadUnsafe(g.level) {} : new Probe(g.level, QUADS, null));
			}
			g.engine.tick();
			g.engine.tick();
			// Two failures in three keep asynchronous ticking on; three in three switch it off.
			assertEquals(failing == 2, g.config.getAsynchronousTicking().get());
		}
		this.f.config.getAsynchronousTicking().validateAndSet(true);
		// A throw other than the cross-thread one, with the maximum still at 16384, is enough for
		// the test to expect asynchronous ticking switched off.
		this.f.engine.add(new Probe(this.f.level, QUADS, null) {
			@Override
			public void tick() {
				throw new IllegalStateException("broken particle");
			}
		});
		this.f.engine.tick();
		this.f.engine.tick();
		assertFalse(this.f.config.getAsynchronousTicking().get());
	}

	@Test
	void extractIsCancelledWithRenderingOffOrNoGroup() {
		this.f.config.getParticleViewDistance().validateAndSet(7);
		assertTrue(this.f.extract().groups.isEmpty());
		// With no group, extract is cancelled before the view distance is set up, so the squared
		// value is not yet 7 × 7.
		assertNotEquals(49, this.f.config.getParticleViewDistanceSquared());

		this.f.create(this.quad);
		this.f.engine.tick();
		EditorState editor = new EditorState();
		editor.replayVisuals.renderParticles = false;
		EditorStateManager.setCurrent(editor);
		assertTrue(this.f.extract().groups.isEmpty());
		EditorStateManager.setCurrent(null);
		assertEquals(1, this.f.extract().groups.size());
		// An extract that is not cancelled sets the squared distance from the setting: 7 × 7 = 49.
		assertEquals(49, this.f.config.getParticleViewDistanceSquared());
	}
}
