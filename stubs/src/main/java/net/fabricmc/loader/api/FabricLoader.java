// Stand-in for the host's net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/**
 * The loader. {@link #launch} starts the mods: it reads every fabric.mod.json on the classpath and
 * runs the "main" entry points of all of them, then, on a client, the "client" ones.
 */
public final class FabricLoader {
    /** System property naming the config folder; ./run/config without it. */
    public static final String CONFIG_DIR_PROPERTY = "fabric.configDir";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<String> modIds = new ArrayList<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The config folder, made if missing. */
    public Path getConfigDir() {
        Path dir = Paths.get(System.getProperty(CONFIG_DIR_PROPERTY, "run/config")).toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Starts every mod on the classpath; a client also runs the "client" entry points. */
    public void launch(boolean client) {
        List<JsonObject> mods = new ArrayList<>();
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader r = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonObject mod : mods) {
            modIds.add(mod.get("id").getAsString());
        }
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "main")) ((ModInitializer) entry).onInitialize();
        }
        if (!client) return;
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
        }
    }

    /** The ids of the mods started by {@link #launch}. */
    public List<String> getModIds() {
        return modIds;
    }

    /** New instances of the classes a mod lists under one entry point name. */
    private static List<Object> entrypoints(JsonObject mod, String name) {
        List<Object> out = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(name)) return out;
        for (JsonElement e : all.getAsJsonArray(name)) {
            // An entry is a class name, or an object holding it under "value".
            String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            try {
                out.add(Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create entry point " + cls + " of " + mod.get("id"), ex);
            }
        }
        return out;
    }
}
