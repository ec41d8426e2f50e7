// Stand-in for the game's camera; the engine only passes it on.
package net.minecraft.client;

public class Camera {
}
