// Stand-in for the host's net.minecraft.util.Mth.
package net.minecraft.util;

public class Mth {
}
