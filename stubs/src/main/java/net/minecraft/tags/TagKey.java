// Stand-in for the host's net.minecraft.tags.TagKey.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;

/** A named group of things; its members are added when they are made. */
public class TagKey<T> {
    private final String location;
    private final Set<T> members = new HashSet<>();

    TagKey(String location) {
        this.location = location;
    }

    /** Adds a member to the tag. */
    public void add(T member) {
        members.add(member);
    }

    public boolean contains(T member) {
        return members.contains(member);
    }

    @Override
    public String toString() {
        return "#" + location;
    }
}
