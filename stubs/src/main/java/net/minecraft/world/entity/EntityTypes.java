// Stand-in for the host's net.minecraft.world.entity.EntityTypes.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** The kinds of entity the mod makes or meets, with their sizes and health. */
public class EntityTypes {
    /**
     * With a null factory, create throws NullPointerException in this stub; Minecraft's player
     * type returns null instead.
     */
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("player", 0.6f, 1.8f, 20f, null);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f, 0f, ItemEntity::new);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK =
            new EntityType<>("falling_block", 0.98f, 0.98f, 0f, FallingBlockEntity::new);
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("tnt", 0.98f, 0.98f, 0f, PrimedTnt::new);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", 0.5f, 0.5f, 0f, Arrow::new);
    public static final EntityType<Wolf> WOLF = new EntityType<>("wolf", 0.6f, 0.85f, 8f, Wolf::new);
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6f, 1.95f, 20f);
    public static final EntityType<Monster> HUSK = monster("husk", 0.6f, 1.95f, 20f);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6f, 1.99f, 20f);
    public static final EntityType<Monster> STRAY = monster("stray", 0.6f, 1.99f, 20f);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4f, 0.9f, 16f);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6f, 1.7f, 20f);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6f, 2.9f, 40f);
    public static final EntityType<Monster> BLAZE = monster("blaze", 0.6f, 1.8f, 20f);
    /**
     * Minecraft scales a magma cube's box and health with its size; this stub fixes one.
     */
    public static final EntityType<Monster> MAGMA_CUBE = monster("magma_cube", 1.04f, 1.04f, 16f);
    /**
     * Animals here are plain Mob and monsters plain Monster, lacking their Minecraft classes'
     * behaviour.
     */
    public static final EntityType<Mob> FOX = animal("fox", 0.6f, 0.7f, 10f);
    public static final EntityType<Mob> MOOSHROOM = animal("mooshroom", 0.9f, 1.4f, 10f);
    public static final EntityType<Mob> FROG = animal("frog", 0.5f, 0.5f, 10f);
    public static final EntityType<Mob> BAT = animal("bat", 0.5f, 0.9f, 6f);
    public static final EntityType<Mob> RABBIT = animal("rabbit", 0.4f, 0.5f, 3f);
    public static final EntityType<Mob> ALLAY = animal("allay", 0.35f, 0.6f, 20f);

    private static EntityType<Monster> monster(String name, float width, float height, float health) {
        return new EntityType<>(name, width, height, health, Monster::new);
    }

    private static EntityType<Mob> animal(String name, float width, float height, float health) {
        return new EntityType<>(name, width, height, health, Mob::new);
    }
}
