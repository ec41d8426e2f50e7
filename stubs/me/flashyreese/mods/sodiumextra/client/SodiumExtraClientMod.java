// Stand-in for the graphics-options mod: its per-particle-type switches, on unless switched off.
package me.flashyreese.mods.sodiumextra.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class SodiumExtraClientMod {
	private static final Options OPTIONS = new Options();

	public static Options options() {
		return OPTIONS;
	}

	public static class Options {
		/** The particle switches. */
		public final ParticleSettings particleSettings = new ParticleSettings();
	}

	public static class ParticleSettings {
		/** Switch by particle type id; a type not listed is on. */
		private final Map<Identifier, Boolean> enabled = new HashMap<>();

		public boolean isParticleEnabled(final Identifier id) {
			return this.enabled.getOrDefault(id, true);
		}

		public void setParticleEnabled(final Identifier id, final boolean enabled) {
			this.enabled.put(id, enabled);
		}
	}
}
