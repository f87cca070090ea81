// Stand-in for the host's net.minecraft.resources.Identifier.
package net.minecraft.resources;

public class Identifier {
}
