// Stand-in for the host's net.minecraft.resources.ResourceKey.
package net.minecraft.resources;

public class ResourceKey {
}
