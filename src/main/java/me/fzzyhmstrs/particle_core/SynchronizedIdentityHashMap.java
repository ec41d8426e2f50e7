/*
 * An identity-keyed map, comparing keys with == rather than equals, whose overridden operations
 * each hold the map's own monitor while they run, so they exclude one another and any code
 * synchronized on the same map; operations not overridden take no lock.
 */
package me.fzzyhmstrs.particle_core;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * An IdentityHashMap whose operations that the engine uses lock the map itself, the same monitor
 * that the asynchronous tick holds.
 */
public class SynchronizedIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
	public SynchronizedIdentityHashMap(final Map<K, V> map) {
		super(map);
	}

	@Override
	public synchronized V get(final Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
		return super.computeIfAbsent(key, mappingFunction);
	}

	/**
	 * Only handing out the view is locked; to iterate it under the same exclusion the caller must
	 * synchronize on the map.
	 */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		return super.entrySet();
	}

	@Override
	public synchronized void forEach(final BiConsumer<? super K, ? super V> action) {
		super.forEach(action);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}
}
