// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds resource files on the classpath, under assets/<namespace>/<path>. */
public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = ResourceManager.class.getClassLoader().getResource(name);
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(url::openStream));
    }
}
