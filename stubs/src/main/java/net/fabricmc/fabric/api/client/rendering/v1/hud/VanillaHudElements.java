// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
