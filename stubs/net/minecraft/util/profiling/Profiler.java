// Stand-in for the game's profiler: it keeps each thread's stack of open sections.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Profiler {
	private static final Profiler INSTANCE = new Profiler();
	/** Open section names of each thread, innermost first. */
	private final ThreadLocal<Deque<String>> sections = ThreadLocal.withInitial(ArrayDeque::new);

	public static Profiler get() {
		return INSTANCE;
	}

	public void push(final String name) {
		this.sections.get().push(name);
	}

	public void pop() {
		this.sections.get().pop();
	}
}
