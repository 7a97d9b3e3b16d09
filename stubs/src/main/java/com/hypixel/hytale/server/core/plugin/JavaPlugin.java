// Zastępnik serwera Hytale (stand-in for the Hytale server): klasa bazowa pluginu.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public abstract class JavaPlugin {

    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public Path getFile() {
        return init.getFile();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
