// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and where it was loaded from.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public record ModContainer(ModMetadata getMetadata, ModOrigin getOrigin) {
    public record ModMetadata(String getId, Version getVersion) {
    }

    public record ModOrigin(List<Path> getPaths) {
    }
}
