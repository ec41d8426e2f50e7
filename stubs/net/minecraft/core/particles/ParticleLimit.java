// Stand-in for the game's ParticleLimit: how many particles sharing it may live at once.
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {
}
