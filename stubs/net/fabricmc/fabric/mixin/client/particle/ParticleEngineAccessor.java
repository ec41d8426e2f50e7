// Stand-in for the mod API's accessor of the engine's render order; the method it reaches is the
// accessor merged at the end of ParticleEngine.
package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
	static List<ParticleRenderType> getParticleRenderTypes() {
		return ParticleEngine.getParticleRenderTypes$fabric_particles_v1_$md$980ff1$0();
	}
}
