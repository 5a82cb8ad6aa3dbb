// Stand-in for Minecraft: a tag id in a registry; the host binds its members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class TagKey<T> {
    /**
     * Members live in this static map, filled by bind; the game's TagKey holds no members and has
     * no contains.
     */
    private static final Map<TagKey<?>, Set<Object>> BOUND = new HashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * Keys are not interned as in the game, so equal keys may be distinct objects.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Host setup: adds values to the tag (what loading a tag file does in the game). */
    @SafeVarargs
    public static <T> void bind(TagKey<T> tag, T... values) {
        Set<Object> members = BOUND.computeIfAbsent(tag, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
        Collections.addAll(members, values);
    }

    public boolean contains(Object value) {
        Set<Object> members = BOUND.get(this);
        return members != null && members.contains(value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TagKey<?> other && registry.equals(other.registry) && location.equals(other.location));
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
