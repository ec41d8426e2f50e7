// Stand-in for the replay editor's state manager: the state of the open replay, if any.
package com.moulberry.flashback.state;

import org.jspecify.annotations.Nullable;

public class EditorStateManager {
	/** The open replay's state; null when none is open. */
	private static volatile @Nullable EditorState current;

	public static @Nullable EditorState getCurrent() {
		return current;
	}

	public static void setCurrent(final @Nullable EditorState state) {
		current = state;
	}
}
