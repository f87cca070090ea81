package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.StarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * GALACTIC_BEAM: a black hole forms high above the target, star streams are
 * sucked into it, the horizon flares, then the singularity fires a beam
 * straight down to the target, followed by a huge detonation.
 */
public class GalacticBeamFx extends StrikeFx {
    private static final int BEAM=0x8FC8FF,HOT=0xD8ECFF,PALE=0xCFE4FF,GOLD=0xFFE8C8;
    private static final int[] BOOM={0xFFFFFF,0x8FC8FF,0xCFE4FF,0x5AA8FF,0xFFE8C0,0xB4D4FF};
    private static final int[] STREAM={0xFFFFFF,0xCFE4FF,0xA8CCFF,0xE6F0FF,0xFFF0D8};
    private static final int STREAMS=260,NEAR=90,CLUMPS=36;
    private final int impact;
    private final Vec3 core,n,dh,side;
    private final double R;
    private final GalaxyDisc g;
    private final Vec3[] sOff=new Vec3[STREAMS];
    private final double[] sPeriod=new double[STREAMS],sDelay=new double[STREAMS];
    private final double[] sTwist=new double[STREAMS],sWidth=new double[STREAMS];

    public GalacticBeamFx(Vec3 target,Vec3 dir,long seed,float power,boolean caster){
        super(WeaponType.GALACTIC_BEAM,target,dir,seed,power,caster);
        impact=type.impactTick;
        dh=dirH();side=Layouts.side(dh);
        core=StarLayouts.gbeamCore(target,power);
        R=120.0*power;
        // Disc plane tilted toward the horizontal direction, away from the vertical beam axis.
        n=dh.scale(-0.5).add(0,-0.87,0).normalize();
        g=new GalaxyDisc(seed+5,core,n,R*1.725,power,true);

        Random r=new Random(seed+41);
        for(int i=0;i<STREAMS;i++){
            // A normalized Gaussian vector gives a uniformly random direction.
            Vec3 dir2=new Vec3(r.nextGaussian(),r.nextGaussian(),r.nextGaussian()).normalize();
            if(i<NEAR){
                sOff[i]=dir2.scale((10+r.nextDouble()*50)*power);
                sPeriod[i]=46+r.nextDouble()*30;
                sWidth[i]=(0.12+r.nextDouble()*0.14)*power;
            } else {
                // far lines converge to the CORE from any direction,
                // but biased to start above the target
                Vec3 d=new Vec3(dir2.x,Math.abs(dir2.y)*0.8-0.05,dir2.z).normalize();
                sOff[i]=target.add(d.scale((170+r.nextDouble()*220)*power));
                sPeriod[i]=40+r.nextDouble()*34;
                sWidth[i]=(0.6+r.nextDouble()*0.9)*power;
            }
            // Delay lies in [0, period), so every stream's first pass starts within one period of
            // t=104.
            sDelay[i]=r.nextDouble()*sPeriod[i];
            sTwist[i]=2.2+r.nextDouble()*2.4;
        }
    }

    // --- phase envelopes ---
    private float cosmos(float t){return smooth(ramp(t,4,36))*(1-smooth(ramp(t,326,406)));}
    private float hole(float t){return smooth(ramp(t,104,138));}
    /**
     * The fade-out is linear and ends at 202, before the flare finishes at 216.
     */
    private float suck(float t){return smooth(ramp(t,104,128))*(1-ramp(t,190,202));}
    private float drain(float t){return 0.72f*smooth(ramp(t,110,192));}
    /**
     * Linear ramp over the same 104 to 192 window as filmCharge, peaking when the beam fires.
     */
    private float charge(float t){return ramp(t,104,192);}
    private float flare(float t){return smooth(ramp(t,180,185))*(1-smooth(ramp(t,196,216)));}
    /**
     * Horizon radius is R*0.07 scaled from 35% to 100% by hole, then up to +30% by charge. At
     * power 1 that is 2.94 before the hole and 10.92 at full charge.
     */
    private double Rs(float t){return R*0.07*(0.35+0.65*hole(t))*(1+0.3*charge(t));}
    /**
     * Quadratic ease, so the beam head leaves the core slowly and accelerates into the target.
     */
    private Vec3 head(float t){float p=ramp(t,192,impact);return Sky.lerp(core,target,p*p);}

    @Override protected void onTick(int t){
        if(t==20)filmSound(AstralSounds.COSMIC_DRONE,0.7f,1f);
        filmCharge(t,104,192);
        if(t==104){FxManager.flash(0.12f,BEAM,core);filmSound(SoundEvents.BEACON_DEACTIVATE,0.5f,1f);}
        // Shake every 5 ticks, growing from 0.5 to 2.5 with charge.
        if(t>104&&t<192&&t%5==0)FxManager.shake(0.5f+2f*charge(t),target);
        if(t==180){FxManager.flash(0.55f,0xFFFFFF,core);filmSound(SoundEvents.BEACON_ACTIVATE,1.4f,1f);}
        if(t==192){FxManager.flash(0.8f,HOT,core);filmSound(SoundEvents.BEACON_POWER_SELECT,0.5f,1f);}   // FIRE
        if(t==impact){FxManager.flash(0.9f,0xFFFFFF,target);FxManager.shake(9f,target);filmShot();}
        if(t>impact&&t<236&&t%3==0)FxManager.shake(3f,target);
        if(t==236){FxManager.flash(1f,0xFFFFFF,target);FxManager.shake(14f,target);filmShot();}     // HYPER-DETONATION
        if(t==242)FxManager.flash(0.6f,BEAM,target);
        if(t==248)FxManager.flash(0.5f,PALE,target);
        // Aftershake decays linearly to zero by tick 296.
        if(t>236&&t<296&&t%4==0)FxManager.shake(4f*(1f-ramp(t,236,296)),target);
    }

    @Override public String caption(float t){
        // Boundaries match the onTick events: hole at 104, flare at 180, fire at 192, detonation
        // at 236.
        if(t<104)return "caption.astralordnance.overhead";
        if(t<180)return "caption.astralordnance.feeding";
        if(t<192)return "caption.astralordnance.charging";
        if(t<236)return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float t){
        // No camera shot before tick 6.
        if(t<6)return null;
        float ci=smooth(ramp(t,10,192));
        Vec3 eye=target.add(dh.scale((-200+40*ci)*power)).add(side.scale((60-20*ci)*power))
            .add(0,18+10*ci,0);
        Vec3 look=core.add(0,-12,0);
        // follow the beam down toward the target
        float c1=smooth(ramp(t,190,impact+6));
        look=Sky.lerp(look,target.add(0,40*power,0),c1);
        // on impact: move in closer and look at the impact point
        float c2=smooth(ramp(t,impact,impact+14));
        eye=Sky.lerp(eye,target.add(dh.scale(-140*power)).add(side.scale(-60*power)).add(0,26,0),c2);
        look=Sky.lerp(look,target.add(0,46*power,0),c2);
        // pull back and rise with the hyper-detonation
        float c3=smooth(ramp(t,234,270));
        eye=Sky.lerp(eye,target.add(dh.scale(-290*power)).add(side.scale(-110*power)).add(0,70,0),c3);
        look=Sky.lerp(look,target.add(0,(60+50*ramp(t,276,filmEnd()))*power,0),c3);
        return CameraShot.look(clearOfGround(eye,8),look,filmBlend(t,6,14,20));
    }

    @Override public void render(Draw d,float t){
        float cos=cosmos(t);
        if(cos>0.01f){
            Toon.sky(d,0,0.96f*cos);
            GalaxyDisc.starrySky(d,seed,t,cos,400);
        }

        float gp=1-smooth(ramp(t,276,356));
        if(gp>0){
            float dr=drain(t);
            double ang=t*0.006+dr*dr*0.5;                  // accelerates with drain^2 (gravity)
            g.draw(d,t,ang,0,smooth(ramp(t,10,70)),gp,dr);
            blackHole(d,t,gp);
        }
        if(suck(t)>0.01f)streams(d,t);
        if(flare(t)>0.01f)flareUp(d,t);
        if(t>=192)beam(d,t);
        if(t>=236)blast(d,t);
    }

    // --- singularity swallowing the local universe ---
    // rotates v around the unit axis k by angle a (Rodrigues)
    private static Vec3 turn(Vec3 v,Vec3 k,double a){
        double c=Math.cos(a),s=Math.sin(a);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v)*(1-c)));
    }

    // a stream's position at fraction s — gravity twist + collapse onto the core
    private Vec3 along(Vec3 start,int i,double s){
        Vec3 rel=start.subtract(core);
        double e=Math.pow(s,1.5);                     // eased progress toward the core
        // The twist angle grows with e², so paths bend hardest near the core, up to sTwist (at
        // most 4.6 rad) at s=1.
        rel=turn(rel,n,sTwist[i]*e*e);                // gravity: whirlpool twist
        // Flattens toward the disc plane. The factor reaches 1 at e≈0.91, after which the point
        // lies fully in the plane.
        rel=rel.subtract(n.scale(rel.dot(n)*Math.min(1,e*1.1)));   // settle into the disc
        // e=s^1.5, so s=0.25 gives e=0.125 and the stream is still 87.5% of its distance out; only
        // s=1 lands exactly on the core.
        return core.add(rel.scale(1-e));              // P(1)=core
    }

    private void streams(Draw d,float t){
        float on=suck(t)*hole(t);if(on<0.01f)return;
        double rs=Rs(t);
        // This local n shadows the disc normal field; along() still reads the field.
        int n=(int)Math.round(STREAMS*Quality.countFactor());
        float t0=t-104;
        d.begin(Draw.Mode.ADD,true);
        for(int k=0;k<n;k++){
            // Spreads the n drawn streams evenly over all STREAMS, e.g. n=130 takes i=0,2,4,…; n=0
            // draws nothing, and a factor above 1 repeats indices.
            int i=(int)((long)k*STREAMS/n);
            // sDelay staggers the streams so they don't all start at the moment suck begins.
            double cycleT=t0-sDelay[i];if(cycleT<0)continue;
            // Cycle fraction in [0,1). For example, period 50 and cycleT 120 give s=0.4.
            double s=(cycleT/sPeriod[i])%1.0;
            // Near streams are offsets from the camera, so they travel with the viewer; far
            // streams are fixed world points around the target.
            Vec3 start=(i<NEAR)?d.cam.add(sOff[i]):sOff[i];
            // Fades each pass in over its first 12% so the restart at s=0 doesn't pop.
            float a=on*(float)Math.min(1,s/0.12);
            int col=STREAM[i%STREAM.length];
            double w=sWidth[i];
            // a trail of connected segments along the gravity-twisted path,
            // stepping back along the path and tapering toward the tail.
            Vec3 prev=along(start,i,s);
            double gap=0.018+0.018*s;                 // bigger = longer trail
            for(int j=1;j<=5;j++){
                // Trail points before the start of the cycle would double back, so the trail ends
                // there.
                double sb=s-gap*j;if(sb<0)break;
                Vec3 p=along(start,i,sb);
                // Alpha tapers linearly over five segments. j=1 runs from a to 0.8a, and j=5 ends
                // at 0.
                float af=a*(1-(j-1)/5f),ab=a*(1-j/5f);
                // fade out segments that start near the event horizon
                double rp=prev.distanceTo(core);
                // Segments starting inside 1.2·rs get zero start alpha, so the trail vanishes into
                // the horizon.
                if(rp<rs*1.2)af=0;
                d.tube(prev,p,w*(1-0.15*(j-1)),w*(1-0.15*j),4,col,0.85f*af,0.85f*ab);
                prev=p;
            }
            // bright white head dot at the current position
            Vec3 head=along(start,i,s);
            if(head.distanceTo(core)>rs*1.3)        // don't draw the dot inside the hole
                GalaxyDisc.star(d,head,w*0.9,0xFFFFFF,a);
        }
        d.end();
    }

    private void blackHole(Draw d,float t,float gp){
        float h=hole(t)*gp;if(h<0.01f)return;
        double rs=Rs(t);float c=charge(t),fl=flare(t);
        Vec3 view=d.cam.subtract(core).normalize();
        d.begin(Draw.Mode.ADD,true);
        d.disc(core,view,rs*1.1,rs*6.0,BEAM,0.30f*h,0.0f);    // wide outer glow
        d.disc(core,view,rs*1.0,rs*2.4,0xFFE8C8,0.45f*h,0.0f); // hot inner glow
        d.end();
        d.begin(Draw.Mode.ALPHA,true);
        // The void becomes 80% transparent at peak flare so the flare can show through.
        d.sphere(core,rs,0x000000,h*(1-0.8f*fl));             // the true void
        d.disc(core,view,rs*0.98,rs*1.25,0x000000,0.85f*h*(1-fl),0);
        d.end();
        d.begin(Draw.Mode.ADD,true);
        Vec3 ring=core.add(view.scale(rs*1.05));
        // soft white bloom, then the bright photon ring
        d.disc(ring,view,rs*1.08,rs*1.20,0xFFFFFF,0.0f,0.95f*h);   // inner white bloom
        d.disc(ring,view,rs*1.20,rs*1.55,0xFFE8C8,0.80f*h,0.0f);   // the bright photon ring
        // stacked accretion shells in the disc plane, gently pulsing
        double[] shi={1.6,2.1,2.7,3.4,4.3,5.4};
        int[] sc={0xFFFFFF,0xFFE8C8,0xFFF6E8,0xCFE4FF,BEAM,0x6A9AE0};
        for(int i=0;i<shi.length-1;i++){
            float pulse=0.85f+0.15f*(float)Math.sin(t*0.3-i);   // subtle sync pulse
            d.disc(core,n,rs*shi[i],rs*shi[i+1],sc[i],(0.7f-i*0.1f)*h*pulse,(0.6f-i*0.1f)*h*pulse);
        }
        // bright clumps orbiting in the accretion disc
        java.util.Random cr=new java.util.Random(seed+17);
        // Re-seeded every frame so each clump keeps its radius, size and phase. Because draws are
        // sequential, a lower quality just drops the last clumps.
        int clumps=(int)Math.round(CLUMPS*Quality.countFactor());
        for(int i=0;i<clumps;i++){
            // Angular speed ∝ (rs/rr)^1.5, so inner clumps orbit faster.
            double rr=rs*(1.7+cr.nextDouble()*3.4),a=cr.nextDouble()*Math.PI*2+t*0.9*Math.pow(rs/rr,1.5);
            Vec3 p=g.at(a,rr,0);
            d.glow(p,rs*(0.25+cr.nextDouble()*0.30),i%3==0?0xFFFFFF:i%3==1?0xFFE8C8:0xCFE4FF,0.5f*h);
        }
        // charge pulse: rings shrinking down into the eye as 'c' builds
        for(int i=0;i<3;i++){
            // The phase wraps every cycle. Each ring shrinks from 8.4·rs to 1.4·rs, then jumps
            // back out, and the speed rises from 0.02 to 0.05 per tick with charge.
            double rr=rs*(1.4+7.0*(1-((t*(0.02+0.03*c)+i/3.0)%1)));
            d.disc(core,n,rr,rr*1.05+0.5*power,i%2==0?BEAM:0xFFFFFF,0.0f,0.4f*c*h);
        }
        d.end();
    }

    private void flareUp(Draw d,float t){
        float f=flare(t);double rs=Rs(t);
        Vec3 view=core.subtract(d.cam).normalize();
        Vec3[] bs=Draw.basis(view);
        float pul=0.9f+0.1f*(float)Math.sin(t*2.1);
        double rise=smooth(ramp(t,180,192));
        d.begin(Draw.Mode.ADD,true);
        d.glow(core,rs*(2+5*rise)*f,0xFFFFFF,f*pul);
        d.glow(core,rs*(5+12*rise)*f,HOT,0.6f*f);
        d.glow(core,rs*(10+18*rise)*f,BEAM,0.30f*f);   // thinner exposure halo
        // a star-burst of white ray spikes, every third one long
        for(int i=0;i<6;i++){
            double a=Math.PI*i/6+0.2;
            Vec3 dv=bs[0].scale(Math.cos(a)).add(bs[1].scale(Math.sin(a)));
            double len=rs*(i%3==0?28:12)*f*(0.8+0.4*rise);
            double w=rs*(i%3==0?0.35:0.2);
            d.tube(core,core.add(dv.scale(len)),w,0.05,4,0xFFFFFF,0.9f*f,0);
            d.tube(core,core.subtract(dv.scale(len)),w,0.05,4,0xFFFFFF,0.9f*f,0);
        }
        d.end();
    }

    // --- THE HYPER-BEAM: straight down from the black hole ---
    private void beam(Draw d,float t){
        // The beam fades out over four ticks as the hyper-detonation takes over.
        float fade=1-ramp(t,236,240);if(fade<=0)return;
        Vec3 h=head(t);
        double br=(7.0*power)*(1+0.08*Math.sin(t*1.3));
        float ot=t-impact;
        d.begin(Draw.Mode.ADD,true);
        d.beam(core,h,br,BEAM,fade);
        d.glow(h,br*3,0xFFFFFF,fade);
        // rings scrolling down the pillar
        double len=core.distanceTo(h);
        for(int i=0;i<6;i++){
            double s=(t*0.07+i/6.0)%1.0;
            // Rings stay hidden until the beam head has travelled past their depth.
            if(s*(core.y-target.y)>len)continue;
            d.disc(core.add(0,-s*(core.y-target.y),0),Draw.UP,br*1.4,br*2.1,
                i%2==0?0xFFFFFF:PALE,0.5f*fade,0);
        }
        // energy veins coiling around the shaft
        for(int w=0;w<2;w++){
            Vec3 prev=null;
            for(int i=0;i<=64;i++){
                double s=i/64.0,y=core.y-s*(core.y-h.y);
                double ang=s*16+t*0.4+w*Math.PI;
                Vec3 p=new Vec3(core.x+Math.cos(ang)*br*1.5,y,core.z+Math.sin(ang)*br*1.5);
                if(prev!=null)d.tube(prev,p,0.5*power,0.5*power,5,PALE,0.6f*fade,0.6f*fade);
                prev=p;
            }
        }
        if(ot>=0){
            // ground impact: glow, shockwaves and spray
            d.glow(target.add(0,2,0),br*4,0xFFFFFF,fade);
            d.glow(target.add(0,2,0),br*8,BEAM,0.6f*fade);
            d.disc(target.add(0,0.5,0),Draw.UP,0,br*3.2,HOT,0.8f*fade,0);
            // Six waves spaced 7 ticks apart repeat every 42 ticks. The +70 keeps the operand
            // non-negative for k≤5, since Java's % keeps the sign.
            for(int k=0;k<6;k++)shockwave(d,target,(ot-k*7+70)%42,42,br*7,BEAM);
            // A fixed seed per frame keeps the spray directions stable; only the lengths pulse.
            java.util.Random br2=new java.util.Random(seed+7);
            for(int i=0;i<18;i++){
                double a=br2.nextDouble()*Math.PI*2,up=0.3+br2.nextDouble()*0.9;
                double l=(16+br2.nextDouble()*30)*power*(0.7+0.3*Math.sin(t*0.6+i));
                Vec3 dv=new Vec3(Math.cos(a),up,Math.sin(a)).normalize();
                d.tube(target.add(0,1,0),target.add(0,1,0).add(dv.scale(l)),1.2*power,0.05,5,
                    i%2==0?0xFFFFFF:BEAM,0.6f*fade,0);
            }
        }
        d.end();
        // billowing smoke/dust rising from the blast
        if(ot>=0)Toon.burst(d,target,ot,60,14*power,12,Toon.DUST,keyLight(),seed+3);
    }

    // --- HYPER-DETONATION: smoke mushroom, rays, fireballs and flung stars ---
    private void blast(Draw d,float t){
        float ot=t-236;
        double br=28.0*power;
        // toon smoke mushroom: blue and dust ramps
        Toon.plume(d,target,ot,200,br*2.2,Toon.BLUE_RAMP,Toon.DUST_RAMP,1.0,keyLight(),seed+11);
        d.begin(Draw.Mode.ADD,true);
        // rays streaking up-and-out, fading as it cools
        java.util.Random jr=new java.util.Random(seed+99);
        float jb=1-ramp(ot,10,70);
        // Fixed seed per frame for the same reason: ray directions must not jitter.
        for(int k=0;k<48;k++){
            double a=jr.nextDouble()*Math.PI*2,up=0.3+jr.nextDouble()*1.1;
            Vec3 dv=new Vec3(Math.cos(a),up,Math.sin(a)).normalize();
            // Each ray grows over 14 to 19 ticks, staggered by k%6.
            double len=(140+jr.nextDouble()*240)*power*smooth(ramp(ot,0,14+k%6));
            d.tube(target.add(0,2,0),target.add(0,2,0).add(dv.scale(len)),2.8*power,0.1,6,
                BOOM[k%BOOM.length],0.7f*jb,0);
        }
        // rising FIREBALLS (white core → BEAM → PALE → blue outer shell), staggered in time
        fireball(d,target.add(0,6,0), ot,30,br*1.8,0xFFFFFF);
        fireball(d,target.add(0,12,0),ot-3,46,br*2.6,BEAM);
        fireball(d,target.add(0,16,0),ot-8,52,br*3.0,PALE);
        fireball(d,target.add(0,22,0),ot-15,60,br*3.2,0x5AA8FF);   // outer shell only
        // concentric blast waves
        for(int i=0;i<6;i++)shockwave(d,target,ot-i*5,60+i*6,br*(6+i*1.5),BOOM[i]);
        // expanding hyper-ring
        float es=ramp(ot,6,80);
        d.disc(target.add(0,br*2.0+60*es,0),Draw.UP,br*(2.0f+5.0f*es),br*(2.3+5.6*es),
            0xFFFFFF,0.6f*(1-es),0);
        // debris shower hurled outward by the detonation — flings the
        // galaxy field's stars
        float deb=1-ramp(ot,20,110);
        if(deb>0){
            // Caps the debris at about 1100 stars, but never below a step of 5. For example, 11000
            // stars gives step 10, and 3000 gives step 5 (600 drawn).
            int step=Math.max(5,g.sa.length/1100);        // lighter than the full field
            for(int i=0;i<g.sa.length;i+=step){
                double a=g.sa[i]*3.1,el=(g.sr[i]-0.4)*2.2;
                Vec3 dv=new Vec3(Math.cos(a)*Math.cos(el),Math.abs(Math.sin(el))+0.1,Math.sin(a)*Math.cos(el)).normalize();
                // Ease-out with exponent 2.5: stars cover most of their distance early, reaching
                // full reach at ot=90.
                double dist=(20+g.sr[i]*280)*power*(1-Math.pow(1-ramp(ot,0,90),2.5));
                GalaxyDisc.star(d,target.add(0,8,0).add(dv.scale(dist)),g.ss[i]*1.5*power,BOOM[i%BOOM.length],deb);
            }
        }
        d.glow(target.add(0,2,0),br*1.3,BEAM,0.5f*(1-ramp(ot,40,200)));
        d.end();
    }

}
