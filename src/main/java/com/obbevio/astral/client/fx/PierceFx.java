/*
 * Plays a scripted strike in which a figure hovers above the target, dives into the ground,
 * travels underground, bursts out at a second point along the shot direction and then flies off.
 * All timing depends on three ticks set in the constructor: dive, impact and exit. at() maps any
 * time to the figure's position, and camera, render and onTick key their phases off the same
 * ticks. onTick fires the one-off flashes and shakes, caption names the current phase, camera aims
 * a fixed viewpoint, and render draws the model, rubble, rings and blasts for a given time.
 */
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

public class PierceFx extends StrikeFx {

  /**
   * Earth palette passed to both rubble piles in render.
   */
  private static final int[] EARTH = { 0x8A5A3C, 0x7D7D7D, 0x4A4A4A, 0x2A2A30 };

  /**
   * Phase ticks: the dive starts 15 ticks before impact and the exit comes 56 ticks after it, so
   * with impact at 100 the dive begins at 85 and he surfaces at 156.
   */
  private final int impact, dive, exit;
  /**
   * dh is the horizontal shot direction and side lies across it; hover is 90 above the target and
   * out is the exit point.
   */
  private final Vec3 dh, side, light, hover, out;
  private final double k, ks; // vertical body offset; model scale
  private final BoxModel model = BoxModels.get("conqueror");

  public PierceFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
    super(WeaponType.WORLD_PIERCER, target, dir, seed, power, caster);
    impact = type.impactTick;
    dive = impact - 15;
    exit = impact + 56;
    dh = dirH();
    side = Layouts.side(dh);
    light = keyLight();
    k = 11.0 * power;
    ks = Champ.scale(model, 22F * power);
    hover = target.add(0, 90, 0);
    // Only the horizontal part of the computed exit is kept, and its height is set to the
    // target's, so both sites sit on one level.
    Vec3 xz = Layouts.pierceExit(target, dh, power);
    out = new Vec3(xz.x, target.y, xz.z);
  }

  private Vec3 at(float time) {
    if (time < dive)
      return hover.add(0, Math.sin(time * 0.12) * 0.8 + (1.0F - smooth(ramp(time, 0, 30))) * 160, 0);
    if (time < exit - 8)
      return hover.add(0, -350 * Math.pow(ramp(time, dive, impact + 22), 1.5), 0);
    if (time < 180) {
      // At f = 0 he is 80 below the exit and at f = 1 he is 46 above it, the height the climb-away
      // branch starts from, so the path has no jump at tick 180.
      float f = ramp(time, exit - 8, exit + 18);
      return out.add(0, -80 + 126 * (1 - (1 - f) * (1 - f)) + Math.sin(time * 0.12) * 0.8 * f, 0);
    }
    // after tick 180 it accelerates up and away along the shot direction.
    float up = time - 180;
    // Four ticks after 180, up = 4 gives 9.6 along dh and 46 + 22.4 = 68.4 above the exit.
    return out.add(dh.scale(up * up * 0.6)).add(0, 46 + up * up * 1.4, 0);
  }

  // standing pose while hovering before the dive and after surfacing; flight pose otherwise.
  private boolean upright(float time) {
    // The upright window ends 6 ticks before the dive, so he takes the flight pose before he
    // starts falling, and it resumes 10 ticks after surfacing.
    return time < dive - 6 || time >= exit + 10 && time < 180;
  }

  @Override
  protected void onTick(int age) {
    if (age == impact) {
      FxManager.flash(0.8F, 0xFFFFFF, target);
      FxManager.shake(11F, target);
    }
    // the cutter is inside the ground now.
    if (age > impact && age < exit && age % 5 == 0)
      FxManager.shake(2.5F, target);
    if (age == exit) {
      FxManager.flash(0.6F, 0xFFE2B0, out);
      FxManager.shake(9F, out);
    }
    // A last small shake as he starts to climb away, at the same tick at() switches branches.
    if (age == 180)
      FxManager.shake(3, out);
  }

  @Override
  public String caption(float time) {
    // Caption boundaries use the same phase ticks as at(), so the text changes as he starts
    // falling, hits the ground and surfaces.
    if (time < dive)
      return "caption.astralordnance.watching";
    if (time < impact)
      return "caption.astralordnance.inbound";
    if (time < exit)
      return "caption.astralordnance.cutting";
    return "caption.astralordnance.gone";
  }

  @Override
  public CameraShot camera(float time) {
    if (time < 10)
      return null;
    // fixed vantage behind and beside the entry point.
    Vec3 pos = clearOfGround(target.add(dh.scale(-74)).add(side.scale(46)).add(0, 28, 0), 8);
    Vec3 him = at(time);
    // under is a rise around impact times a fall before exit, so it weights the look toward the
    // entry only while he is below ground.
    float under = smooth(ramp(time, impact - 2, impact + 8)) * (1.0F - smooth(ramp(time, exit - 22, exit - 6)));
    // follow him within a band above the target, hold on the entry while he is
    // underground, then pan over to the exit.
    Vec3 seen = new Vec3(him.x, Math.max(target.y + 4, Math.min(him.y, target.y + 70)), him.z);
    Vec3 look = Sky.lerp(seen, target.add(0, 4, 0), under);
    // For these 16 ticks the look is replaced by a pan from the entry to 6 above the exit,
    // overriding the blend above.
    if (time >= exit - 22 && time < exit - 6)
      look = Sky.lerp(target.add(0, 4, 0), out.add(0, 6, 0), smooth(ramp(time, exit - 22, exit - 6)));
    return CameraShot.look(pos, look, filmBlend(time, 10, 14, 15));
  }

  @Override
  public void render(Draw d, float time) {
    int c = type.color;
    Vec3 him = at(time);
    boolean upright = upright(time);
    // Together with upright, these split time before 180 into consecutive windows: upright before
    // dive-6, diving until exit-8, rising until exit+10, then upright again.
    boolean diving = time >= dive - 6 && time < exit - 8;
    boolean rising = time >= exit - 8 && time < exit + 10;
    // The model is drawn only before tick 220, while the effects below keep drawing after it.
    if (time < 220) {
      // Standing pose: the body is lowered by k (11 at power 1), faces back against dh, and the
      // callback gives a vector per named bone and null for any other.
      if (upright)
        model.render(d, new BoxModel.Placement(him.add(0, -k, 0), dh.scale(-1), Draw.UP, ks), light,
            bone -> switch (bone) {
              case "arm_r" -> new Vec3(34, 0, 30);
              case "arm_l" -> new Vec3(34, 0, -30);
              case "fore_r" -> new Vec3(62, 0, 42);
              case "fore_l" -> new Vec3(62, 0, -42);
              case "head" -> new Vec3(time < dive ? -34 : -6, 0, 0);
              case "leg_r" -> new Vec3(4, 0, 0);
              case "leg_l" -> new Vec3(-6, 0, 0);
              case "shin_l" -> new Vec3(-14, 0, 0);
              case "cape" -> new Vec3(-(8 + 7 * Math.sin(time * 0.2)), 0, 0);
              default -> null;
            });
      else {
        // head down while diving, nose along the flight path on the final climb, up otherwise.
        Vec3 heading = diving ? Sky.DOWN
            : time >= 180 ? at(time + 1).subtract(him).normalize() : Draw.UP;
        model.render(d,
            Champ.flying(him, heading, ks, model.anchorAt("crown").y), light,
            bone -> switch (bone) {
              case "arm_r", "arm_l" -> new Vec3(178, 0, 0);
              case "head" -> new Vec3(50, 0, 0);
              case "cape" -> new Vec3(-4 + 3 * Math.sin(time * 2), 0, 0);
              default -> null;
            });
      }
    }
    // broken ground at both the entry and the exit.
    d.begin(Draw.Mode.SOLID, true);
    // Rubble time is counted from impact for the entry and from exit for the exit, with distinct
    // seeds.
    Sky.rubble(d, target, time - impact, 60, 50, 90F * power, 1.3 * power, EARTH, light, seed);
    Sky.rubble(d, out, time - exit, 70, 70, 120F * power, 1.4 * power, EARTH, light, seed + 1);
    d.end();
    d.begin(Draw.Mode.ADD, true);
    // The pulse spans 0 to 1, so the entry marker's alpha runs from 0.3 to 0.7 before impact.
    if (time < impact) {
      float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
      d.disc(target.add(0, 0.5, 0), Draw.UP, 5F * power, 6F * power, c, 0, 0.3F + 0.4F * pulse);
      d.disc(out.add(0, 0.5, 0), Draw.UP, 5F * power, 6F * power, 0xFFE2B0, 0, 0.2F + 0.3F * pulse);
      d.tube(hover, target, 0.25, 0.25, 5, c, 0.2F + 0.2F * pulse, 0.2F + 0.2F * pulse);
    }
    // sonic ring ahead of him on the dive.
    if (diving && him.y > target.y - 30)
      Champ.sonic(d, him.add(0, -1.2 * k, 0), Sky.DOWN, 1.1 * k, ramp(time, dive, dive + 6));
    // sonic ring as he bursts out of the exit.
    if (rising || time >= exit + 10 && time < exit + 24)
      Champ.sonic(d, him.add(0, 1.2 * k, 0), Draw.UP, 1.1 * k, 1.0F - ramp(time, exit + 6, exit + 24));
    // entry blast.
    float t = time - impact;
    // Both shockwaves use t, but the second is passed t - 8, so it lags 8 ticks.
    if (t >= 0) {
      fireball(d, target, t, 30, 40F * power, 0xFFE2B0);
      fireball(d, target, t, 18, 22F * power, 0xFFFFFF);
      shockwave(d, target, t, 40, 150F * power, 0xFFFFFF);
      shockwave(d, target, t - 8, 44, 110F * power, c);
      // a glowing shaft down through the ground and a dust column above it.
      float shaft = 1.0F - ramp(t, 30, 110);
      // The shaft spans 200 below to 30 above the target; the dust column grows 0.4 per tick, so
      // it is 60 tall at t = 50, and both scale by shaft.
      d.tube(target.add(0, -200, 0), target.add(0, 30, 0), 5F * power, 7F * power, 16, 0xDCE8FF, 0.3F * shaft, 0);
      d.tube(target, target.add(0, 40 + t * 0.4, 0), 6F * power, 10F * power, 16, 0x8E8478, 0.35F * shaft, 0);
    }
    float u = time - exit;
    if (u >= 0) {
      fireball(d, out, u, 30, 40F * power, 0xFFB03C);
      shockwave(d, out, u, 40, 140F * power, 0xFFFFFF);
      shockwave(d, out, u - 8, 44, 100F * power, 0xFFE2B0);
      // dust column above the exit.
      float shaft = 1.0F - ramp(u, 30, 110);
      d.tube(out, out.add(0, 44 + u * 0.4, 0), 6F * power, 11F * power, 16, 0x8E8478, 0.35F * shaft, 0);
    }
    // sonic ring and an expanding halo as he climbs away.
    float gone = time - 180;
    // For 30 ticks the ring points along the step to the next tick's position, and the halo 46
    // above the exit widens while its alpha falls from 0.6 to 0.
    if (gone >= 0 && gone < 30) {
      Champ.sonic(d, him, at(time + 1).subtract(him), 1.1 * k, 1.0F - gone / 30.0F);
      d.disc(out.add(0, 46, 0), Draw.UP, 6 + gone * 1.6, 8 + gone * 1.8, 0xFFFFFF, 0, 0.6F * (1 - gone / 30.0F));
    }
    d.end();
  }
}
