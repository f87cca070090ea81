// Stand-in for the host's net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

/** A kind of fluid (water, flowing water, lava, ...); EMPTY is the absence of fluid. */
public class Fluid {
    private final String id;
    private final FluidState state;

    Fluid(String id) {
        this.id = id;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return state;
    }

    @Override
    public String toString() {
        return id;
    }
}
