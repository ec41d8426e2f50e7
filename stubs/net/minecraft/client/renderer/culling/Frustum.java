// Stand-in for the game's view frustum; the engine only passes it on and shares it.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
