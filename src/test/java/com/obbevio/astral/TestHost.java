package com.obbevio.astral;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/** The host's part for tests: the mod is started once per run, then each test opens a fresh world. */
public final class TestHost {
    /** The config folder of this run; AstralConfig and CustomWeapons keep their files here. */
    public static final Path CONFIG;

    static {
        try {
            CONFIG = Files.createTempDirectory("astral-config");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, CONFIG.toString());
        FabricLoader.getInstance().launch(true);
    }

    private TestHost() {
    }

    private static MinecraftServer server;

    /**
     * A new flat world with the local player at (0.5, 65, 0.5). The previous world is left as the
     * host leaves one: the client disconnects and its server stops.
     */
    public static MinecraftServer world() {
        Minecraft mc = Minecraft.getInstance();
        if (server != null) {
            mc.disconnect();
            server.stop();
        }
        server = mc.openSingleplayer(1L, 0.5, 65.0, 0.5);
        return server;
    }
}
