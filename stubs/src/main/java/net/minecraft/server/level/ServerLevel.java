// Stand-in for the host's net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

public class ServerLevel {
}
