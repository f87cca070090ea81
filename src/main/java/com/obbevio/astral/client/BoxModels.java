/*
 * Turns a model name into a parsed BoxModel by opening its stream through the swappable source
 * function, then keeps each result in a static map so load runs once per name.
 */
package com.obbevio.astral.client;

import com.obbevio.astral.AstralOrdnance;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and caches box models by name. The source is replaceable; by default it
 * reads the {@code astralordnance:models/box/<name>.json} resource. A model that
 * fails to load is cached as an empty model.
 */
public final class BoxModels {

    private static final Logger LOG = LoggerFactory.getLogger("astralordnance");

    private BoxModels() {
    }

    /**
     * Returns null when the resource is absent or opening it throws; load treats null like any
     * other failure.
     */
    public static Function<String, InputStream> source = name -> {

        try {
            Optional<Resource> res = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(AstralOrdnance.id("models/box/" + name + ".json"));
            return res.isPresent() ? res.get()
                    .open() : null;
        } catch (Exception e) {
            return null;
        }
    };

    /**
     * Nothing here removes entries, so a later change to source does not reload names already
     * cached.
     */
    private static final Map<String, BoxModel> CACHE = new HashMap<>();

    public static BoxModel get(String name) {

        return CACHE.computeIfAbsent(name, BoxModels::load);
    }

    private static BoxModel load(String name) {

        // Try-with-resources closes the stream after parsing; a null stream is simply not closed.
        try (InputStream in = source.apply(name)) {
            // Sends a missing model into the same warning and fallback as a parse error.
            if (in == null) throw new IllegalStateException("no such model");
            return BoxModel.read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.warn("Astral Ordnance: cannot load model '{}' ({}); drawing nothing for it", name, e.toString());
            return BoxModel.empty();
        }
    }

}
