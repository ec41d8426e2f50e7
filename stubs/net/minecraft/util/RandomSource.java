// Stand-in for the game's RandomSource, over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
	/** The numbers' source. */
	private final Random random = new Random();

	public static RandomSource create() {
		return new RandomSource();
	}

	public double nextDouble() {
		return this.random.nextDouble();
	}
}
