// Stand-in for the game's client level: addParticle hands the particle on to the engine.
package net.minecraft.client.multiplayer;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

public class ClientLevel {
	/** The engine that the level's particles go to. */
	private ParticleEngine particleEngine;

	public void setParticleEngine(final ParticleEngine particleEngine) {
		this.particleEngine = particleEngine;
	}

	public void addParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
		this.particleEngine.createParticle(options, x, y, z, xa, ya, za);
	}
}
