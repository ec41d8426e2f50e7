// Stand-in for the mod loader's annotation naming the side a class belongs to.
package net.fabricmc.api;

public @interface Environment {
	EnvType value();
}
