// Stand-in for the host's net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

/** A kind of entity: its name, its body size, its health and how to make one. */
public class EntityType<T extends Entity> {
    private final String name;
    private final float width;
    private final float height;
    private final float maxHealth;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String name, float width, float height, float maxHealth,
            BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.factory = factory;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Health a living entity of this kind starts with; 0 for the others. */
    public float getMaxHealth() {
        return maxHealth;
    }

    /** A new entity of this kind at the origin of the level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(this, level);
    }

    @Override
    public String toString() {
        return name;
    }
}
