// Stand-in for the game's particle render state: it keeps the extracted groups in the order added.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

public class ParticlesRenderState {
	/** The extracted groups, in the order added. */
	public final List<Group> groups = new ArrayList<>();

	public void add(final Group group) {
		this.groups.add(group);
	}

	/**
	 * The particles of one render type to draw this frame.
	 */
	public record Group(ParticleRenderType type, List<Particle> particles) {
	}
}
