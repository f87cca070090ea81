package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * TITAN STOMP: uma bota gigante desce de um portal no ceu, pisa no alvo
 * e volta a subir.
 */
public class StompFx extends StrikeFx {

    /**
     * Keyframe ticks. They must stay below impact and LIFT, in the order OPEN < OUT < impact-6,
     * for soleHeight to be monotone per phase.
     */
    private static final int OPEN = 30;      // o portal termina de abrir
    private static final int OUT = 62;       // a bota termina de sair
    private static final int LIFT = 150;     // a bota comeca a subir
    private static final int GONE = 196;     // a bota volta ao portal

    private final BoxModel model = BoxModels.get("boot");
    private final int impact = type.impactTick;
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 rift;
    /** Direcao da luz sobre a bota. */
    private final Vec3 light;

    public StompFx(Vec3 target, Vec3 dir, long seed, float power, boolean cinematic) {
        super(WeaponType.TITAN_STOMP, target, dir, seed, power, cinematic);
        this.rift = target.add(0, 95, 0);
        this.light = dh.scale(0.6).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
    }

    /** Altura da sola no tempo: desce, recua para o golpe, pisa, fica, sobe. */
    private double soleHeight(float time) {
        // The sole drops from 95, the portal height, to 53. It then rises to 62 as a wind-up, and
        // falls 62→0 over the last 6 ticks with a quadratic ease-in that accelerates into the hit.
        if (time < OUT) return 95.0f - 42.0f * smooth(ramp(time, OPEN, OUT));
        if (time < impact - 6) return 53.0f + 9.0f * smooth(ramp(time, OUT, impact - 6));
        if (time < impact) {
            float q = ramp(time, impact - 6, impact);
            return 62.0f * (1.0f - q * q);
        }
        // The boot rests on the ground from impact until LIFT, then rises back to 95 by GONE.
        if (time < LIFT) return 0.0;
        return 95.0f * smooth(ramp(time, LIFT, GONE));
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.9f, 0xFFE6C0, target);
            FxManager.shake(8.0f, target);
        }
        if (age > impact && age < impact + 30 && age % 5 == 0) {
            FxManager.shake(1.5f, target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < OPEN) return "caption.astralordnance.rift_opening";
        if (time < impact - 6) return "caption.astralordnance.arriving";
        if (time < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        // Sem camera propria nos primeiros ticks.
        if (time < OPEN / 3) return null;
        Vec3 from = target.add(dh.scale(86.0)).add(side.scale(52.0)).add(0, 22, 0);
        from = clearOfGround(from, 8.0);
        // The look target drops from 44 blocks to 10 blocks around impact, over 20 ticks from
        // impact-4 to impact+16.
        float settle = smooth(ramp(time, impact - 4, impact + 16));
        return CameraShot.look(from,
                target.add(0, 44.0f - 34.0f * settle, 0),
                filmBlend(time, OPEN / 3.0f, 14.0f, 15.0f));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;

        // --- o portal: horizontal, olhando para baixo -----------------------
        float open = smooth(ramp(time, 0, OPEN))
                * (1.0f - smooth(ramp(time, GONE - 4, GONE + 20)));
        d.portal(rift, DOWN, 34.0f * open, time, 0xB45CFF);

        // --- a bota em si ----------------------------------------------------
        float out = smooth(ramp(time, OPEN, OUT))
                * (1.0f - smooth(ramp(time, GONE - 30, GONE)));
        // So surge com o portal aberto.
        if (out > 0.05f && open > 0.2f) {
            boot(d, time, out);
        }

        // --- a marca e o impacto ---------------------------------------------
        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {
            float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            Vec3 sole = target.add(dh.scale(5.0f * power)).add(0, 0.6, 0);
            Vec3 heelBase = target.add(dh.scale(-13.0f * power)).add(0, 0.6, 0);
            d.disc(heelBase, Draw.UP, 6.4 * power, 7.0f * power, c,
                    0.3f + 0.5f * breathe, 0.3f + 0.5f * breathe);
            // Contorno oval da sola no chao.
            for (int i = 0; i < 40; i++) {
                double a = 2 * Math.PI * i / 40, b = 2 * Math.PI * (i + 1) / 40;
                Vec3 edgeA = sole.add(dh.scale(Math.cos(a) * 13.0 * power))
                        .add(side.scale(Math.sin(a) * 8.5 * power));
                Vec3 edgeB = sole.add(dh.scale(Math.cos(b) * 13.0 * power))
                        .add(side.scale(Math.sin(b) * 8.5 * power));
                d.tube(edgeA, edgeB, 0.3, 0.3, 4, c,
                        0.3f + 0.5f * breathe, 0.3f + 0.5f * breathe);
            }
        } else {
            float t = time - impact;
            shockwave(d, target, t, 45.0f, 150.0f * power, c);
            shockwave(d, target, t - 7.0f, 45.0f, 120.0f * power, 0xFFFFFF);
            shockwave(d, target, t - 16.0f, 50.0f, 170.0f * power, c);
            // Fissuras no chao em volta da pisada.
            float crack = 1.0f - ramp(t, 10, 60);
            if (crack > 0) {
                for (int i = 0; i < 11; i++) {
                    // The 0.2 rad offset rotates the cracks off the axes. Lengths cycle 34, 42 and
                    // 50 blocks by i % 3.
                    double ang = i * Math.PI * 2.0 / 11.0 + 0.2;
                    Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    Vec3 from = target.add(dir.scale(14.0)).add(0, 0.7, 0);
                    Vec3 to = target.add(dir.scale(34 + (i % 3) * 8)).add(0, 0.7, 0);
                    d.bolt(from, to, 7, 2.2, 0.4, c, crack, seed + i);
                }
            }
        }
        d.end();
    }

    /**
     * Desenha a bota na altura atual, escalada pela saida do portal, e a
     * sombra dela no chao.
     */
    private void boot(Draw d, float time, float out) {
        Vec3 o = target.add(0, soleHeight(time), 0);
        // The exponent 0.7 makes the boot grow quickly at first as it emerges. For example,
        // out=0.5 gives about 0.62 of full size.
        double scale = power * Math.pow(out, 0.7);
        // pushScale must be balanced by popScale before the shadow is drawn, or later draws
        // inherit the scale.
        d.pushScale(o, scale);
        // Frente apontada na direcao horizontal do golpe.
        BoxModel.Placement at = new BoxModel.Placement(o, dh, Draw.UP, 16.0);

        // Ate o golpe, pe e dedos ficam dobrados e a bota balanca;
        // no toque tudo volta a pose neutra.
        float lifted = 1.0f - smooth(ramp(time, impact - 6, impact));
        double sway = Math.sin(time * 0.09) * 2.0 * lifted;
        // Bones not listed return null, which leaves them in their model pose.
        BoxModel.Pose pose = bone -> switch (bone) {
            case "foot" -> new Vec3(10.0f * lifted, 0, sway);
            case "toes" -> new Vec3(8.0f * lifted, 0, 0);
            case "shin" -> new Vec3(0, 0, sway);
            default -> null;
        };
        model.render(d, at, light, pose);
        d.popScale();

        // Sombra da bota no chao, mais fraca quanto mais alta.
        double shadowR = 24.0 * scale;
        // The shadow reaches zero at a height of 120, above the 95 maximum. At 95 it is still
        // about 0.10 alpha.
        float shadowA = 0.5f * (float) Math.max(0, 1.0 - soleHeight(time) / 120.0);
        d.shadow(new Vec3(target.x, ground(target.x, target.z, target.y),
                target.z), shadowR, shadowA);
    }
}
