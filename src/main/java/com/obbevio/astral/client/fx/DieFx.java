/*
 * Drops a die onto the target along the height curve from Layouts.dieHeight, tumbling while it
 * falls and easing to rest by the settle tick, then shrinking away with a glow and a shockwave.
 * onTick adds four fading shakes for the bounces and a flash just after settling. Each render
 * builds an orthonormal frame from yaw and pitch and draws a box with rounded edges and six pip
 * faces in that frame.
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
 * A tumbling die falls onto the target, bounces, settles and vanishes in a
 * white flash and shockwave.
 */
public class DieFx extends StrikeFx {
    private static final int IVORY = 0xF4F0E6;

    private static final int PIP = 0x1E1C1A;
    /**
     * Settle tick taken from Layouts, so the timing agrees with the shared die height curve.
     */
    private final int settle = Layouts.DIE_SETTLE;
    private final double size;
    private final Vec3 light;

    public DieFx(Vec3 target, Vec3 look, long seed, float scale, boolean firstPerson) {
        super(WeaponType.CHAOS_DIE, target, look, seed, scale, firstPerson);
        size = 6.5 * scale;
        light = keyLight();
    }

    @Override
    public boolean yieldsFilm() {
        return true;
    }

    @Override
    public int filmEnd() {
        // The film hands back 12 ticks after settling, once the shrink has begun.
        return settle + 12;
    }

    @Override
    protected void onTick(int tick) {
        // the bounces: four diminishing shakes
        for (int k : new int[] { 28, 48, 58, 66 }) {
            // Strength falls by 1/30 per tick after the first bounce: 2.2, about 1.53, 1.2 and
            // about 0.93.
            if (tick == k) FxManager.shake(2.2f - (k - 28) / 30f, target);
        }
        if (tick == settle + 2) FxManager.flash(0.6f, 0xFFFFFF, target);
    }

    @Override
    public String caption(float tick) {
        return tick < settle ? "caption.astralordnance.inbound" : "caption.astralordnance.locked";
    }

    @Override
    public CameraShot camera(float tick) {
        // behind and to the side, looking at the die, capped at 30 above the target
        if (tick < 6) return null;
        Vec3 cam = clearOfGround(target.add(dirH().scale(-50)).add(Layouts.side(dirH()).scale(26)).add(0, 22, 0), 8);
        // Capping the aim height keeps the camera from pitching up to follow the die high in its
        // fall.
        Vec3 aim = target.add(0, Math.min(30, Layouts.dieHeight(tick, size)), 0);
        return CameraShot.look(cam, aim, smooth(ramp(tick, 6, 16)));
    }

    @Override
    public void render(Draw d, float tick) {
        // shrinks away shortly after settling
        float gone = ramp(tick, settle + 8, settle + 16);

        // Once fully shrunk nothing is drawn, including the glow and shockwave.
        if (gone >= 1) return;

        Vec3 cen = target.add(0, Layouts.dieHeight(tick, size), 0);

        // tumble, easing out to a stop by the time it settles
        float settled = smooth(ramp(tick, 56, settle));
        // Both angles shrink to 0 as settled reaches 1, so the die ends axis-aligned with yaw and
        // pitch at 0, not at its last spun angle.
        double yaw = tick * 0.37 * (1 - settled), pitch = tick * 0.29 * (1 - settled);
        Vec3 fwd = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 half = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // left and up are fwd and UP turned by pitch, so with half the three axes stay at right
        // angles to each other and of unit length.
        Vec3 left = Draw.UP.scale(Math.cos(pitch)).add(fwd.scale(Math.sin(pitch)));
        Vec3 up = fwd.scale(Math.cos(pitch)).subtract(Draw.UP.scale(Math.sin(pitch)));
        // Half the edge length, shrinking to 0 as gone rises.
        double act = size * (1 - gone);
        d.begin(Draw.Mode.SOLID, true);

        d.box(cen, half.scale(act), left.scale(act), up.scale(act), IVORY, light);
        // cylinders along the twelve edges to round them off
        for (Vec3 ax : new Vec3[] { half, left, up }) {
            // Each edge runs along one axis and sits at the corners of the other two, giving 3 × 4
            // = 12 edge cylinders.
            Vec3[] others = ax == half ? new Vec3[]{ left, up } : ax == left ? new Vec3[]{ half, up } : new Vec3[]{ half, left };
            for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
                Vec3 edge = cen.add(others[0].scale(sa * act)).add(others[1].scale(sb * act));
                d.cyl(edge.subtract(ax.scale(act)), edge.add(ax.scale(act)), act * 0.08, act * 0.08, IVORY, light);
            }
        }
        // pips on all six faces, opposite faces summing to seven
        pips(d, cen, left,  half, up, act, 1);
        // Opposite faces are paired 1 and 6, 2 and 5, 3 and 4, matching the sum of seven.
        pips(d, cen, left.scale(-1),  half, up, act, 6);
        pips(d, cen, up,  half, left, act, 2);
        pips(d, cen, up.scale(-1),  half, left, act, 5);
        pips(d, cen, half,  up, left, act, 3);
        pips(d, cen, half.scale(-1),  up, left, act, 4);
        d.end();
        // Shadow opacity fades with height above the target, reaching its floor of 0.2 at 64 up,
        // where 1 - 64/80 = 0.2.
        d.shadow(new Vec3(target.x, ground(target.x, target.z, target.y), target.z), act * 1.5, 0.45f * (float) Math.max(0.2, 1 - (cen.y - target.y) / 80));

        if (tick >= settle) {
            d.begin(Draw.Mode.ADD, true);
            float t = tick - settle;
            d.glow(cen.add(0, act, 0), act * (1 + t * 0.3), 0xFFFFFF, 0.8f * (1 - ramp(t, 0, 14)));

            // The shockwave reaches five times the die's current half-size, so it shrinks along
            // with the die.
            shockwave(d, this.target, t, 18, act * 5, 0xFFFFFF);

            d.end();
        }
    }

    private void pips(Draw d, Vec3 c, Vec3 n, Vec3 u, Vec3 v, double act, int number) {
        // Pips sit at 0.98 of the half-size, just inside the face plane, on a grid offset by half
        // the half-size.
        Vec3 face = c.add(n.scale(act * 0.98));
        double r = act * 0.13, o = act * 0.5;
        // Offsets are in units of o along u and v; any number other than 1 to 5 gets the six-pip
        // layout.
        int[][] spots = switch (number) {
            case 1 -> new int[][]{{0, 0}};
            case 2 -> new int[][]{{-1, -1}, {1, 1}};
            case 3 -> new int[][]{{-1, -1}, {0, 0}, {1, 1}};
            case 4 -> new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
            case 5 -> new int[][]{{-1, -1}, {1, -1}, {0, 0}, {-1, 1}, {1, 1}};
            default -> new int[][]{{-1, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {1, 1}};
        };

        for (int[] sp : spots) {
            d.puff(face.add(u.scale(sp[0] * o)).add(v.scale(sp[1] * o)), r, PIP, light, 0.4f);
        }
    }
}
