// Zastępnik serwera Hytale (stand-in for the Hytale server): wczytuje jeden mod z pliku JAR
// tak jak serwer: manifest.json "Main" -> new Main(JavaPluginInit) -> setup() -> start() -> shutdown().
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginManager {

    private static final String[] LANGUAGES = {"en-US", "pl-PL"};

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Użycie: PluginManager <mod.jar>");
            System.exit(2);
        }
        Path jar = Paths.get(args[0]).toAbsolutePath().normalize();
        I18nModule i18n = new I18nModule(LANGUAGES);
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, PluginManager.class.getClassLoader())) {
            JavaPlugin plugin = load(loader, jar);
            plugin.setup();
            plugin.start();
            for (String language : LANGUAGES) {
                System.out.println("[Serwer] " + language + ": " + i18n.getMessages(language).size() + " komunikatów");
            }
            plugin.shutdown();
        } catch (IllegalArgumentException e) {
            System.err.println("[Serwer] Błąd: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Tworzy klasę "Main" z manifest.json moda, z plikiem moda i katalogiem danych obok niego. */
    public static JavaPlugin load(ClassLoader loader, Path jar) throws Exception {
        String manifest;
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalArgumentException(jar + " nie zawiera manifest.json");
            }
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) {
            throw new IllegalArgumentException(jar + ": manifest.json nie podaje \"Main\"");
        }
        Path dataDirectory = jar.resolveSibling(jar.getFileName().toString().replaceFirst("\\.jar$", ""));
        return (JavaPlugin) loader.loadClass(main.group(1))
            .getConstructor(JavaPluginInit.class)
            .newInstance(new JavaPluginInit(jar, dataDirectory));
    }
}
