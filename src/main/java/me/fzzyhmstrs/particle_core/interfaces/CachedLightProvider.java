package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An engine that keeps a light cache which lives for one tick.
 */
public interface CachedLightProvider {
	ConcurrentHashMap particle_core_getCache();
}
