// Zastępnik serwera Hytale (stand-in for the Hytale server): dane, z którymi serwer tworzy plugin.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {

    private final Path file;
    private final Path dataDirectory;

    public JavaPluginInit(Path file, Path dataDirectory) {
        this.file = file;
        this.dataDirectory = dataDirectory;
    }

    public Path getFile() {
        return file;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
