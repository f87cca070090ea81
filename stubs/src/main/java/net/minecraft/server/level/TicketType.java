// Stand-in for the host's net.minecraft.server.level.TicketType.
package net.minecraft.server.level;

/** A kind of chunk ticket, telling why a chunk is held loaded. */
public class TicketType {
    public static final TicketType PORTAL = new TicketType("portal");

    private final String name;

    public TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
