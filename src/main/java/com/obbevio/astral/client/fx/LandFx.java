package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * 빌린 땅 — 엔더맨이 나타나 목표 지점의 땅덩이를 뽑아 들고 사라진 뒤,
 * 그 땅덩이가 하늘에서 떨어져 터진다.
 */
public class LandFx extends StrikeFx {

    private static final int ARRIVE = 6, GONE = 138;   // 엔더맨 등장 · 퇴장 틱
    private static final double K = 20.5;     // 엔더맨 모델 배율

    // 블록 색 (풀 · 흙 · 돌) 과 엔더맨 눈 색
    private static final int GRASS = 0x5E9D34, DIRT = 0x8A5A3C, STONE = 0x7D7D7D, EYES = 0xE079FA;

    private final int impact;
    private final Vec3 dh, side, face;
    private final Vec3 feet;
    private final Vec3 light;
    private final BoxModel model;

    public LandFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BORROWED_LAND, target, dir, seed, power, caster);
        impact = type.impactTick;
        model = BoxModels.get("enderman");
        dh = dirH();
        side = Layouts.side(dh);
        face = dh.scale(-1);              // 엔더맨은 사용처를 마주 본다
        Vec3 xz = Layouts.endermanPos(target, dh);
        feet = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        // 정면 · 측면 · 위에서 비추는 키 라이트
        light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
    }

    @Override
    protected void onTick(int t) {
        // Tick 130 is where the enderman starts fading out (see here in render).
        if (t == ARRIVE || t == 130) FxManager.flash(0.35F, 0xC050FF, target);   // 등장 · 퇴장 섬광
        if (t == impact) FxManager.shake(4, target);
        // This window assumes impact is below 110, where lift reaches 1.
        if (t > impact && t < 110 && t % 4 == 0) FxManager.shake(1, target);      // 들어 올리는 동안 잔진동
        // Tick 180 matches the end of the fall and the start of u in render.
        if (t == 180) {                                   // 착지
            FxManager.flash(0.8F, 0xFFF0D8, target);
            FxManager.shake(8, target);
        }
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.watching";
        if (t < 130) return "caption.astralordnance.locked";
        if (t < 180) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // 옆에서 비스듬히 내려다보는 고정 위치.
        Vec3 pos = clearOfGround(target.add(dh.scale(-70)).add(side.scale(40)).add(0, 22, 0), 8);
        // 큐브가 떨어지기 전에는 시선을 위로 올렸다가 착지에 맞춰 내린다.
        float drawn = smooth(ramp(t, 130, 150)) * (1 - smooth(ramp(t, 162, 180)));
        Vec3 at = target.add(feet.subtract(target).scale(0.5))
                .add(0, 28 * power + 30 * drawn, 0);
        return CameraShot.look(pos, at, filmBlend(t, 10, 14, 15));
    }

    /** 땅덩이 큐브를 그린다 — {@code pitch} 만큼 측면 축 쪽으로 기운다. */
    private void cube(Draw d, Vec3 centre, double pitch) {
        // Half-width 9 matches the outline drawn before impact.
        double half = 9 * power;
        double height = 18 * power;
        // Tilts the cube about dh. At pitch 0, up is UP and right is side.
        Vec3 up = Draw.UP.scale(Math.cos(pitch)).add(side.scale(Math.sin(pitch)));
        Vec3 right = side.scale(Math.cos(pitch)).subtract(Draw.UP.scale(Math.sin(pitch)));
        BlockDebris.Palette land = earth();
        // 블록 한 칸 크기 — 최소 1.
        double tile = Math.max(1f, power);
        d.begin(Draw.Mode.SOLID, true);
        // 윗면 — 지표 블록 한 칸 두께
        BlockDebris.slab(land.surface(0), centre.add(up.scale(height * 0.5 - 0.5 * tile)),
                right.scale(half), up.scale(0.5 * tile), dh.scale(half), tile, light);
        // 그 아래 세 칸 — 흙
        BlockDebris.slab(land.under(1), centre.add(up.scale(height * 0.5 - 2.5 * tile)),
                right.scale(half), up.scale(1.5 * tile), dh.scale(half), tile, light);
        // 나머지 아래쪽 — 깊은 층 블록
        BlockDebris.Palette bd = blocks(BlockDebris.Kind.DEEP);
        BlockDebris.slab(bd.under(2), centre.subtract(up.scale(2.0 * tile)),
                right.scale(half), up.scale(height * 0.5 - 2.0 * tile), dh.scale(half), tile, light);
        d.end();
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        double k = K * power;
        // Fades in over 5 ticks after ARRIVE and out between 130 and GONE.
        float here = smooth(ramp(t, ARRIVE, ARRIVE + 5)) * (1 - smooth(ramp(t, 130, GONE)));
        double height = 18 * power;
        float lift = smooth(ramp(t, impact, 110));   // 큐브가 들어 올려지는 정도

        // ── 엔더맨: 등장 → 웅크림 → 큐브를 들어 올림 → 퇴장 ──
        Vec3 inGround = target.add(0, -3 * power, 0);              // 땅속에 조금 묻힌 채 시작
        // At full lift the cube centre sits 26 + 9 = 35 per power above inGround.
        Vec3 held = inGround.add(0, (26 * power + height * 0.5) * lift, 0);
        if (here > 0.02F) {
            BoxModel.Placement at = new BoxModel.Placement(feet, face, Draw.UP, k);
            // Stooping peaks just before impact, then is cancelled as lift grows.
            float stoop = smooth(ramp(t, impact - 26, impact - 4)) * (1 - lift);
            double arms = 36 * stoop + 62 * lift;                    // 웅크릴 때와 들어 올릴 때의 팔 각도
            double shiver = Math.sin(t * 1.7) * 1.2 * (t < impact ? 1 : 0.3f);
            BoxModel.Pose pose = bone -> switch (bone) {
                // 웅크릴 때 몸과 머리를 숙인다.
                case "body" -> new Vec3(-26 * stoop, 0, 0);
                case "head" -> new Vec3(-30 * stoop - 12 * lift + shiver, 0, shiver);
                case "arm_l" -> new Vec3(arms - 26 * stoop, 0, -3);
                case "arm_r" -> new Vec3(arms - 26 * stoop, 0, 3);
                default -> null;
            };
            // Shrinks the model toward a point 28 per power above the feet.
            d.pushScale(feet.add(0, 28 * power, 0), here);
            model.render(d, at, light, pose);
            // 눈 발광
            d.begin(Draw.Mode.ADD, true);
            for (int s = -1; s <= 1; s += 2) {
                d.glow(model.point("head", new Vec3(s * 2.5, 41, -4.3), at, pose), 0.07 * k, EYES, 1f);
            }
            d.end();
            d.popScale();
            d.shadow(feet, 12 * power * here, 0.4F * here);
            // 들어 올린 큐브
            if (t >= impact) {
                d.pushScale(held, here);
                cube(d, held, 0);
                d.popScale();
            }
            // 발밑에서 떠오르는 입자
            Random rs = new Random(seed);
            d.begin(Draw.Mode.ADD, true);
            for (int i = 0; i < 40; i++) {
                double a = rs.nextDouble() * Math.PI * 2;
                double r = (4 + rs.nextDouble() * 12) * power;
                double speed = 0.3 + rs.nextDouble() * 0.5;
                // Example: at t = 100, speed 0.5 and offset 30 give (50 + 30) % 60 = 20.
                double y = (t * speed + rs.nextDouble() * 60) % 60;   // 60 에 닿으면 바닥부터 다시
                d.glow(feet.add(Math.cos(a) * r, y * power, Math.sin(a) * r), 0.5 * power,
                        EYES, 0.7F * here * (float) (1 - y / 60));
            }
            d.end();
        }

        // ── 사용처 — 큐브가 공중에서 떨어진다 ──
        if (t >= 150 && t < 180) {
            float f = (t - 150) / 30f;   // 낙하 진행도
            // Height 120 is not scaled by power. At f = 0.5 the cube is 90 up, and it reaches
            // inGround at tick 180.
            Vec3 falling = inGround.add(0, 120.0 * (1 - f * f), 0);   // 중력 가속
            cube(d, falling, 0.5 * (1 - f));   // 낙하 중 약간 기운다
            d.shadow(target, 12 * power * (0.4 + 0.6 * f), 0.2F + 0.3F * f);   // 그림자가 다가온다
            // 나타나는 순간의 섬광
            d.begin(Draw.Mode.ADD, true);
            float land = 1 - ramp(t, 150, 160);
            // The glow grows from 0.2 to 1.2 times 30 per power as land falls from 1 to 0 over
            // ticks 150-160.
            if (land > 0) d.glow(falling, 30 * power * (1.2 - land), c, land);
            d.end();
        }

        // ── 착지 — 흙 파편 + 화구 + 충격파 ──
        float u = t - 180;
        if (u >= 0 && u < 60) {
            // 파편 — 바깥 위쪽으로 튀었다가 떨어지는 블록 조각
            Random rs = new Random(seed + 5);
            d.begin(Draw.Mode.SOLID, true);
            for (int i = 0; i < 60; i++) {
                double a = rs.nextDouble() * Math.PI * 2;
                double lift2 = 0.5 + rs.nextDouble() * 1.1;
                double speed = (0.9 + rs.nextDouble() * 1.5) * power;
                Vec3 v = new Vec3(Math.cos(a), lift2, Math.sin(a)).normalize().scale(speed);
                // Ballistic path: straight-line velocity minus 0.06·u², so pieces arc and drop.
                Vec3 p = target.add(v.scale(u)).add(0, -0.06 * u * u, 0);
                double sz = (0.7 + rs.nextDouble() * 1.2) * power;
                if (p.y < target.y - 2) continue;
                Vec3 n = new Vec3(Math.cos(u * 0.2 + i), Math.sin(u * 0.17 + i), Math.sin(u * 0.23 + i * 0.5)).normalize();
                Vec3[] uv = Draw.basis(n);
                BlockDebris.cube(i % 3 == 0 ? earth().surface(i) : earth().under(i),
                        p, uv[0].scale(sz), uv[1].scale(sz), n.scale(sz), light);
            }
            d.end();
        }
        d.begin(Draw.Mode.ADD, true);
        // 들어 올리기 전 — 뽑힐 자리의 테두리 표시
        if (t < impact) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
            double half = 9 * power;
            Vec3[] corners = {target.add(side.scale(-half)).add(dh.scale(-half)),
                    target.add(side.scale(half)).add(dh.scale(-half)),
                    target.add(side.scale(half)).add(dh.scale(half)),
                    target.add(side.scale(-half)).add(dh.scale(half))};
            for (int i = 0; i < 4; i++) {
                // (i + 1) % 4 joins the last corner back to the first.
                d.tube(corners[i].add(0, 0.8, 0), corners[(i + 1) % 4].add(0, 0.8, 0),
                        0.35, 0.35, 5, c, 0.3F + 0.5F * pulse, 0.3F + 0.5F * pulse);
            }
        }
        if (u >= 0) {
            fireball(d, target, u, 24, 30 * power, 0xFFF0D8);
            shockwave(d, target, u, 40, 110 * power, 0xFFFFFF);
            // The second ring starts 8 ticks later and reaches a smaller radius.
            shockwave(d, target, u - 8, 44, 80 * power, c);
        }
        d.end();
    }
}
