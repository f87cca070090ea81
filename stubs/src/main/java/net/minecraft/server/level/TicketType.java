// Stand-in for the host's net.minecraft.server.level.TicketType.
package net.minecraft.server.level;

public class TicketType {
}
