/*
 * Installs a Polish (pl-PL) language pack and replacement fonts into every game client data folder
 * it can locate, and merges the same translations into the running server's i18n module through
 * reflection. The constructor, setup and start each repeat the same disk installation, and setup
 * and start also repeat the reflective merge, so every step is written to be rerun. Folder
 * discovery gathers search roots from running processes, plugin paths, the jar location, the
 * working directory and per-OS default folders. Each candidate root is then probed for a Shared
 * data folder. Failures at every level are swallowed, so the plugin never stops loading because of
 * them.
 */
package pl.nortetix.polish;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class PolishLanguageMod extends JavaPlugin {

    /**
     * Set in the constructor and cleared in shutdown, so getInstance returns null before
     * construction and after shutdown.
     */
    private static PolishLanguageMod instance;
    /**
     * Kept so findClientSharedTargets can ask the init object for its file and data directory
     * paths by reflection.
     */
    private final JavaPluginInit pluginInit;

    // Pełny zestaw plików językowych do rozpakowania
    private static final String[] LANG_FILES = {
        "client.lang",
        "client_no_translation.lang",
        "meta.lang"
    };

    // Polskie czcionki
    private static final String[] FONT_FILES = {
        "Lexend-Bold.json",
        "Lexend-Bold.png",
        "NotoMono-Regular.json",
        "NotoMono-Regular.png",
        "NunitoSans-ExtraBold.json",
        "NunitoSans-ExtraBold.png",
        "NunitoSans-Medium.json",
        "NunitoSans-Medium.png"
    };

    /**
     * Assets are installed already during construction, with any error discarded; setup and start
     * repeat the installation, so a failure here is retried later.
     */
    public PolishLanguageMod(@Nonnull JavaPluginInit init) {
        super(init);
        this.pluginInit = init;
        instance = this;

        try {
            ensureClientSharedAssets();
        } catch (Throwable t) {
        }
    }

    public static PolishLanguageMod getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        System.out.println("[HyMod] Inicjalizacja modyfikacji: Polish Language Translation (Autor: ModAuthor)...");

        // Rerunning is harmless: language files and fonts are overwritten with the same resources,
        // and font backups are taken only once.
        ensureClientSharedAssets();
        injectRuntimeTranslationsReflectively();
        System.out.println("[HyMod] Dodano język Polski (pl-PL) oraz polskie czcionki (język angielski en-US pozostaje nienaruszony).");
    }

    @Override
    protected void start() {
        ensureClientSharedAssets();
        injectRuntimeTranslationsReflectively();
    }

    @Override
    protected void shutdown() {
        instance = null;
    }

    /**
     * Instaluje pełny zestaw polskich plików językowych pl-PL i polskie czcionki
     * we wszystkich docelowych lokalizacjach.
     */
    private void ensureClientSharedAssets() {
        try {
            // With no folder found the loop does nothing and the method returns quietly.
            List<Path> targets = findClientSharedTargets();

            for (Path sharedDir : targets) {
                // 0. Przywraca angielski (usuwa .bak z en-US i ewentualne client.lang w korzeniu)
                restoreEnglishIfBackedUp(sharedDir);

                // 1. Rozpakuj pełny zestaw polskich plików .lang do Language/pl-PL/
                Path plDir = sharedDir.resolve("Language").resolve("pl-PL");
                Files.createDirectories(plDir);
                // server.lang is removed from the client pl-PL folder; the injection step still
                // reads it from the jar for the server-side map.
                Files.deleteIfExists(plDir.resolve("server.lang"));
                for (String file : LANG_FILES) {
                    extractResource("/Language/" + file, plDir.resolve(file));
                }

                // 2. Rozpakuj polskie czcionki do Fonts/
                Path fontsDir = sharedDir.resolve("Fonts");
                Files.createDirectories(fontsDir);
                for (String file : FONT_FILES) {
                    Path dest = fontsDir.resolve(file);
                    // The backup must come before extraction, otherwise the first run would
                    // overwrite the original font with nothing kept.
                    backupOnce(dest); // jednorazowy backup oryginalnej czcionki
                    extractResource("/Fonts/" + file, dest);
                }

                // One exception from any step aborts the remaining folders too, because the try
                // surrounds the whole loop.
                System.out.println("[HyMod] Zainstalowano język polski (pl-PL) w: " + plDir);
            }
        } catch (Throwable t) {
            // Fail-safe: przerywamy w całości bez wyrzucania błędu
        }
    }

    /**
     * Przywraca angielski język do stanu sprzed modu:
     * - usuwa stare pliki językowe z korzenia Language/,
     * - przywraca client*.lang i meta.lang w en-US z ich .bak.
     */
    private void restoreEnglishIfBackedUp(Path sharedDir) {
        try {
            Path enDir = sharedDir.resolve("Language").resolve("en-US");
            if (Files.isDirectory(enDir)) {
                for (String file : LANG_FILES) {
                    Path bak = enDir.resolve(file + ".bak");
                    Path orig = enDir.resolve(file);
                    if (Files.exists(bak)) {
                        // Moving rather than copying deletes the .bak, so later calls find nothing
                        // to restore and leave en-US as it is.
                        Files.move(bak, orig, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

            Path rootLangDir = sharedDir.resolve("Language");
            if (Files.isDirectory(rootLangDir)) {
                // Only these names in the Language folder itself are deleted; the locale
                // subfolders beside them are untouched.
                String[] oldFiles = {"client.lang", "client_no_translation.lang", "meta.lang", "server.lang", "version.txt", "changelog.txt"};
                for (String oldFile : oldFiles) {
                    Files.deleteIfExists(rootLangDir.resolve(oldFile));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void backupOnce(Path target) {
        try {
            if (Files.exists(target)) {
                // For example Fonts/Lexend-Bold.png is backed up as Fonts/Lexend-Bold.png.bak, and
                // an existing .bak is never replaced, so it keeps the first version seen.
                Path bak = target.resolveSibling(target.getFileName().toString() + ".bak");
                if (!Files.exists(bak)) {
                    Files.copy(target, bak, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private List<Path> findClientSharedTargets() {
        // LinkedHashSet keeps discovery order and drops duplicate paths, so the returned list is
        // ordered by which source found a folder first.
        Set<Path> targets = new LinkedHashSet<>();
        Set<Path> searchRoots = new LinkedHashSet<>();

        // 1. Namierzanie uruchomionych procesów klienta w systemie
        try {
            ProcessHandle.allProcesses().forEach(ph -> {
                try {
                    // Processes whose command line cannot be read yield an empty Optional and are
                    // skipped.
                    Optional<String> cmdOpt = ph.info().command();
                    if (cmdOpt.isPresent()) {
                        String cmd = cmdOpt.get();
                        // The match is a case-insensitive substring test on the full executable
                        // path, so any process with that word anywhere in its path is included.
                        if (cmd.toLowerCase().contains("hytale")) {
                            Path exePath = Paths.get(cmd).toAbsolutePath().normalize();
                            addAncestors(searchRoots, exePath.getParent(), 6);
                        }
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }

        // 2. Ścieżki pluginu pobierane przez refleksję
        try {
            if (pluginInit != null) {
                // invokePathGetter returns null when the getter is missing or does not return a
                // Path, and addAncestors ignores a null start.
                addAncestors(searchRoots, invokePathGetter(pluginInit, "getFile"), 6);
                addAncestors(searchRoots, invokePathGetter(pluginInit, "getDataDirectory"), 6);
            }
            addAncestors(searchRoots, invokePathGetter(this, "getFile"), 6);
            addAncestors(searchRoots, invokePathGetter(this, "getDataDirectory"), 6);
        } catch (Throwable ignored) {
        }

        // 3. Sprawdzanie lokalizacji JAR-a modu oraz katalogu roboczego
        try {
            if (PolishLanguageMod.class.getProtectionDomain() != null &&
                PolishLanguageMod.class.getProtectionDomain().getCodeSource() != null) {
                // The code source location is the jar or classes folder this class was loaded
                // from; its ancestors cover a plugin installed inside the game folder.
                URI uri = PolishLanguageMod.class.getProtectionDomain().getCodeSource().getLocation().toURI();
                addAncestors(searchRoots, Paths.get(uri).toAbsolutePath().normalize(), 6);
            }
        } catch (Throwable ignored) {
        }

        try {
            addAncestors(searchRoots, Paths.get("").toAbsolutePath().normalize(), 6);
        } catch (Throwable ignored) {
        }

        // 4. Sprawdzanie standardowych ścieżek wieloplatformowych
        try {
            String userHome = System.getProperty("user.home", "");
            // An empty user.home means the home-based defaults are skipped.
            if (!userHome.isEmpty()) {
                Path home = Paths.get(userHome);
                searchRoots.add(home.resolve(".local/share/Hytale"));
                searchRoots.add(home.resolve(".var/app/com.hypixel.HytaleLauncher/data/Hytale"));
                searchRoots.add(home.resolve("Library/Application Support/Hytale"));
                searchRoots.add(home.resolve("AppData/Roaming/Hytale"));
                searchRoots.add(home.resolve("AppData/Local/Hytale"));
            }

            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isEmpty()) {
                searchRoots.add(Paths.get(appData).resolve("Hytale"));
            }

            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isEmpty()) {
                searchRoots.add(Paths.get(localAppData).resolve("Hytale"));
            }

            for (String winRoot : new String[]{"C:/Program Files/Hytale", "C:/Hytale", "D:/Hytale", "E:/Hytale"}) {
                searchRoots.add(Paths.get(winRoot));
            }
        } catch (Throwable ignored) {
        }

        // Skanowanie wyznaczonych zakresów
        for (Path root : searchRoots) {
            // Nonexistent roots are skipped before any probing, which also covers the fixed
            // drive-letter guesses on systems without them.
            if (root == null || !Files.exists(root)) {
                continue;
            }

            // Typowe układy katalogów
            checkAndAdd(targets, root.resolve("Data/Shared"));
            checkAndAdd(targets, root.resolve("Client/Data/Shared"));
            checkAndAdd(targets, root.resolve("install/release/package/game/latest/Client/Data/Shared"));
            checkAndAdd(targets, root.resolve("install/pre-release/package/game/latest/Client/Data/Shared"));

            // Przeszukanie podkatalogów install/ do głębokości 6
            Path installDir = root.resolve("install");
            if (Files.isDirectory(installDir)) {
                // Depth is counted from install, so only a Shared folder at most six levels below
                // it is reached, such as install/a/b/Client/Data/Shared at depth five.
                try (Stream<Path> walk = Files.walk(installDir, 6)) {
                    // Path.endsWith compares whole name elements, so only a path ending in the
                    // three folders Client, Data and Shared matches, not a name merely ending in
                    // those letters.
                    walk.filter(dir -> Files.isDirectory(dir))
                        .filter(p -> p.endsWith(Paths.get("Client", "Data", "Shared")))
                        .forEach(p -> checkAndAdd(targets, p));
                } catch (Throwable ignored) {
                }
            }
        }

        // A copy in discovery order; callers install into each entry in turn.
        return new ArrayList<>(targets);
    }

    private Path invokePathGetter(Object target, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included, taking no arguments.
            Method m = target.getClass().getMethod(methodName);
            Object res = m.invoke(target);
            if (res instanceof Path) {
                return ((Path) res).toAbsolutePath().normalize();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void addAncestors(Set<Path> roots, Path start, int levels) {
        Path cur = start;
        // The start path plus up to levels parents are added: with levels 6 that is at most seven
        // paths, and /a/b adds /a/b, /a and / before getParent returns null.
        for (int i = 0; i <= levels && cur != null; i++) {
            roots.add(cur);
            cur = cur.getParent();
        }
    }

    private void checkAndAdd(Set<Path> set, Path p) {
        try {
            if (p != null && Files.isDirectory(p)) {
                // Normalizing the absolute path means a folder reached through different roots is
                // stored once.
                set.add(p.toAbsolutePath().normalize());
            }
        } catch (Throwable ignored) {
        }
    }

    private void extractResource(String resPath, Path dest) {
        // A resource missing from the jar leaves the destination untouched, with no error.
        try (InputStream in = getClass().getResourceAsStream(resPath)) {
            if (in != null) {
                if (dest.getParent() != null) Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING makes every run overwrite the file with the jar's copy.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Wstrzykuje polskie tłumaczenia w biegnącym silniku serwera poprzez refleksję w I18nModule.
     */
    private void injectRuntimeTranslationsReflectively() {
        try {
            Class<?> i18nClass = Class.forName("com.hypixel.hytale.server.core.modules.i18n.I18nModule");
            Method getMethod = i18nClass.getMethod("get");
            // invoke with a null target works because get is called as a static method; a null
            // result skips the merge.
            Object i18nInstance = getMethod.invoke(null);

            if (i18nInstance != null) {
                Properties props = new Properties();
                // Later files win on duplicate keys: a key present in both server.lang and
                // client.lang takes its client.lang value.
                for (String res : new String[]{"/Language/server.lang", "/Language/client.lang", "/Language/client_no_translation.lang"}) {
                    try (InputStream in = getClass().getResourceAsStream(res)) {
                        if (in != null) {
                            props.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Every declared field is opened and read; any field holding a Map whose "pl-PL"
                // entry is itself a Map gets all loaded keys put into that inner map, replacing
                // values already under the same keys.
                for (Field f : i18nClass.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object val = f.get(i18nInstance);
                    if (val instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) val;
                        Object sub = map.get("pl-PL");
                        if (sub instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> langMap = (Map<String, String>) sub;
                            for (String key : props.stringPropertyNames()) {
                                langMap.put(key, props.getProperty(key));
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
