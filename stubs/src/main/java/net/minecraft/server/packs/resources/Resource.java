// Stand-in for the host's net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a resource pack. */
public class Resource {
    private final IoSupplier<InputStream> stream;

    public Resource(IoSupplier<InputStream> stream) {
        this.stream = stream;
    }

    /** A new stream over the file's bytes; the caller closes it. */
    public InputStream open() throws IOException {
        return stream.get();
    }

    /** Gives a value or fails with an IOException. */
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
