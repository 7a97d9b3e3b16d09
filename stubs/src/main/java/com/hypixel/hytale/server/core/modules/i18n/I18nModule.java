// Zastępnik serwera Hytale (stand-in for the Hytale server): tabele komunikatów serwera.
package com.hypixel.hytale.server.core.modules.i18n;

import java.util.HashMap;
import java.util.Map;

public class I18nModule {

    private static I18nModule instance;

    // kod języka -> (klucz -> tekst)
    private final Map<String, Map<String, String>> messages = new HashMap<>();

    public I18nModule(String... languages) {
        for (String language : languages) {
            messages.put(language, new HashMap<>());
        }
        instance = this;
    }

    public static I18nModule get() {
        return instance;
    }

    public Map<String, String> getMessages(String language) {
        return messages.get(language);
    }
}
