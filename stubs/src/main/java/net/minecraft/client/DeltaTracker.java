// Stand-in for the host's net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public class DeltaTracker {
}
