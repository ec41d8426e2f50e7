/*
 * Drives each job of the engine once through a fresh Fixture, reading the outcome from
 * countParticles, the extracted groups, Fixture.BUILT and the Probes' tick counters.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Fixture.Probe;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of the engine.
 */
class ParticleEngineTest {
	static final ParticleRenderType QUADS = ParticleRenderType.SINGLE_QUADS;
	final Fixture f = new Fixture();
	final ParticleOptions quad = Fixture.type(QUADS, null);

	@Test
	void setLevelDropsParticlesAndEmittersAndBuildsForTheNewLevel() {
		this.f.create(this.quad);
		this.f.engine.tick();
		this.f.engine.createTrackingEmitter(new Entity(0, 0, 0), this.quad);
		ClientLevel next = new ClientLevel();
		this.f.engine.setLevel(next);
		// "T 0" after this tick shows the grouped particle was dropped with no group left.
		this.f.engine.tick();
		assertEquals("T 0", this.f.engine.countParticles());
		// createParticle gives providers the engine's current level, so the new particle belongs
		// to next.
		assertSame(next, this.f.create(this.quad).level);
	}

	@Test
	void emittersEmitEachTickOfTheirLifeThenAreDropped() {
		this.f.engine.createTrackingEmitter(new Entity(0, 0, 0), this.quad);
		this.f.engine.createTrackingEmitter(new Entity(0, 0, 0), this.quad, 1);
		int[] emitted = new int[5];
		for (int i = 0; i < emitted.length; i++) {
			int before = Fixture.BUILT.get();
			this.f.engine.tick();
			// Dividing by PER_TICK turns particles built into emitters active on that tick: two
			// for two ticks, then one for two more, then none.
			emitted[i] = (Fixture.BUILT.get() - before) / TrackingEmitter.PER_TICK;
		}
		assertArrayEquals(new int[] {2, 2, 1, 1, 0}, emitted);
	}

	@Test
	void createdParticleJoinsItsGroupOnTheNextTick() {
		Particle particle = this.f.create(this.quad);
		// Still "T 0": a created particle waits in the queue until the next tick.
		assertEquals("T 0", this.f.engine.countParticles());
		this.f.engine.tick();
		assertEquals(List.of(particle), this.f.extract().groups.get(0).particles());
	}

	@Test
	void addKeepsOnlyAsManyLimitedParticlesAsTheLimit() {
		ParticleLimit limit = new ParticleLimit(2);
		for (int i = 0; i < 3; i++) {
			this.f.engine.add(new Probe(this.f.level, QUADS, limit));
		}
		this.f.engine.tick();
		assertEquals("S 2 T 2", this.f.engine.countParticles());
	}

	@Test
	void syncTickTicksOnThisThreadAndDropsDeadParticles() {
		Probe probe = (Probe)this.f.create(this.quad);
		probe.setLifetime(1);
		this.f.engine.tick();
		this.f.engine.tick();
		// After one grouping tick and one real tick, lifetime 1 still leaves the probe alive.
		assertEquals("S 1 T 1", this.f.engine.countParticles());
		this.f.engine.tick();
		assertEquals(2, probe.mainTicks.get());
		// The next tick ends its life; the group stays listed with 0, so the count is "S 0 T 0"
		// rather than "T 0".
		assertEquals("S 0 T 0", this.f.engine.countParticles());
	}

	@Test
	void groupsPerRenderTypeAreExtractedInRenderOrder() {
		ParticleRenderType custom = new ParticleRenderType("CUSTOM", "C");
		AtomicInteger built = new AtomicInteger();
		ParticleGroupRegistryImpl.INSTANCE.register(custom, engine -> {
			built.incrementAndGet();
			return new QuadParticleGroup(engine, custom);
		});
		for (ParticleRenderType type : List.of(custom, ParticleRenderType.NO_RENDER, ParticleRenderType.ELDER_GUARDIANS, ParticleRenderType.ITEM_PICKUP, QUADS, custom)) {
			this.f.create(Fixture.type(type, null));
		}
		this.f.engine.tick();
		// Two custom particles but one factory call: a group is built once for each render type.
		assertEquals(1, built.get());
		String counted = this.f.engine.countParticles();
		// NO_RENDER's particle is counted but, as the next assertion shows, never extracted.
		assertTrue(counted.contains("C 2 ") && counted.contains("N 1 ") && counted.endsWith("T 6"), counted);
		List<ParticleRenderType> extracted = this.f.extract().groups.stream().map(ParticlesRenderState.Group::type).toList();
		// Extraction follows a fixed order of render types, not creation order, with the custom
		// type last.
		assertEquals(List.of(QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS, custom), extracted);
	}

	@Test
	void clearParticlesEmptiesGroupsQueueAndLimitCounts() {
		ParticleOptions limited = Fixture.type(QUADS, new ParticleLimit(1));
		this.f.create(limited);
		this.f.engine.tick();
		this.f.create(this.quad);
		this.f.engine.clearParticles();
		assertEquals("T 0", this.f.engine.countParticles());
		this.f.create(limited);
		// The limited particle is admitted again, so clearParticles also gave back its limit
		// count; the quad created before the clear was dropped from the queue.
		this.f.engine.tick();
		assertEquals("S 1 T 1", this.f.engine.countParticles());
	}

	@Test
	void modFacingCalls() {
		ConcurrentHashMap cache = this.f.engine.particle_core_getCache();
		cache.put("light", 15);
		this.f.engine.tick();
		assertNotSame(cache, this.f.engine.particle_core_getCache());
		assertTrue(this.f.engine.particle_core_getCache().isEmpty());

		assertNotNull(this.f.engine.particle_core_createSafe(this.quad, 0, 0, 0, 0, 0, 0));
		this.f.engine.tick();
		// A particle from createSafe never enters a group.
		assertEquals("T 0", this.f.engine.countParticles());

		Frustum frustum = new Frustum();
		this.f.engine.particle_core_setFrustum(frustum);
		assertSame(frustum, new Fixture().engine.particle_core_getFrustum());

		// The engine's render type list starts with the three types in the order extraction uses.
		assertEquals(List.of(QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS), ParticleEngineAccessor.getParticleRenderTypes().subList(0, 3));
	}
}
