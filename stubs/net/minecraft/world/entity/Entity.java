// Stand-in for the game's entity: only its position.
package net.minecraft.world.entity;

public class Entity {
	/** Position. */
	private final double x, y, z;

	public Entity(final double x, final double y, final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}
}
