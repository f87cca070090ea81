package com.obbevio.astral.strike;

import com.obbevio.astral.Ground;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Ground marks left by the strikes: burned cracks, razed craters and rubble. */
public final class Wreckage {
	/**
	 * 2 sends the change to clients, 16 skips neighbour shape updates, 32 suppresses drops.
	 */
	private static final int FLAGS = 2 | 16 | 32;

	private Wreckage() {}

	/** Lays {@code n} burn lines running outward from the rim of a disc of radius {@code r}
	 *  around {@code c}. */
	public static void cracks(Strike s, Vec3 c, double r, int n, double len, double width, int depth, int drawTicks, RandomSource rnd) {
		cracks(s, c, r, n, len, width, depth, drawTicks, rnd, null, 0);
	}

	/** As {@link #cracks}, but any line coming within {@code avoidR} (plus the line width) of
	 *  {@code avoid} is skipped. */
	public static void cracks(Strike s, Vec3 c, double r, int n, double len, double width, int depth, int drawTicks, RandomSource rnd,
			Vec3 avoid, double avoidR) {
		for (int i = 0; i < n; ++i) {
			// Each line gets its own slot of 2π/n, shifted by up to 0.6 of a slot, so neighbours
			// stay at least 0.4 of a slot apart; with n = 8 that is 45° slots with up to 27° of
			// shift.
			double a = (i + rnd.nextDouble() * 0.6) / n * Math.PI * 2;
			// Between 0.6 and 1.2 times len.
			double l = len * (0.6 + 0.6 * rnd.nextDouble());
			// Up to ±0.125 rad, applied only to the far end.
			double bend = (rnd.nextDouble() - 0.5) * 0.25;
			// Starts at 92% of r, just inside the rim.
			double ax = c.x + Math.cos(a) * r * 0.92, az = c.z + Math.sin(a) * r * 0.92;
			double bx = c.x + Math.cos(a + bend) * (r * 0.92 + l);
			double bz = c.z + Math.sin(a + bend) * (r * 0.92 + l);
			// Tests the whole segment, not just its ends.
			if (avoid != null && near(avoid, ax, az, bx, bz) < avoidR + width) continue;
			Vec3 from = new Vec3(ax, s.surfaceY(ax, az), az);
			Vec3 to = new Vec3(bx, s.surfaceY(bx, bz), bz);
			s.job(new TerrainJobs.BurnLine(from, to, width, depth, drawTicks));
		}
	}

	/** Planar distance from {@code p} to the segment (ax,az)-(bx,bz). */
	static double near(Vec3 p, double ax, double az, double bx, double bz) {
		double dx = bx - ax, dz = bz - az;
		double len2 = dx * dx + dz * dz;
		// Projection clamped to the segment; a zero-length segment measures from its start. For p
		// = (5, 3) and (0,0)-(10,0), f is 0.5 and the distance is 3.
		double f = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((p.x - ax) * dx + (p.z - az) * dz) / len2));
		double qx = ax + dx * f - p.x, qz = az + dz * f - p.z;
		return Math.sqrt(qx * qx + qz * qz);
	}

	/** A {@link TerrainJobs.Blast.Pass} that matches every column inside the disc of radius
	 *  {@code r} around {@code c}. */
	public static TerrainJobs.Blast.Pass spare(Vec3 c, double r) {
		return (level, pos, x, z, d, budget) -> {
			// Measured from the column centre; the rim counts as inside.
			double dx = (x + 0.5) - c.x, dz = (z + 0.5) - c.z;
			return dx * dx + dz * dz <= r * r;
		};
	}

	/** Shaves every column over a disc down to a bowl whose floor rises with the square of the
	 *  distance from the centre, working through the columns in spread order over about
	 *  {@code spreadTicks} ticks. A column stops at fluids, overworld stone and unbreakable
	 *  blocks. */
	public static final class Raze extends TerrainJobs.Job {
		private final List<int[]> cols = new ArrayList<>(); // x, z, squared distance from the centre

		private final double refY, r;
		private final int perTick;
		private Vec3 avoid; // columns within avoidR of here are left alone
		private double avoidR;
		private int index;
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		public Raze(Vec3 c, double r, int spreadTicks) {
			refY = c.y;
			this.r = r;
			int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z), ir = (int) Math.ceil(r);
			for (int dx = -ir; dx <= ir; ++dx) {
				for (int dz = -ir; dz <= ir; ++dz) {
					int d2 = dx * dx + dz * dz;
					// Distances are taken from the floored centre block, not from c.
					if (d2 <= r * r) cols.add(new int[]{cx + dx, cz + dz, d2});
				}
			}
			TerrainJobs.spreadOrder(cols, r);
			// For 317 columns over 40 ticks this is 8 per tick; the +1 covers the remainder so the
			// disc finishes within spreadTicks.
			perTick = Math.max(1, cols.size() / Math.max(1, spreadTicks) + 1);
		}

		/** Leaves every column within {@code r} of {@code c} untouched. */
		public Raze spare(Vec3 c, double r) {
			avoid = c;
			avoidR = r;
			return this;
		}

		@Override
		public boolean step(ServerLevel level, int[] budget) {
			int done = 0;
			// Stops at the first column that is not ready and resumes there on a later step.
			while (index < cols.size() && done < perTick && budget[0] > 0 && budget[1] > 0 && TerrainJobs.ready(level, cols, index)) {
				int[] col = cols.get(index++);
				++done;
				if (avoid != null) {
					double ax = col[0] + 0.5 - avoid.x, az = col[1] + 0.5 - avoid.z;
					if (ax * ax + az * az <= avoidR * avoidR) continue;
				}
				double f = Math.sqrt(col[2]) / r; // 0 at the centre, 1 at the rim
				// Floor is refY + 2 at the centre and refY + 12 at the rim; halfway out it is refY
				// + 4.
				int keep = (int) Math.floor(refY + 2 + 10 * f * f);
				// The topmost block of the column.
				int top = Ground.near(level, col[0], col[1], refY, Heightmap.Types.WORLD_SURFACE) - 1;
				// At most 14 blocks removed per column
				int removed = 0;
				// Air costs budget[0] but does not count toward the 14.
				for (int y = top; y > keep && removed < 14; --y) {
					--budget[0];
					BlockState state = level.getBlockState(pos.set(col[0], y, col[1]));
					if (state.isAir()) continue;
					// Ends the column, so everything beneath the first stopper stays.
					if (!state.getFluidState().isEmpty() || state.is(BlockTags.BASE_STONE_OVERWORLD) || !TerrainJobs.canBreak(level, pos, state)) break;
					TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
					--budget[1];
					++removed;
				}
			}
			return index >= cols.size();
		}
	}

	/** Rubble palette, picked by three random bits per layer. */
	private static final BlockState[] RUBBLE = {
			Blocks.COBBLESTONE.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
			Blocks.COARSE_DIRT.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
			Blocks.BLACKSTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
			Blocks.DIRT.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState()
	};

	/** Scatters {@code n} small rubble piles over the ring between {@code rIn} and
	 *  {@code rOut} around {@code c}, some of them topped with fire. Piles are only placed on
	 *  dry, solid ground with open air above. */
	public static void rubble(Strike s, Vec3 c, double rIn, double rOut, int n, RandomSource rnd) {
		rubble(s, c, rIn, rOut, n, rnd, null, 0);
	}

	/** As {@link #rubble}, but no pile is placed within {@code avoidR} of {@code avoid}. */
	public static void rubble(Strike s, Vec3 c, double rIn, double rOut, int n, RandomSource rnd, Vec3 avoid, double avoidR) {
		List<int[]> cols = new ArrayList<>();
		for (int i = 0; i < n; ++i) {
			double a = rnd.nextDouble() * Math.PI * 2;
			double d = rIn + Math.sqrt(rnd.nextDouble()) * (rOut - rIn); // sqrt spreads it evenly over the ring
			double x = c.x + Math.cos(a) * d, z = c.z + Math.sin(a) * d;
			if (avoid != null && (x - avoid.x) * (x - avoid.x) + (z - avoid.z) * (z - avoid.z) <= avoidR * avoidR) continue;
			// x, z and random bits for pile height, palette and fire
			cols.add(new int[]{(int) Math.floor(c.x + Math.cos(a) * d), (int) Math.floor(c.z + Math.sin(a) * d), rnd.nextInt(4096)});
		}
		double refY = c.y;
		s.job(new TerrainJobs.Each(cols, (lvl, col) -> {
			int y = Ground.near(lvl, col[0], col[1], refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
			BlockPos at = new BlockPos(col[0], y, col[1]);
			BlockState below = lvl.getBlockState(at.below());
			if (!lvl.getBlockState(at).isAir() || below.isAir() || !below.getFluidState().isEmpty()) return; // only on dry, solid ground
			int bits = col[2];
			// 1 block with chance 3/8, 2 with 1/2, 3 with 1/8.
			int tall = 1 + (bits & 1) + (bits >> 1 & 1 & bits >> 2); // 1 to 3 blocks tall
			BlockPos.MutableBlockPos p = at.mutable();
			// Stacking stops at the first block that is not air.
			for (int k = 0; k < tall && lvl.getBlockState(p).isAir(); ++k) {
				// Layer k uses bits 3 + 3k to 5 + 3k; flag 3 also updates neighbours.
				lvl.setBlock(p, RUBBLE[bits >> 3 + k * 3 & 7], 3);
				p.move(0, 1, 0);
			}
			// Bits 8 to 11 below 672 means 0, 256 or 512, so fire tops 3 piles in 16.
			if ((bits & 0xf00) < 672 && lvl.getBlockState(p).isAir()
					&& TerrainJobs.sidesLoaded(lvl, col[0], col[1])) { // fire only where the neighbouring columns are loaded
				lvl.setBlock(p, BaseFireBlock.getState(lvl, p), 3);
			}
		}));
	}

}
