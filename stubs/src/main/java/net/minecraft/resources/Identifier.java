// Stand-in for the host's net.minecraft.resources.Identifier.
package net.minecraft.resources;

/** A namespaced id, written "namespace:path". */
public record Identifier(String namespace, String path) {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public Identifier {
        if (!valid(namespace, "_-.") || !valid(path, "_-./")) {
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
    }

    private static boolean valid(String s, String extra) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= '0' && c <= '9') && extra.indexOf(c) < 0) return false;
        }
        return true;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    /** Reads "namespace:path"; an id without a colon is in the default namespace. */
    public static Identifier parse(String id) {
        // An id with a leading colon has an empty namespace and throws here, while the game reads
        // ":path" as a path in the default namespace.
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id)
                : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
