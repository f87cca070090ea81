// Stand-in for the host's net.minecraft.locale.Language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** English text of every started mod: assets/MODID/lang/en_us.json, read on first use. */
public final class Language {
    private static Map<String, String> table;

    private Language() {}

    /** The text for a key, or the key itself when no file has it. */
    public static String getOrDefault(String key) {
        if (table == null || table.isEmpty()) {
            table = load();
        }
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        for (String id : FabricLoader.getInstance().getModIds()) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
