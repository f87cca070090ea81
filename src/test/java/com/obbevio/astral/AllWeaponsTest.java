package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;
import com.obbevio.astral.strike.Strike;
import com.obbevio.astral.strike.StrikeManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Every built-in weapon, fired as the remote fires it: the strike runs to its end on the stand-in
 * server and the effect, started from the FxPayload that reaches the client, runs to its end on
 * the client. A failure the mod catches and logs (strike, terrain job, fallout cloud) fails the
 * case: slf4j-simple writes to whatever System.err is at the time of the call, so each case runs
 * with System.err teed into a buffer that is searched for ERROR lines.
 */
class AllWeaponsTest {
    /** Ticks allowed past the longer of the strike's and the effect's end for terrain jobs to drain. */
    private static final int MARGIN = 1200;

    private PrintStream realErr;
    private ByteArrayOutputStream logged;

    @BeforeEach
    void captureErr() {
        realErr = System.err;
        logged = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                logged.write(b);
                realErr.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                logged.write(b, off, len);
                realErr.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
        System.setErr(tee);
    }

    @AfterEach
    void restoreErr() {
        System.err.flush();
        System.setErr(realErr);
    }

    /** The ERROR lines written to System.err since the case began, each with the line after it. */
    private List<String> loggedErrors() {
        System.err.flush();
        String[] lines = logged.toString(StandardCharsets.UTF_8).split("\\R");
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].matches(".*\\bERROR\\b.*")) {
                errors.add(lines[i] + (i + 1 < lines.length ? " / " + lines[i + 1].trim() : ""));
            }
        }
        return errors;
    }

    /** The capture sees what the mod's logger reports as an error. */
    @Test
    void loggedErrorIsSeen() {
        AstralOrdnance.LOGGER.error("probe {}", 1, new IllegalStateException("probe"));
        assertEquals(1, loggedErrors().size(), () -> "capture missed: " + logged);
    }

    @ParameterizedTest
    @EnumSource(WeaponType.class)
    void strikeAndEffectRunToTheirEnd(WeaponType type) throws ReflectiveOperationException {
        MinecraftServer server = TestHost.world();
        ServerLevel level = server.overworld();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer caster = (ServerPlayer) mc.player;
        // one tick so the chunks around the player are loaded before the strike reads them
        server.tickServer();
        mc.tick();

        // Aim as the remote does: 40 blocks ahead on the ground, or, for a range-0 weapon, from
        // 8 behind and 10 above the eye toward that spot.
        Vec3 ground = new Vec3(caster.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 40),
                caster.getZ() + 40.0);
        Vec3 target;
        Vec3 dir;
        if (type.range <= 0) {
            target = caster.getEyePosition().add(0.0, 10.0, -8.0);
            dir = ground.subtract(target).normalize();
        } else {
            target = ground;
            dir = new Vec3(0.0, 0.0, 1.0);
        }

        // three mobs on the ground at the target, for the weapons that hurt what they hit
        List<LivingEntity> mobs = new ArrayList<>();
        for (int i = -1; i <= 1; i++) {
            LivingEntity mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
            mob.setPos(ground.x + 6.0 * i, ground.y, ground.z);
            level.addFreshEntity(mob);
            mobs.add(mob);
        }
        int blocks = level.blocksChanged;
        int sounds = level.soundsPlayed;
        int particles = level.particlesSent;
        List<Entity> before = new ArrayList<>(level.getAllEntities());

        StrikeManager.start(level, caster, type, target, dir);
        List<?> strikes = running(StrikeManager.class, "STRIKES");
        assertEquals(1, strikes.size(), type + ": no strike running after start");
        Strike strike = (Strike) strikes.get(0);
        List<?> effects = running(FxManager.class, "ACTIVE");
        assertEquals(1, effects.size(), type + ": the FxPayload started no effect on the client");
        StrikeFx fx = (StrikeFx) effects.get(0);
        assertEquals(type, fx.type);
        assertTrue(fx.caster, type + ": the caster's client got the effect as someone else's");
        assertEquals(AstralConfig.INSTANCE.cinematics, FxManager.cinematicActive(), type + ": film state");

        // The strike and its terrain jobs, and the effect, run until nothing is left; the bound
        // is the effect's end at the slowest speed plus time for the terrain jobs.
        double speed = AstralConfig.INSTANCE.speed(type);
        int bound = (int) Math.ceil((type.endTick + 30) / Math.min(1.0, speed)) + MARGIN;
        int ticks = 0;
        int drawn = 0;
        long vertices = 0;
        boolean shielded = false;
        int seen = -1;
        long began = System.nanoTime();
        while (ticks < bound && (strikesActive() || FxManager.anyActive())) {
            server.tickServer();
            mc.tick();
            ticks++;
            shielded |= caster.hasEffect(MobEffects.RESISTANCE);
            // A frame every other tick, a quarter and three quarters of the way into the tick in
            // turn, keeps the run short while every part of the effect is drawn.
            if (ticks % 2 == 1) {
                float partial = ticks % 4 == 1 ? 0.25f : 0.75f;
                Minecraft.Frame frame = mc.render(partial, 0, 0);
                // the film camera, as the camera mixin asks for it at the end of each camera update
                FxManager.camera(partial);
                if (frame.world().submits() > 0) {
                    drawn++;
                    vertices += frame.world().vertices();
                }
            }
            if (logged.size() != seen) {
                seen = logged.size();
                List<String> errors = loggedErrors();
                if (!errors.isEmpty()) {
                    fail(type + " logged a failure at tick " + ticks + ": " + errors);
                }
            }
        }
        final int ran = ticks;
        assertFalse(strikesActive(), () -> type + ": strike or terrain jobs still running after " + ran + " ticks");
        assertFalse(FxManager.anyActive(), () -> type + ": effect still running after " + ran + " ticks");
        // A strike that throws is cancelled with its age pushed to the end of the int range; one
        // that runs to its end stops the tick after its end tick.
        assertEquals(type.endTick + 1, strike.age, type + ": the strike did not run to its end");
        assertTrue(fx.done(), type + ": the effect left without finishing");
        assertTrue(shielded || !AstralConfig.INSTANCE.casterImmune, type + ": the caster got no shield");
        assertTrue(caster.isAlive(), type + ": the caster died despite the shield");

        // Something happened on the server where the weapon struck: the strike was heard or seen,
        // and it changed the ground, hurt a mob, or spawned or removed entities.
        int blocksNow = level.blocksChanged - blocks;
        int soundsNow = level.soundsPlayed - sounds;
        int particlesNow = level.particlesSent - particles;
        List<Entity> after = level.getAllEntities();
        long spawned = after.stream().filter(e -> !before.contains(e)).count();
        long gone = before.stream().filter(e -> !after.contains(e)).count();
        long hurt = mobs.stream().filter(m -> !m.isAlive() || m.getHealth() < m.getMaxHealth()).count();
        assertTrue(soundsNow + particlesNow > 0, type + ": the strike played no sound and sent no particle");
        assertTrue(blocksNow + hurt + spawned + gone > 0, type + ": the strike changed nothing on the server");

        // The effect drew in the world pass.
        final int frames = drawn;
        assertTrue(frames > 0 && vertices > 0, () -> type + ": the effect drew nothing (" + frames + " frames)");
        assertTrue(loggedErrors().isEmpty(), () -> type + " logged a failure: " + loggedErrors());
        realErr.printf("%s: %d ticks, %d ms; blocks %d, sounds %d, particles %d, spawned %d, gone %d, mobs hurt %d,"
                + " frames drawn %d%n", type, ran, (System.nanoTime() - began) / 1_000_000, blocksNow, soundsNow,
                particlesNow, spawned, gone, hurt, frames);
    }

    /** The live list behind a private static field: a list, or a map of lists of which one is non-empty. */
    private static List<?> running(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        if (v instanceof List<?> list) {
            return list;
        }
        for (Object list : ((Map<?, ?>) v).values()) {
            if (!((List<?>) list).isEmpty()) {
                return (List<?>) list;
            }
        }
        return List.of();
    }

    /** Whether the strike manager still runs a strike, a terrain job or a pending step in any dimension. */
    private static boolean strikesActive() throws ReflectiveOperationException {
        return !running(StrikeManager.class, "STRIKES").isEmpty() || !running(StrikeManager.class, "JOBS").isEmpty()
                || !running(StrikeManager.class, "PENDING").isEmpty();
    }
}
