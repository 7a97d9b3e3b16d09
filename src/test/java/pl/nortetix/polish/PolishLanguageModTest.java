/*
 * Checks what the Polish language mod does when it is loaded the way the server loads it: it
 * installs language files and fonts into each Client/Data/Shared folder it finds, keeps original
 * fonts once as .bak, restores English from an older install, and fills only the server's pl-PL
 * message table. Each test runs inside a temporary directory, and user.home points into it, so any
 * folder search stays there. The run helper follows the stub loader's order, constructor then
 * setup then start, and shutdown clears the static instance.
 */
package pl.nortetix.polish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolishLanguageModTest {

    /**
     * This is the release client's shared data path below a Hytale root. The tests place it beside
     * UserData/Mods, so it sits next to the mod jar.
     */
    private static final String RELEASE = "install/release/package/game/latest/Client/Data/Shared";

    @TempDir
    Path tmp;

    /**
     * The real user.home is saved here so that restoreHome can put it back after each test.
     */
    private String userHome;

    @BeforeEach
    void fakeHome() throws Exception {
        userHome = System.getProperty("user.home");
        // The home directory is created first and then pointed at tmp/home. Folders below
        // home/.local/share/Hytale then resolve inside the temporary directory, and the last test
        // expects tmp/home to be the only thing present.
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    // Jak serwer: manifest.json "Main" -> konstruktor z JavaPluginInit -> setup() -> start()
    private PolishLanguageMod run(Path jar) throws Exception {
        // The test class loader serves the mod's own manifest.json. The jar path only has to name
        // a location, because the stub reads nothing from the file.
        PolishLanguageMod mod = (PolishLanguageMod) PluginManager.load(getClass().getClassLoader(), jar);
        mod.setup();
        mod.start();
        return mod;
    }

    private Path modJar(String hytaleRoot) {
        // No file is created at this path. The root name decides what lies beside the jar:
        // "Hytale" roots get a release folder next to it in some tests, while "Server" roots never
        // do.
        return tmp.resolve(hytaleRoot).resolve("UserData/Mods/polish-language-mod.jar");
    }

    private Path shared(String path) throws Exception {
        return Files.createDirectories(tmp.resolve(path));
    }

    private byte[] resource(String path) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            // A missing resource gives a null stream, so readAllBytes fails and the test fails
            // with it.
            return in.readAllBytes();
        }
    }

    @Test
    void loadsAndShutsDownInTheServer() throws Exception {
        PolishLanguageMod mod = run(modJar("Hytale"));
        assertSame(mod, PolishLanguageMod.getInstance());
        mod.shutdown();
        assertNull(PolishLanguageMod.getInstance());
    }

    @Test
    void installsPolishIntoEveryFoundClientFolder() throws Exception {
        Path besideMods = shared("Hytale/" + RELEASE);
        // The pre-release copy uses the same package/game/latest layout as the release copy, but
        // it sits under the fake home.
        Path preRelease = shared("home/.local/share/Hytale/install/pre-release/package/game/latest/Client/Data/Shared");
        // The beta copy lacks package/game/latest, so only a search through the tree can reach its
        // Shared folder.
        Path walked = shared("home/.local/share/Hytale/install/beta/Client/Data/Shared");
        // The stale server.lang lies in pl-PL beforehand. Its removal, asserted at the end, shows
        // that the folder is replaced rather than merged into.
        Path stale = Files.createDirectories(besideMods.resolve("Language/pl-PL")).resolve("server.lang");
        Files.writeString(stale, "stary");

        run(modJar("Hytale"));

        for (Path sharedDir : List.of(besideMods, preRelease, walked)) {
            for (String file : new String[]{"client.lang", "client_no_translation.lang", "meta.lang"}) {
                assertArrayEquals(resource("/Language/" + file),
                    Files.readAllBytes(sharedDir.resolve("Language/pl-PL").resolve(file)), sharedDir + " " + file);
            }
        }
        assertFalse(Files.exists(stale));
    }

    @Test
    void keepsTheOriginalFontOnceAsBak() throws Exception {
        Path fonts = Files.createDirectories(shared("Hytale/" + RELEASE).resolve("Fonts"));
        Files.writeString(fonts.resolve("Lexend-Bold.png"), "oryginał");

        run(modJar("Hytale")); // konstruktor, setup() i start() instalują trzy razy

        // After three installs the .bak still holds the first original, so later installs do not
        // overwrite it.
        assertEquals("oryginał", Files.readString(fonts.resolve("Lexend-Bold.png.bak")));
        try (Stream<Path> files = Files.list(fonts)) {
            // Only Lexend-Bold.png existed before the run, yet the count of 16 needs a .bak beside
            // each of the four .png and four .json files.
            assertEquals(16, files.count()); // osiem czcionek i ich .bak
        }
        for (String font : new String[]{"Lexend-Bold", "NotoMono-Regular", "NunitoSans-ExtraBold", "NunitoSans-Medium"}) {
            assertArrayEquals(resource("/Fonts/" + font + ".png"), Files.readAllBytes(fonts.resolve(font + ".png")));
            assertArrayEquals(resource("/Fonts/" + font + ".json"), Files.readAllBytes(fonts.resolve(font + ".json")));
        }
    }

    @Test
    void putsEnglishBack() throws Exception {
        // getParent turns Language/en-US into Language, so the files below can be placed both
        // inside en-US and loose in Language.
        Path language = Files.createDirectories(shared("Hytale/" + RELEASE).resolve("Language/en-US")).getParent();
        // These files imitate an older install: English overwritten with Polish, a backup of the
        // English text, and client.lang plus version.txt left loose in Language.
        Files.writeString(language.resolve("en-US/client.lang"), "polski");
        Files.writeString(language.resolve("en-US/client.lang.bak"), "english");
        Files.writeString(language.resolve("client.lang"), "polski");
        Files.writeString(language.resolve("version.txt"), "1");

        run(modJar("Hytale"));

        assertEquals("english", Files.readString(language.resolve("en-US/client.lang")));
        assertFalse(Files.exists(language.resolve("en-US/client.lang.bak")));
        assertFalse(Files.exists(language.resolve("client.lang")));
        assertFalse(Files.exists(language.resolve("version.txt")));
    }

    @Test
    void addsTranslationsToTheServerPolishTableOnly() throws Exception {
        // This constructor makes the table the stub's current static instance, and only its two
        // languages have tables.
        I18nModule i18n = new I18nModule("en-US", "pl-PL");
        PolishLanguageMod mod = (PolishLanguageMod) PluginManager.load(getClass().getClassLoader(), modJar("Server"));
        // Only setup is called here, so the nine translations must already be present after setup.
        mod.setup();

        Map<String, String> pl = i18n.getMessages("pl-PL");
        assertEquals("Nie ma czego cofnąć", pl.get("builderTools.nothingToUndo"));
        assertEquals("Pełny ekran", pl.get("assetEditor.settings.setting.fullscreen"));
        assertEquals("Polski", pl.get("assetEditor.settings.setting.language.pl-PL"));
        assertEquals(9, pl.size());
        assertTrue(i18n.getMessages("en-US").isEmpty());

        // This module has no pl-PL table and replaces the static instance. The run must then
        // neither fail nor add a pl-PL table, which would make getMessages("pl-PL") non-null.
        I18nModule withoutPolish = new I18nModule("en-US");
        run(modJar("Server"));
        assertTrue(withoutPolish.getMessages("en-US").isEmpty());
        assertNull(withoutPolish.getMessages("pl-PL"));
    }

    @Test
    void withNoClientFolderWritesNothing() throws Exception {
        assertSame(run(modJar("Server")), PolishLanguageMod.getInstance());
        try (Stream<Path> files = Files.walk(tmp)) {
            // With a "Server" root, nothing is written anywhere: neither language files nor a data
            // directory next to the jar.
            assertEquals(List.of(tmp, tmp.resolve("home")), files.collect(Collectors.toList()));
        }
    }
}
