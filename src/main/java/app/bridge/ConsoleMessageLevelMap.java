/*
 * Maps console message levels to switch case numbers: ERROR to 1, WARNING to 2, and every other
 * level to 0.
 */
package app.bridge;

import android.webkit.ConsoleMessage;

public abstract class ConsoleMessageLevelMap {
    // Ordinal lookup table for switches over console message levels.
    public static final int[] caseByOrdinal;

    static {
        int[] map = new int[ConsoleMessage.MessageLevel.values().length];
        try {
            // NoSuchFieldError is caught so that a platform lacking a constant leaves its slot at
            // 0 instead of failing class initialisation.
            map[ConsoleMessage.MessageLevel.ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ConsoleMessage.MessageLevel.WARNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        caseByOrdinal = map;
    }
}
