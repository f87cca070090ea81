package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.client.Draw;

import net.minecraft.world.phys.Vec3;

/**
 * A figure stepping out of a gate, walking to its standing spot, turning
 * about and walking back out through the gate.
 */
final class Walker {

    /**
     * Ticks per step, shared by phase() and footfall().
     */
    static final int STEP = 9;

    /** The standing spot and the direction it faces on arrival. */
    final Vec3 stand;
    final Vec3 face;
    /** Distance from the standing spot back to the gate: the clip line. */
    final double gate;
    /** How far to keep walking once through. */
    final double deep;

    /** Ticks: start walking in, reach the spot, start turning, start walking off, gone. */
    final int in0, in1, turn, leave, gone;

    Walker(Vec3 stand, Vec3 face, double gate, double deep, int in0, int in1, int turn,
            int leave, int gone) {
        this.stand = stand;
        this.face = face;
        this.gate = gate;
        this.deep = deep;
        this.in0 = in0;
        this.in1 = in1;
        this.turn = turn;
        this.leave = leave;
        this.gone = gone;
    }

    private static float ramp(float t, float from, float to) {
        float f = (t - from) / (to - from);
        return f < 0 ? 0 : Math.min(1, f);
    }

    private static float smooth(float t) {
        return t * t * (3 - 2 * t);
    }

    /** Position at {@code t}: in from the gate, held on the spot, then back out past it. */
    Vec3 at(float t) {
        // The first term goes from gate to 0 while walking in, and the second goes from 0 to gate
        // + deep while walking off. Between in1 and leave both terms are 0, so the figure stands
        // on the spot.
        double d = (1 - ramp(t, in0, in1)) * gate
                + ramp(t, leave, gone) * (gate + deep);
        return stand.subtract(face.scale(d));
    }

    /** The direction the figure faces: forward, turning about, then back. */
    Vec3 facing(float t) {
        // Turns through half a circle, from face to -face, easing between turn and leave.
        double a = Math.PI * smooth(ramp(t, turn, leave));
        return face.scale(Math.cos(a)).add(Layouts.side(face).scale(Math.sin(a)));
    }

    boolean walking(float t) {
        // The walk out counts from turn, so turning on the spot plays as walking.
        return t >= in0 && t < in1 || t >= turn && t < gone;
    }

    /** Walk cycle phase, in steps since the current walk began. */
    double phase(float t) {
        // Before turn the phase counts from in0; from turn on it counts from turn.
        return (t - (t < turn ? in0 : turn)) / STEP;
    }

    boolean gone(float t) {
        return t >= gone;
    }

    /** A footfall on the beat through either walk. */
    boolean footfall(int t) {
        // Fires on every STEP-th tick of each walk, starting on its first tick.
        return walking(t) && (t - (t < turn ? in0 : turn)) % STEP == 0;
    }

    /** Clips drawing at the plane of the gate, so the figure is hidden behind it. */
    void clip(Draw d) {
        // Clip plane at the gate position with its normal along face; it hides what lies behind
        // the gate.
        d.clip(stand.subtract(face.scale(gate)), face);
    }

    /** The gate's portal: open for the walk in, closed, then open again for the walk out. */
    void portal(Draw d, Vec3 standAt, double radius, float t, int life, int col) {
        // Opens over the 12 ticks before the walk in, and closes over in1-4 .. in1+14.
        float in = smooth(ramp(t, in0 - 12, in0))
                * (1 - smooth(ramp(t, in1 - 4, in1 + 14)));
        float out = smooth(ramp(t, turn - 4, turn + 10))
                * (1 - smooth(ramp(t, gone - 2, Math.max(gone + 6, life - 2))));
        d.portal(standAt, face, radius * (in + out), t, col);
    }
}
