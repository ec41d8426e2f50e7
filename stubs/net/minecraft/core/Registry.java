// Stand-in for the game's registry: ids 0, 1, 2... in registration order, keys and tags.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> {
	/** Numeric id by entry; -1 for an entry not registered. */
	private final Reference2IntMap<T> ids = new Reference2IntOpenHashMap<>();
	/** Key by entry. */
	private final Map<T, Identifier> keys = new IdentityHashMap<>();
	/** Entries bound to each tag. */
	private final Map<TagKey<T>, Set<T>> tags = new ConcurrentHashMap<>();

	public Registry() {
		this.ids.defaultReturnValue(-1);
	}

	public synchronized T register(final Identifier key, final T value) {
		this.ids.put(value, this.ids.size());
		this.keys.put(value, key);
		return value;
	}

	public int getId(final T value) {
		return this.ids.getInt(value);
	}

	public @Nullable Identifier getKey(final T value) {
		return this.keys.get(value);
	}

	public void bindTag(final TagKey<T> tag, final T value) {
		this.tags.computeIfAbsent(tag, key -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(value);
	}

	public Holder<T> wrapAsHolder(final T value) {
		return tag -> this.tags.getOrDefault(tag, Set.of()).contains(value);
	}

	/**
	 * A registered entry, asked for its tags.
	 */
	public interface Holder<T> {
		boolean is(TagKey<T> tag);
	}
}
