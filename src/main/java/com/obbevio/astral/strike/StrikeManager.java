/*
 * Runs the server side of every strike: it builds a strike object for a weapon type, records it
 * under its dimension, and sends an effect packet to nearby players. Custom weapons are expanded
 * into planned steps that either start a strike at once or wait in a per-dimension countdown
 * queue. Once per call for a level, tick advances fallout, the countdown queue, each live strike
 * (at a speed read back from its seed) and the queued terrain jobs, in that order. All state lives
 * in static maps keyed by dimension, and clear empties them together with the Fallout and
 * ChunkKeeper state.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralAdvancements;
import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.CustomWeapons;
import com.obbevio.astral.FxPayload;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Tuning;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instances; the private constructor leaves only the static entry points.
 */
public final class StrikeManager {
    private StrikeManager() {
    }

    /**
     * Live strikes per dimension: begin appends to the list and tick runs and sweeps it.
     */
    private static final Map<ResourceKey<Level>, List<Strike>> STRIKES = new HashMap<>();
    /**
     * Terrain jobs per dimension, filled only through addJob and worked in list order, so earlier
     * jobs spend each tick's shared budget first.
     */
    private static final Map<ResourceKey<Level>, List<TerrainJobs.Job>> JOBS = new HashMap<>();

    /**
     * Uses the configured power and speed for this weapon type and allows the cinematic view.
     */
    public static void start(ServerLevel level, ServerPlayer caster, WeaponType type, Vec3 target, Vec3 dir) {
        begin(level, caster, type, target, dir, AstralConfig.INSTANCE.power(type), AstralConfig.INSTANCE.speed(type), true);
    }

    /**
     * Scales the global power by size and clamps it to between 0.2 and the larger of 3.0 and
     * sizeLimit. For example, power() 1.0, size 5 and sizeLimit 2 give an upper bound of max(3, 2)
     * = 3, so power is 3; size 0.1 gives 0.1, which is raised to 0.2. Speed is passed on without a
     * clamp.
     */
    public static void start(ServerLevel level, ServerPlayer caster, WeaponType type, Vec3 target, Vec3 dir, double size, double speed, boolean mayFilm) {
        AstralConfig c = AstralConfig.INSTANCE;
        double power = Math.max(0.2, Math.min(Math.max(3.0, c.sizeLimit()), c.power() * size));
        begin(level, caster, type, target, dir, power, speed, mayFilm);
    }

    /**
     * Folds the speed into the random seed with Tuning.seal. The strike does not receive speed
     * directly: tick reads it back from the seed with Tuning.speed, so the only path the value
     * takes to the strike is through the seed.
     */
    private static void begin(ServerLevel level, ServerPlayer caster, WeaponType type, Vec3 target, Vec3 dir, double power, double speed, boolean mayFilm) {
        long seed = Tuning.seal(level.getRandom().nextLong(), speed);
        UUID id = caster.getUUID();
        // A switch expression over the enum with no default, so each WeaponType constant needs a
        // case here, or compilation fails. PlanetStrikes, StarStrikes, WarStrikes and the other
        // grouped classes are chosen per constant in the same way as Strikes.
        Strike strike = switch (type) {
            case ORBITAL_LANCE -> new Strikes.OrbitalLance(level, target, dir, id, seed, power);
            case RIFT_BARRAGE -> new Strikes.RiftBarrage(level, target, dir, id, seed, power);
            case SINGULARITY -> new Strikes.Singularity(level, target, dir, id, seed, power);
            case STARFALL -> new Strikes.Starfall(level, target, dir, id, seed, power);
            case VOID_RAIL -> new Strikes.VoidRail(level, target, dir, id, seed, power);
            case SUNFIRE -> new Strikes.Sunfire(level, target, dir, id, seed, power);
            case BLACK_MOON -> new Strikes.BlackMoon(level, target, dir, id, seed, power);
            case TITAN_HAMMER -> new Strikes.TitanHammer(level, target, dir, id, seed, power);
            case TITAN_BLADE -> new Strikes.TitanBlade(level, target, dir, id, seed, power);
            case HELLGATE -> new Strikes.Hellgate(level, target, dir, id, seed, power);
            case NOVA_ORB -> new Strikes.NovaOrb(level, target, dir, id, seed, power);
            case TEMPEST -> new Strikes.Tempest(level, target, dir, id, seed, power);
            case GLACIER -> new Strikes.Glacier(level, target, dir, id, seed, power);
            case KINETIC_RODS -> new Strikes.KineticRods(level, target, dir, id, seed, power);
            case SUPERNOVA -> new Strikes.Supernova(level, target, dir, id, seed, power);
            case WHITE_EYES -> new Strikes.WhiteEyes(level, target, dir, id, seed, power);
            case ALL_SEEING_EYE -> new Strikes.AllSeeingEye(level, target, dir, id, seed, power);
            case DREADNOUGHT -> new Strikes.Dreadnought(level, target, dir, id, seed, power);
            case MUSHROOM_CLOUD -> new Strikes.MushroomCloud(level, target, dir, id, seed, power);
            case ANNIHILATION -> new Strikes.Annihilation(level, target, dir, id, seed, power);
            case CARPET_BOMBING -> new Strikes.CarpetBombing(level, target, dir, id, seed, power);
            case DECIMATE -> new Strikes.Decimate(level, target, dir, id, seed, power);
            case BLADE_RAIN -> new Strikes.BladeRain(level, target, dir, id, seed, power);
            case FISSURE -> new Strikes.Fissure(level, target, dir, id, seed, power);
            case TSUNAMI -> new Strikes.Tsunami(level, target, dir, id, seed, power);
            case TORNADO -> new Strikes.Tornado(level, target, dir, id, seed, power);
            case GRAVITY_WELL -> new Strikes.GravityWell(level, target, dir, id, seed, power);
            case BUNKER_BUSTER -> new Strikes.BunkerBuster(level, target, dir, id, seed, power);
            case HALO -> new Strikes.Halo(level, target, dir, id, seed, power);
            case GREY_SWARM -> new Strikes.GreySwarm(level, target, dir, id, seed, power);
            case TITAN_STOMP -> new Strikes.TitanStomp(level, target, dir, id, seed, power);
            case WYRM -> new Strikes.Wyrm(level, target, dir, id, seed, power);
            case LATTICE -> new Strikes.Lattice(level, target, dir, id, seed, power);
            case VOLCANO -> new Strikes.Volcano(level, target, dir, id, seed, power);
            case SLINGSHOT -> new Strikes.Slingshot(level, target, dir, id, seed, power);
            case STONE_IDOL -> new Strikes.StoneIdol(level, target, dir, id, seed, power);
            case GUNSHIP -> new Strikes.Gunship(level, target, dir, id, seed, power);
            case LEVIATHAN -> new Strikes.Leviathan(level, target, dir, id, seed, power);
            case ANVIL_RAIN -> new Strikes.AnvilRain(level, target, dir, id, seed, power);
            case LITTLE_SUN -> new Strikes.LittleSun(level, target, dir, id, seed, power);
            case GHOST_TRAIN -> new Strikes.GhostTrain(level, target, dir, id, seed, power);
            case CHAOS_DIE -> new Strikes.ChaosDie(level, target, dir, id, seed, power);
            case BEHEMOTH -> new Strikes.Behemoth(level, target, dir, id, seed, power);
            case ARAZ -> new Strikes.Araz(level, target, dir, id, seed, power);
            case TRADE_OFFER -> new Strikes.TradeOffer(level, target, dir, id, seed, power);
            case COLOSSAL_CREEPER -> new Strikes.ColossalCreeper(level, target, dir, id, seed, power);
            case GHAST_BARRAGE -> new Strikes.GhastBarrage(level, target, dir, id, seed, power);
            case IRON_COLOSSUS -> new Strikes.IronColossus(level, target, dir, id, seed, power);
            case WITHER -> new Strikes.Wither(level, target, dir, id, seed, power);
            case SONIC_BOOM -> new Strikes.SonicBoom(level, target, dir, id, seed, power);
            case BORROWED_LAND -> new Strikes.BorrowedLand(level, target, dir, id, seed, power);
            case MEGA_TNT -> new Strikes.MegaTnt(level, target, dir, id, seed, power);
            case RING_SAW -> new Strikes.RingSaw(level, target, dir, id, seed, power);
            case ALIGNMENT -> new Strikes.Alignment(level, target, dir, id, seed, power);
            case ORRERY -> new Strikes.Orrery(level, target, dir, id, seed, power);
            case WORLD_BREAKER -> new Strikes.WorldBreaker(level, target, dir, id, seed, power);
            case COMET -> new Strikes.Comet(level, target, dir, id, seed, power);
            case ECLIPSE -> new Strikes.Eclipse(level, target, dir, id, seed, power);
            case MOONFALL -> new Strikes.Moonfall(level, target, dir, id, seed, power);
            case ASTEROID_BELT -> new Strikes.AsteroidBelt(level, target, dir, id, seed, power);
            case ABDUCTION -> new Strikes.Abduction(level, target, dir, id, seed, power);
            case MOTHERSHIP -> new Strikes.Mothership(level, target, dir, id, seed, power);
            case SAUCER_SWARM -> new Strikes.SaucerSwarm(level, target, dir, id, seed, power);
            case TRIPOD -> new Strikes.Tripod(level, target, dir, id, seed, power);
            case CROP_CIRCLE -> new Strikes.CropCircle(level, target, dir, id, seed, power);
            case XENOFORM -> new Strikes.Xenoform(level, target, dir, id, seed, power);
            case VISITOR -> new Strikes.Visitor(level, target, dir, id, seed, power);
            case STAR_COLOSSUS -> new Strikes.StarColossus(level, target, dir, id, seed, power);
            case CINDER -> new Strikes.Cinder(level, target, dir, id, seed, power);
            case QUAD_BRUTE -> new Strikes.QuadBrute(level, target, dir, id, seed, power);
            case PRISM_KNIGHT -> new Strikes.PrismKnight(level, target, dir, id, seed, power);
            case BLUR -> new Strikes.Blur(level, target, dir, id, seed, power);
            case BOULDERBACK -> new Strikes.Boulderback(level, target, dir, id, seed, power);
            case FROST_MOTH -> new Strikes.FrostMoth(level, target, dir, id, seed, power);
            case CHORUS -> new Strikes.Chorus(level, target, dir, id, seed, power);
            case MACHINE_BLOOM -> new Strikes.MachineBloom(level, target, dir, id, seed, power);
            case THORNROOT -> new Strikes.Thornroot(level, target, dir, id, seed, power);
            case METEOR_PUNCH -> new Strikes.MeteorPunch(level, target, dir, id, seed, power);
            case WORLD_PIERCER -> new Strikes.WorldPiercer(level, target, dir, id, seed, power);
            case CLASH -> new Strikes.Clash(level, target, dir, id, seed, power);
            case TIME_BOMB -> new Strikes.TimeBomb(level, target, dir, id, seed, power);
            case JAEGER -> new Strikes.Jaeger(level, target, dir, id, seed, power);
            case SEISMIC_CHARGE -> new Strikes.SeismicCharge(level, target, dir, id, seed, power);
            case BLUE_SCREEN -> new Strikes.BlueScreen(level, target, dir, id, seed, power);
            case FISSION -> new Strikes.Fission(level, target, dir, id, seed, power);
            case CELESTIAL -> new Strikes.Celestial(level, target, dir, id, seed, power);
            case RED_SKY -> new Strikes.RedSky(level, target, dir, id, seed, power);
            case FINAL_CUT -> new Strikes.FinalCut(level, target, dir, id, seed, power);
            case HEAVENS_DRUM -> new Strikes.HeavensDrum(level, target, dir, id, seed, power);
            case BLUE_GIANT -> new Strikes.BlueGiant(level, target, dir, id, seed, power);
            case ABYSS -> new Strikes.Abyss(level, target, dir, id, seed, power);
            case EMBER_THRONE -> new Strikes.EmberThrone(level, target, dir, id, seed, power);
            case VOID_HERALD -> new Strikes.VoidHerald(level, target, dir, id, seed, power);
            case FUSE_RINGS -> new Strikes.FuseRings(level, target, dir, id, seed, power);
            case ARROW_STORM -> new Strikes.ArrowStorm(level, target, dir, id, seed, power);
            case UPROOT -> new Strikes.Uproot(level, target, dir, id, seed, power);
            case WOLF_PACK -> new Strikes.WolfPack(level, target, dir, id, seed, power);
            case MARSFALL -> new PlanetStrikes.Marsfall(level, target, dir, id, seed, power);
            case JUPITERFALL -> new PlanetStrikes.Jupiterfall(level, target, dir, id, seed, power);
            case SATURNFALL -> new PlanetStrikes.Saturnfall(level, target, dir, id, seed, power);
            case SKYRAIL -> new StarStrikes.Skyrail(level, target, dir, id, seed, power);
            case GALAXY -> new StarStrikes.Galaxy(level, target, dir, id, seed, power);
            // WarTitan is the only constructor here that receives the type, because WAR_TITAN,
            // TITAN_LEGION, STORM_TITAN, SIEGE_TITAN and TITAN_DROP all build this one class.
            case WAR_TITAN -> new WarStrikes.WarTitan(level, type, target, dir, id, seed, power);
            case SUNKILLER -> new WarStrikes.Sunkiller(level, target, dir, id, seed, power);
            case TITAN_LEGION -> new WarStrikes.WarTitan(level, type, target, dir, id, seed, power);
            case STORM_TITAN -> new WarStrikes.WarTitan(level, type, target, dir, id, seed, power);
            case SIEGE_TITAN -> new WarStrikes.WarTitan(level, type, target, dir, id, seed, power);
            case GALACTIC_BEAM -> new StarStrikes.GalacticBeam(level, target, dir, id, seed, power);
            case SEVEN_STARS -> new StarStrikes.SevenStars(level, target, dir, id, seed, power);
            case GALAXY_COLLISION -> new CosmicStrikes.GalaxyCollision(level, target, dir, id, seed, power);
            case BLACK_HOLE_JET -> new CosmicStrikes.BlackHoleJet(level, target, dir, id, seed, power);
            case PLANET_EATER -> new DevourStrikes.PlanetEater(level, target, dir, id, seed, power);
            case GRAVITY_SHREDDER -> new DevourStrikes.GravityShredder(level, target, dir, id, seed, power);
            case DARK_MATTER -> new MatterStrikes.DarkMatter(level, target, dir, id, seed, power);
            case MULTIVERSE_JUDGMENT -> new MultiverseStrikes.Judgment(level, target, dir, id, seed, power);
            case TITAN_DROP -> new WarStrikes.WarTitan(level, type, target, dir, id, seed, power);
            case OTHERWORLD_SALVO -> new OtherworldStrikes.Salvo(level, target, dir, id, seed, power);
            case WORLD_SERPENT -> new SerpentStrikes.Main(level, target, dir, id, seed, power);
            case PHOENIX -> new PhoenixStrikes.Main(level, target, dir, id, seed, power);
            case PANDORA_BOX -> new PandoraStrikes.Main(level, target, dir, id, seed, power);
            case WORLD_TREE -> new WorldTreeStrikes.Main(level, target, dir, id, seed, power);
            case SKY_FATHER -> new SkyFatherStrikes.Main(level, target, dir, id, seed, power);
            case GAMMA_BURST -> new GammaStrikes.Main(level, target, dir, id, seed, power);
            case MIRROR_WORLD -> new MirrorStrikes.Main(level, target, dir, id, seed, power);
            case TIME_RIFT -> new TimeRiftStrikes.Main(level, target, dir, id, seed, power);
            case KRAKEN -> new KrakenStrikes.Main(level, target, dir, id, seed, power);
            case SKY_WOLF -> new SkyWolfStrikes.Main(level, target, dir, id, seed, power);
            case VALKYRIES -> new ValkyrieStrikes.Main(level, target, dir, id, seed, power);
            case SUN_SHARD -> new SunShardStrikes.Main(level, target, dir, id, seed, power);
            case ICE_AGE -> new IceAgeStrikes.Main(level, target, dir, id, seed, power);
            case VOLCANO_RING -> new VolcanoRingStrikes.Main(level, target, dir, id, seed, power);
            case IRON_TYRANT -> new IronTyrantStrikes.Main(level, target, dir, id, seed, power);
            case PATRIOT -> new PatriotStrikes.Main(level, target, dir, id, seed, power);
            case JESTER -> new JesterStrikes.Main(level, target, dir, id, seed, power);
            case MAGNETAR -> new MagnetarStrikes.Main(level, target, dir, id, seed, power);
            case VOID_CONQUEROR -> new VoidConquerorStrikes.Main(level, target, dir, id, seed, power);
        };
        // The strike is added before any packet goes out. If tick is iterating this same list, the
        // strike is picked up later in that same pass, because that loop re-reads the list size.
        STRIKES.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(strike);
        AstralAdvancements.used(caster, type);
        // The caster always gets the packet. Any other player gets it only within effectRange of
        // the target, compared as squared distance; for example, a range of 256 is checked against
        // 65536.
        for (ServerPlayer player : level.players()) {
            double reach = AstralConfig.INSTANCE.effectRange;
            double filmReach = AstralConfig.INSTANCE.cinematicRange;
            if (player != caster && player.position().distanceToSqr(target) > reach * reach) {
                continue;
            }
            // Cinematic mode is measured from the caster, not from the target: the caster or any
            // player within cinematicRange of the caster, and only when mayFilm is true.
            boolean film = mayFilm
                && (player == caster || player.distanceToSqr(caster) <= filmReach * filmReach);
            // The packet carries the same seed and power the server strike was built with, plus
            // the per-player film flag.
            ServerPlayNetworking.send(player, new FxPayload(
                type, target, dir, seed, (float) power, film
            ));
        }
    }

    /**
     * One custom weapon step waiting to fire. It keeps the caster's UUID rather than the player,
     * so fire can find the player again and skip the step if that player is gone.
     */
    private static final class Pending {
        final java.util.UUID caster;
        final CustomWeapons.Step step;
        final Vec3 point;
        final Vec3 eye;
        final Vec3 flat;
        final boolean film;
        /**
         * The only mutable field: it starts at the step's delay and tickPending lowers it by one
         * per call.
         */
        int wait;

        Pending(java.util.UUID caster, CustomWeapons.Step step, Vec3 point, Vec3 eye, Vec3 flat, boolean film) {
            this.caster = caster;
            this.step = step;
            this.point = point;
            this.eye = eye;
            this.flat = flat;
            this.film = film;
            this.wait = step.delay;
        }
    }

    /**
     * Custom weapon steps still counting down, per dimension, worked by tickPending.
     */
    private static final Map<ResourceKey<Level>, List<Pending>> PENDING = new HashMap<>();

    /**
     * Asks CustomWeapons for the plan using the horizontal facing (flat.x, flat.z). Each planned
     * step is moved from the hit point by dx and dz only, keeping the hit height. A step with a
     * delay of zero or less fires during this call; the rest are queued.
     */
    public static void startCustom(ServerLevel level, ServerPlayer caster, CustomWeapons.Def def, Vec3 hit, Vec3 eye, Vec3 flat) {
        for (CustomWeapons.Planned p : CustomWeapons.schedule(def, flat.x, flat.z)) {
            Pending job = new Pending(caster.getUUID(), p.step, hit.add(p.dx, 0.0, p.dz), eye, flat, p.film);
            if (job.wait <= 0) {
                fire(level, job);
            } else {
                PENDING.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(job);
            }
        }
    }

    /**
     * Starts one step's strike. If the caster is no longer on the player list, the step is dropped
     * without a log entry, and it has already left the queue.
     */
    private static void fire(ServerLevel level, Pending job) {
        ServerPlayer caster = level.getServer().getPlayerList().getPlayer(job.caster);
        if (caster == null) {
            return;
        }
        CustomWeapons.Step s = job.step;
        Vec3 target;
        Vec3 dir;
        if (s.weapon.range <= 0) {
            // launched from behind and above the caster, aimed at its point
            Vec3 right = new Vec3(-job.flat.z, 0.0, job.flat.x);
            // right is flat turned a quarter turn in the horizontal plane. With flat (1,0,0),
            // right is (0,0,1), and s.right 2 with s.forward 0 gives eye + (-8, 10, 2).
            target = job.eye.add(job.flat.scale(-8.0))
                .add(0.0, 10.0, 0.0)
                .add(right.scale(s.right))
                .add(job.flat.scale(s.forward));
            Vec3 to = job.point.subtract(target);
            // If the aim point is within 0.01 blocks of the launch point (squared length below
            // 1.0e-4), the facing is used instead of normalizing a near-zero vector.
            dir = to.lengthSqr() < 1.0e-4 ? job.flat : to.normalize();
        } else {
            // ground burst: snap offset hits down to the surface
            target = job.point;
            // A step with no offset keeps the exact hit point; only offset steps are moved onto
            // the surface found by Ground.near.
            if (s.right != 0.0 || s.forward != 0.0) {
                int y = Ground.near(level, target.x, target.z, target.y, Heightmap.Types.MOTION_BLOCKING);
                // A surface height at or below min Y + 1, such as an empty column, is rejected and
                // the step keeps the hit height.
                if (y > level.getMinY() + 1) {
                    target = new Vec3(target.x, y, target.z);
                }
            }
            // Ground bursts always point along the caster's horizontal facing.
            dir = job.flat;
        }
        // A failure is logged and not rethrown, so the other steps in startCustom or tickPending
        // still run.
        try {
            start(level, caster, s.weapon, target, dir, s.size, s.speed, job.film);
        } catch (RuntimeException e) {
            AstralOrdnance.LOGGER.error("Custom weapon step {} failed to start", s.weapon.id, e);
        }
    }

    /**
     * Uses a pre-decrement, so a wait of 3 becomes 2, then 1, then 0 and fires on the third call.
     * Due steps are removed while iterating and fired only after the loop, so the iterator is
     * finished before any strike starts.
     */
    private static void tickPending(ServerLevel level) {
        List<Pending> list = PENDING.get(level.dimension());
        if (list == null || list.isEmpty()) {
            return;
        }
        // Created only when something is due, so a tick with nothing to fire allocates nothing.
        List<Pending> due = null;
        Iterator<Pending> it = list.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (--p.wait > 0) {
                continue;
            }
            it.remove();
            if (due == null) {
                due = new ArrayList<>();
            }
            due.add(p);
        }
        if (due != null) {
            for (Pending p : due) {
                fire(level, p);
            }
        }
    }

    /**
     * When terrainDamage is off the job is discarded and the caller gets no sign of it, so the job
     * never runs and ChunkKeeper never sees it.
     */
    static void addJob(ServerLevel level, TerrainJobs.Job job) {
        if (!AstralConfig.INSTANCE.terrainDamage) {
            return;
        }
        JOBS.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(job);
    }

    /**
     * Steps fired by tickPending add their strikes before the strike list is read, so they get
     * their first run in this same call.
     */
    public static void tick(ServerLevel level) {
        Fallout.tick(level);
        tickPending(level);
        List<Strike> strikes = STRIKES.get(level.dimension());
        if (strikes != null && !strikes.isEmpty()) {
            // An index loop with size() read each pass, so strikes appended while this loop runs,
            // for example by a strike starting another, are also processed this call.
            for (int i = 0; i < strikes.size(); i++) {
                Strike s = strikes.get(i);
                // Published so code running inside tick can reach the active strike; it is reset
                // to null once the loop ends.
                Strike.current = s;
                // seeded speed: accumulate it and run one strike tick per whole unit
                s.carry += Tuning.speed(s.seed);
                // With speed 0.5, carry goes 0.5 with no tick, then 1.0 with one tick. With speed
                // 2.5 there are two ticks and 0.5 is carried over. The loop stops as soon as the
                // strike reports done.
                while (s.carry >= 1.0 && !s.done()) {
                    s.carry -= 1.0;
                    try {
                        s.tick();
                    } catch (RuntimeException e) {
                        AstralOrdnance.LOGGER.error("Strike {} failed, cancelling it", s.type.id, e);
                        // MAX_VALUE - 1 lets the s.age++ below reach exactly Integer.MAX_VALUE
                        // instead of wrapping to a negative number.
                        s.age = Integer.MAX_VALUE - 1; // sweep it out below
                    }
                    s.age++;
                }
                // lived counts calls of tick, not strike ticks, so the caster is refreshed at
                // lived 0, 20, 40 and so on, whatever the strike's speed.
                if (s.lived++ % 20 == 0) {
                    shield(level, s);
                }
            }
            Strike.current = null;
            // Removal waits until after the loop so the indexes stay valid while strikes are
            // running.
            strikes.removeIf(Strike::done);
        }
        List<TerrainJobs.Job> jobs = JOBS.get(level.dimension());
        if (jobs != null && !jobs.isEmpty()) {
            // Shared budgets and a time limit for this tick's terrain jobs
            int[] budget = { 400_000, Math.max(500, AstralConfig.INSTANCE.blocksPerTick) };
            // Clamped to between 1 and 40 ms; a setting of 0 becomes 1 and 100 becomes 40.
            int ms = Math.max(1, Math.min(40, AstralConfig.INSTANCE.terrainMillisPerTick));
            TerrainJobs.spending = budget;
            TerrainJobs.deadline = System.nanoTime() + ms * 1_000_000L;
            // Clamped to between 4 and 256 sections per tick.
            TerrainJobs.sectionsLeft = Math.max(4, Math.min(256, AstralConfig.INSTANCE.sectionsPerTick));
            try {
                Iterator<TerrainJobs.Job> it = jobs.iterator();
                // A job that returns false stays in the list and continues next tick. Once the
                // budget runs out, later jobs wait for the next tick.
                while (it.hasNext() && budget[0] > 0 && budget[1] > 0) {
                    TerrainJobs.Job job = it.next();
                    // chunks touched while this job runs are attributed to it
                    ChunkKeeper.owner = job;
                    boolean finished;
                    try {
                        finished = job.step(level, budget);
                    } catch (RuntimeException e) {
                        AstralOrdnance.LOGGER.error("Terrain job {} failed, dropping it", job.getClass().getName(), e);
                        // A failed job counts as finished, so it is removed and its chunks
                        // released like a job that completed.
                        finished = true;
                    }
                    if (finished) {
                        it.remove();
                        // Frees the chunks that ChunkKeeper recorded under this job.
                        ChunkKeeper.release(level, job);
                    }
                }
            } finally {
                ChunkKeeper.owner = null;
                TerrainJobs.spending = null;
                TerrainJobs.deadline = Long.MAX_VALUE;
                TerrainJobs.sectionsLeft = Integer.MAX_VALUE;
            }
        }
        // Runs on every call, including when this dimension has no job list, and is told whether
        // any terrain work is still queued.
        ChunkKeeper.tick(level, jobs != null && !jobs.isEmpty());
    }

    /**
     * Protects the caster only when casterImmune is set, the caster is in this level and within
     * 640 blocks of the target. Resistance with amplifier 4 is Resistance V, which in vanilla
     * cancels most damage. Both effects are ambient, with no particles and no icon. Their 60 and
     * 200 tick lengths outlast the 20-call refresh interval, so they do not lapse while the strike
     * runs.
     */
    private static void shield(ServerLevel level, Strike s) {
        if (!AstralConfig.INSTANCE.casterImmune) {
            return;
        }
        var c = s.caster();
        if (c == null || c.level() != level || c.position().distanceToSqr(s.target) > 640.0 * 640.0) {
            return;
        }
        c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 4, true, false, false));
        c.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, true, false, false));
    }

    /**
     * Empties every map without per-job ChunkKeeper.release calls; ChunkKeeper.clear is called
     * instead.
     */
    public static void clear() {
        STRIKES.clear();
        JOBS.clear();
        PENDING.clear();
        Fallout.clear();
        ChunkKeeper.clear();
    }
}
