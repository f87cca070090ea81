package com.obbevio.astral.client.fx;

import com.obbevio.astral.PlanetLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * 목성 낙하 연출.
 *
 * 하늘의 균열에서 목성이 나와 사용처로 내려온다. 충돌 전에는 지면 곳곳에 번개가
 * 내리꽂히고, 충돌 뒤에는 충격파와 화구가 퍼지며 나선 폭풍 구름이 남는다.
 */
public class JupiterfallFx extends StrikeFx {

    // 폭풍 구름 조각의 색 램프 (어두운 쪽 → 밝은 쪽).
    private static final int[][] RAMPS = {
            { 0x8A7A60, 0xB8A584, 0xD8C8A6, 0xEADCC0, 0xF6EEDC, 0xFFFAF0 },
            { 0x4A2A1A, 0x6E4028, 0x8E5636, 0xA8704A, 0xC48C62, 0xDCAA80 },
            { 0x8A7A60, 0xA8946E, 0xCCB48C, 0xE2CCA4, 0xF0E0C0, 0xFAF2E2 },
            { 0x5A3222, 0x7A4A30, 0x9C6440, 0xB87C52, 0xD09A6C, 0xE6BA8C },
            { 0x5A1E12, 0x84301C, 0xA8442A, 0xC4583A, 0xDC7A56, 0xF09C7A },
            { 0x6E5A44, 0x8E7656, 0xB09670, 0xCCB28A, 0xE2CCA6, 0xF2E4C6 },
    };

    private final int impact;

    private final double r;        // 목성 반경
    private final Vec3 dh, side, light, rift;
    /**
     * One cached ground point per bolt. Every loop below runs exactly 18 times, so this size and
     * those loops must change together.
     */
    private final Vec3[] bolts = new Vec3[18];

    /** @param power 크기 배율 — 목성 크기 · 균열 높이 · 카메라 거리가 모두 따른다 */
    public JupiterfallFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.JUPITERFALL, target, dir, seed, power, caster);
        impact = type.impactTick;
        dh = dirH();
        // Turns dh a quarter turn in the horizontal plane, so dh = (1, 0, 0) gives side = (0, 0,
        // 1).
        side = new Vec3(-dh.z, 0, dh.x);
        light = keyLight();
        // Example at power 1: the globe has radius 150 and the rift sits 640 above the target, so
        // the rift is drawn at 2.1 × 150 = 315 wide.
        r = 150.0 * power;
        rift = target.add(0, 640.0 * power, 0);
    }

    /** 번개 {@code i} 가 떨어지는 지점 — 지면 높이에 붙여 캐시한다. */
    private Vec3 bolt(int i) {
        // Filled on first use so the ground lookup runs once per bolt, not on every tick and frame
        // that touches it.
        if (bolts[i] == null) {
            Vec3 xz = PlanetLayouts.jupiterBolt(target, seed, i, power);
            bolts[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return bolts[i];
    }

    /** 시각 {@code t} 의 목성 중심. */
    private Vec3 centre(float t) {
        return target.add(0, PlanetLayouts.jupiterHeight(impact, t, power), 0);
    }

    @Override
    protected void onTick(int t) {
        // Shake every 5 ticks, rising from 0.6 to 5.0 as impact nears.
        if (t > 40 && t < impact && t % 5 == 0) {
            FxManager.shake(0.6F + 4.4F * ramp(t, 40, impact), target);
        }
        if (t > 90 && t < impact && t % 13 == 0) {
            FxManager.flash(0.12F + 0.2F * ramp(t, 90, impact), 0xFFE8C8, target);
        }
        if (t == impact) {
            FxManager.flash(0.9F, 0xFFE0B0, target);
            FxManager.shake(14, target);
        }
        // For 130 ticks after impact, shake every 4 ticks, easing from 7.5 to 1.5.
        if (t > impact && t < impact + 130 && t % 4 == 0) {
            FxManager.shake(1.5F + 6 * (1 - ramp(t, impact, impact + 130)), target);
        }
        // 번개가 떨어지는 틱마다 그 자리에 섬광.
        for (int i = 0; i < 18; i++) {
            if (t == PlanetLayouts.jupiterBoltTick(impact, i)) {
                FxManager.flash(0.35F, 0xFFFFFF, bolt(i));
            }
        }
    }

    @Override
    public String caption(float t) {
        // The "overhead" caption appears only if impact - 60 is above 110.
        if (t < 40) return "caption.astralordnance.rift_opening";
        if (t < 110) return "caption.astralordnance.arriving";
        if (t < impact - 60) return "caption.astralordnance.overhead";
        if (t < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 6) return null;
        float blend = filmBlend(t, 6, 14, 15);
        Vec3 bird = target.add(dh.scale(-460 * power)).add(side.scale(120 * power)).add(0, 6, 0);
        if (t < impact) {
            // 충돌 전: 균열 쪽을 보다가 내려오는 목성과 지면 사이로 시선을 옮긴다
            Vec3 aloft = Sky.lerp(target, rift, 0.5);
            Vec3 follow = Sky.lerp(Sky.emerged(rift, centre(t), PlanetLayouts.emerge(t)), target.add(0, 30, 0),
                    0.55);
            // Between tick 70 and impact - 30, the gaze slides from midway up to the rift onto the
            // descending globe.
            Vec3 eye = Sky.lerp(aloft, follow, smooth(ramp(t, 70, impact - 30)));
            return CameraShot.look(clearOfGround(bird, 6), eye, blend);
        }
        float dive = smooth(ramp(t, impact, impact + 70));
        Vec3 high = target.add(dh.scale(-420 * power)).add(side.scale(180 * power))
                .add(0, 210 * power, 0);
        return CameraShot.look(clearOfGround(Sky.lerp(bird, high, dive), 6), target.add(0, 40 * (1 - dive), 0), blend);
    }

    @Override
    public void render(Draw d, float t) {
        float u = t - impact;
        // 1) 하늘 — 충돌 전까지 어두워지고, 충돌 후에는 다시 밝아진다.
        float grow = smooth(ramp(t, 40, impact));
        float sky = 0.15F + 0.5F * grow;
        // Brightens once u passes 60. At grow = 1, sky goes from 0.65 down to 0.26 by u = 180.
        if (u > 0) sky *= 1 - 0.6F * smooth(ramp(u, 60, 180));
        Toon.sky(d, 0x4A2410, sky);
        Sky.planetRift(d, rift, r * 2.1, t);

        Vec3 c = centre(t);
        float pop = (float) PlanetLayouts.emerge(t);   // 균열에서 빠져나온 정도
        // Goes from 0 to 1 over the first 46 ticks after impact. Before impact it stays 0.
        float away = u < 0 ? 0 : smooth(ramp(u, 0, 46));
        Vec3 cd = Sky.emerged(rift, c, pop);
        double rd = r * pop * (1 - away);              // 그려지는 구의 반경 — away 로 줄어든다
        // 목성 본체 — SOLID 로 먼저 그리고, 이후의 ADD 효과가 위에 더해진다.
        if (away < 1 && pop > 0.005F) {
            d.begin(Draw.Mode.SOLID, true);
            Vec3 at = c.add(0, -r * 0.5 * away, 0);  // 사라지는 동안 아래로 내려앉는다
            // The globe is always drawn at radius r. The scale does the sizing: about the rift
            // while emerging, about the target while fading.
            if (away > 0) {
                d.pushScale(target, 1 - away);
            } else {
                d.pushScale(rift, pop);
            }
            // 카메라 쪽으로 면을 돌려 놓고 천천히 자전시킨다.
            Vec3 toCam = d.cam.subtract(at);
            // 자전축: 화면 위쪽을 카메라 쪽으로 조금 기울인다.
            Vec3 axis = Planets.screenUp(d, at).add(toCam.normalize().scale(0.3)).normalize();
            Vec3[] ab = Draw.basis(axis);
            // Angle of the camera in the globe's basis, so the added 0.6 + slow spin is measured
            // from the side facing the viewer.
            double face = Math.atan2(toCam.dot(ab[1]), toCam.dot(ab[0]));
            Planets.globe(d, 4, at, r, axis,
                    face + 0.6 + t * 0.0015, Planets.sun(d, at, side), t,
                    Planets.detail(d, at, r * (1 - away)));
            d.popScale();
            d.end();
        }
        if (u < 0) {
            // 충돌 전까지 목성의 그림자가 점점 짙어진다.
            d.shadow(target, r * 1.2, 0.5F * ramp(t, 60, impact) * pop);
        }
        // 표면 번개용 시선 기준 좌표계.
        Vec3 view = d.cam.subtract(cd).normalize();
        Vec3[] uv = Draw.basis(view);
        // 목성 표면의 번개 — 2틱마다 최대 세 개, 시드와 시각으로만 정해진다.
        // 충돌이 다가올수록 잦아진다.
        if (away < 0.8F && pop > 0.6F) {
            // Seeds change only every 2 ticks, so a bolt stays fixed across the partial-tick
            // frames of that window.
            long burst = (long) (t / 2);
            for (int k = 0; k < 3; k++) {
                Random rs = new Random(burst * 131 + k * 977L + seed);
                // The chance a bolt shows rises from 0.35 (t ≤ 60) to 0.75 at impact.
                if (rs.nextDouble() > 0.35 + 0.4 * ramp(t, 60, impact)) continue;
                double phi = rs.nextDouble() * Math.PI * 2;
                // The sqrt spreads points evenly over the disc area. The 0.85 cap keeps them off
                // the limb.
                double rho = Math.sqrt(rs.nextDouble()) * 0.85;   // 디스크 안에서 떨군다
                // Lifts the disc point onto the camera-facing hemisphere of a unit sphere.
                Vec3 dirOn = view.scale(Math.sqrt(1 - rho * rho))
                        .add(uv[0].scale(Math.cos(phi) * rho))
                        .add(uv[1].scale(Math.sin(phi) * rho)).normalize();
                // The factor 1.003 puts the bolt just outside the drawn sphere of radius rd.
                Vec3 p = cd.add(dirOn.scale(rd * 1.003));
                Vec3 q = p.add(uv[0].scale(r * 0.12 * (rs.nextDouble() - 0.5)))
                        .add(uv[1].scale(r * 0.1 * (rs.nextDouble() - 0.5)));
                d.begin(Draw.Mode.ADD, false);
                d.glow(p, r * 0.18, 0xFFF0D0, 0.55F);
                d.bolt(p, q, 6, r * 0.015, r * 0.004, 0xFFF4E0, 0.9F, rs.nextLong());
                d.end();
            }
        }
        // 2) 나선 폭풍 구름.
        storm(d, t);
        // 3) 지면 번개 — 떨어지는 순간 몇 틱 동안 벼락, 그 자리에 먼지 분출.
        for (int i = 0; i < 18; i++) {
            // The same tick drives the flash in onTick and the strike drawn here.
            int b = PlanetLayouts.jupiterBoltTick(impact, i);
            if (t >= b && t < b + 4) {
                // The seed includes t, so the strike's shape changes every tick of its 4 ticks.
                Toon.bolt(d, bolt(i).add(0, 140 * power, 0), bolt(i),
                        1.6 * power, 0xFFF0C0, seed + i * 7 + (long) t);
            }
            Toon.burst(d, bolt(i), t - b, 40, 7 * power, 8, Toon.DUST, light, seed + 40 + i);
        }

        d.begin(Draw.Mode.ADD, true);
        if (u < 0) {
            // 충돌 전 — 균열 빛, 목성 후광, 지면을 도는 바람 줄기.
            Sky.riftSpill(d, rift, r * 2.1, pop, 0xB45CFF);
            d.glow(cd, rd * 1.15, 0xFFD8A0, 0.12F * pop);
            float summon = ramp(t, 150, impact);
            // Fixed seed keeps each streak's radius and phase stable between frames.
            Random rs = new Random(seed + 3);
            for (int i = 0; i < 40; i++) {
                double rr = (20 + rs.nextDouble() * 120) * power;
                double a0 = rs.nextDouble() * Math.PI * 2;
                double lift = 2 + rs.nextDouble() * 30 * summon;
                // Inner streaks circle faster. At power 1, rr = 20 gives 3× the base rate and rr =
                // 140 gives about 0.43×.
                double a = a0 + t * (0.01 + 0.04 * summon) * (60 * power / rr);
                double seg = 0.25 + 0.2 * summon;
                Vec3 p = target.add(Math.cos(a) * rr, lift, Math.sin(a) * rr);
                Vec3 q = target.add(Math.cos(a - seg) * rr, lift, Math.sin(a - seg) * rr);
                d.tube(p, q, 0.25 * power, 0.05, 4, 0xF0D8B8, 0.35F * summon, 0);
            }
            // 낙하 지점 원판이 맥동한다.
            float glow = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 75 * power, 76 * power,
                    type.color, 0, 0.3F + 0.4F * glow);
        } else {
            // 충돌 후 — 깔때기 구름, 충격파들, 중심 화구.
            double rf = PlanetLayouts.jupiterFront(u, power);
            float swirl = ramp(u, 0, 90);
            d.tube(target, target.add(0, 40 + 50 * (1 - swirl), 0), rf, rf * 1.04, 48,
                    0xFFE8C8, 0.45F * (1 - swirl), 0);
            // 세 겹의 충격파가 차례로 퍼진다.
            shockwave(d, target, u, 60, 231.00000000000003 * power, 0xFFFFFF);
            shockwave(d, target, u - 6, 70, 210.0 * power, 0xFFB070);
            shockwave(d, target, u - 14, 80, 189.0 * power, type.color);
            // 중심 화구와 빛.
            Vec3 well = target.add(0, 20 * power, 0);
            fireball(d, well, u, 46, 150 * power, 0xFFE0B0);
            d.glow(target.add(0, 30, 0), 175 * power, 0xFFB070,
                    0.4F * (1 - ramp(u, 0, 50)));
        }
        // 4) 지면 번개 자리의 충격파와 섬광.
        for (int i = 0; i < 18; i++) {
            // Negative before the bolt lands.
            float bu = t - PlanetLayouts.jupiterBoltTick(impact, i);
            shockwave(d, bolt(i), bu, 16, 14 * power, 0xFFF4D8);
            if (bu >= 0 && bu < 6) {
                d.glow(bolt(i).add(0, 2, 0), 16 * power, 0xFFF0C0, 0.8F * (1 - bu / 6F));
            }
        }
        d.end();
    }

    /** 나선 폭풍 구름 — 납작한 조각(lobe) 900개로 이루어진다. */
    private void storm(Draw d, float t) {
        // The storm exists only from t = -8 to 260.
        if (t < -8 || t > 260) return;
        float grow = smooth(ramp(t, -8, 50));
        float fade = 1 - smooth(ramp(t, 170, 260));
        double reach = (70 + 210 * grow) * power;   // 시간이 지나며 넓어지는 반경
        // Fixed seed so the lobes keep the same layout every frame. All random draws for lobe i
        // happen before any continue, so skipped lobes never shift the values of later ones.
        Random rs = new Random(seed * 7 + 1);
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 900; i++) {
            // 다섯 갈래의 나선 팔 — 안쪽일수록 빨리 돈다.
            boolean arm = i % 4 != 0;   // 나선 팔에 3/4, 흩어진 조각에 1/4
            double u = arm ? rs.nextDouble()
                    // 흩어진 조각은 원판 면적에 고르게 퍼진다
                    : Math.sqrt(rs.nextDouble());
            double lift = rs.nextDouble();
            // Arm i%5 starts at its fifth of the circle, twists 3.4 rad from centre to rim, and is
            // jittered by ±0.175 rad.
            double a0 = arm ? (i % 5) * Math.PI * 2 / 5 + u * 3.4 + (rs.nextDouble() - 0.5) * 0.35
                    : rs.nextDouble() * Math.PI * 2;
            double rr = 16 * power + reach * u;
            // Angular speed falls with radius. At power 1 it is about 0.23 rad/tick at rr = 16 and
            // about 0.023 at rr = 286.
            double a = a0 + t * 0.50 / (1 + rr / (14 * power));
            // u ≈ 0.1 둘레에서 벽처럼 높이 솟는다.
            double wall = Math.exp(-Math.pow((u - 0.1) / 0.16, 2));
            double h = (6 + 120 * wall * lift + 18 * (1 - u) * lift) * power * grow;
            double size = power * (6 + 7 * rs.nextDouble()) * (1.3 - 0.5 * u) * fade * (0.4 + 0.6 * grow);
            if (size < 0.4) continue;
            // Quality filtering comes after the draws so every quality level shares one layout.
            if (!Quality.keep(i)) continue;
            size *= Quality.pieceScale();
            // 지면 아래로 파묻히지 않게 올린다.
            Vec3 p = target.add(Math.cos(a) * rr, h + size * 0.5, Math.sin(a) * rr);
            // Lobes over raised terrain are lifted above the local ground, not just above the
            // target height.
            p = new Vec3(p.x, Math.max(p.y, ground(p.x, p.z, target.y) + size * 0.4), p.z);
            // 원운동 접선에 안쪽 성분을 조금 더한 방향.
            Vec3 along = new Vec3(-Math.sin(a), 0.05, Math.cos(a))
                    .add(Math.cos(a) * -0.25, 0, Math.sin(a) * -0.25);
            // u*7 (+1 for scattered lobes) runs 0..7 and wraps modulo 6. For example, an arm lobe
            // at u = 0.9 gives 6, which is ramp 0.
            int[] ramp = RAMPS[(int) (u * 7 + (arm ? 0 : 1)) % RAMPS.length];
            Toon.lobe(d, p, along, size * (1.8 + 1.2 * u), size, ramp, 0.35 + 0.5 * lift, light);
        }
        d.end();
    }
}
