/*
 * Draws a cube-shaped cage of glowing tubes around the target's block. The cage rises from its
 * floor until the impact tick, then flares white, sends out a shockwave and fades away. The
 * constructor fixes the cage bounds once from power. onTick fires the flash and shake on the
 * impact tick, while caption, camera and render depend only on time t and redraw everything on
 * each call.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Lattice strike: a grid cage builds up layer by layer around the
 * target, then detonates.
 */
public class LatticeFx extends StrikeFx {

    private final int impact = type.impactTick;
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public LatticeFx(Vec3 target, Vec3 dir, long seed, float power, boolean local) {
        super(WeaponType.LATTICE, target, dir, seed, power, local);
        // Half-width in blocks: the cage spans 2r+1 blocks on X and Z around the target's block,
        // so power 1 gives r = 24 and a 49-block span. Vertically it runs from 16 below to 33
        // above that block whatever the power.
        int r = (int) (24 * power);
        minX = Math.floor(target.x) - r;
        maxX = minX + 2 * r + 1;
        minZ = Math.floor(target.z) - r;
        maxZ = minZ + 2 * r + 1;
        minY = Math.floor(target.y) - 16.0;
        maxY = Math.floor(target.y) + 32.0 + 1;
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.7f, 0xFFD0D8, target);
            FxManager.shake(3.0f, target);
        }
    }

    @Override
    public String caption(float t) {
        return t < impact ? "caption.astralordnance.charging"
                : "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        // For the first 10 ticks there is no camera shot. After that the eye sits 80 behind and 54
        // to the side of the horizontal heading, 48 up, and at least 8 clear of the ground.
        if (t < 10) return null;
        Vec3 at = target.add(0, 8, 0);
        Vec3 eye = clearOfGround(
                target.add(dirH().scale(-80.0)).add(Layouts.side(dirH()).scale(54.0)).add(0, 48.0, 0),
                8.0);
        return CameraShot.look(eye, at, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int col = type.color;
        int res = 8;

        float tail = t - impact;
        // grow builds the cage from tick 6 until 6 ticks before impact. signal jumps to 1 at
        // impact and decays over 14 ticks. pulse holds at 1 until 20 ticks after impact and
        // reaches 0 by tick 90, after which nothing is drawn.
        float grow = ramp(t, 6, impact - 6);
        float signal = tail < 0 ? 0 : 1 - ramp(tail, 0, 14.0f);
        float pulse = tail < 0 ? 1 : 1 - ramp(tail, 20.0f, 90.0f);
        if (pulse <= 0) return;

        double w = 0.1 + signal * 0.3;
        float a = pulse * (0.25f + 0.55f * grow);
        int veilRgb = signal > 0.5f ? 0xFFFFFF : col;

        d.begin(Draw.Mode.ADD, true);
        // The 1.15 factor lets the top reach maxY once grow is about 0.87.
        double top = minY + (maxY - minY) * Math.min(1, grow * 1.15);

        // Lines are 8 blocks apart and shifted 0.5 onto block centres, so a 49-block span gets 7
        // lines per axis, at offsets 0 to 48.
        for (double y = minY; y <= maxY - 0.5; y += res) {
            if (y > top) break;
            for (double x = minX; x <= maxX - 0.5; x += res) {
                d.tube(new Vec3(x + 0.5, y + 0.5, minZ), new Vec3(x + 0.5, y + 0.5, maxZ),
                        w, w, 4, veilRgb, a, a);
            }
            for (double z = minZ; z <= maxZ - 0.5; z += res) {
                d.tube(new Vec3(minX, y + 0.5, z + 0.5), new Vec3(maxX, y + 0.5, z + 0.5),
                        w, w, 4, veilRgb, a, a);
            }
        }
        for (double x = minX; x <= maxX - 0.5; x += res) {
            for (double z = minZ; z <= maxZ - 0.5; z += res) {
                d.tube(new Vec3(x + 0.5, minY, z + 0.5), new Vec3(x + 0.5, top, z + 0.5),
                        w, w, 4, veilRgb, a, a);
            }
        }

        if (tail < 0 && grow < 0.9f) {
            Vec3 p00 = new Vec3(minX, top, minZ);
            Vec3 p10 = new Vec3(maxX, top, minZ);
            Vec3 p11 = new Vec3(maxX, top, maxZ);
            Vec3 p01 = new Vec3(minX, top, maxZ);
            d.quad(p00, p10, p11, p01, col,
                    0.2f, 0.2f,
                    0.2f, 0.2f);
        }

        // Bits 0, 1 and 2 of i choose min or max on X, Y and Z, so the loop covers all eight
        // corners.
        for (int i = 0; i < 8; i++) {
            Vec3 c = new Vec3((i & 1) == 0 ? minX : maxX,
                    (i & 2) == 0 ? minY : maxY,
                    (i & 4) == 0 ? minZ : maxZ);
            d.glow(c, 2.0f + 5.0f * signal, veilRgb, a);
        }

        if (tail >= 0) {
            shockwave(d, target, tail, 30.0f,
                    (maxX - minX) * 1.4, col);
            d.glow(target.add(0, 8, 0), (maxX - minX) * (0.6 + tail * 0.03),
                    0xFFFFFF, signal * 0.6f);
        }
        d.end();
    }
}
