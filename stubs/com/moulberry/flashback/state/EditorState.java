// Stand-in for the replay editor's state: whether particles render, and which are filtered out.
package com.moulberry.flashback.state;

import java.util.HashSet;
import java.util.Set;

public class EditorState {
	/** The replay's visual switches. */
	public final ReplayVisuals replayVisuals = new ReplayVisuals();
	/** Particle type keys, "namespace:path", that are not shown. */
	public final Set<String> filteredParticles = new HashSet<>();

	public static class ReplayVisuals {
		/** False hides every particle. */
		public boolean renderParticles = true;
	}
}
