/*
 * Case-insensitive keyword test on ad text, used to tell install-style calls to action apart.
 */
package me.dt.nativeadlibary.util;

import java.util.Locale;

/**
 * Text checks on native ad fields.
 */
public final class ToolsForAd {
    private static final String[] INSTALL_WORDS = {"install", "download"};

    private ToolsForAd() {
    }

    /**
     * Whether the text asks for an app install, e.g. "Install now" or "Download".
     */
    public static boolean containInstallWords(String text) {
        // Null text counts as having no install words.
        if (text == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so "INSTALL" matches
        // in every locale.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : INSTALL_WORDS) {
            // This is a substring match, so "Downloads" and "reinstall" both count.
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
