// Stand-in for the game's ParticleType: a kind of particle, known by its registry entry.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
