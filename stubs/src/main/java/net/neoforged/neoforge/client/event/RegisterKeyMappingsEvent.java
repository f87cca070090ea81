// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
