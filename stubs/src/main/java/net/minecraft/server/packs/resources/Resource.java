// Stand-in for the host's net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

public class Resource {
}
