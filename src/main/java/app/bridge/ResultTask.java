/*
 * Runs one of three jobs chosen by kind when invoke() is called. Kind 0 reads two flags from
 * HostBridge.buildNetworkState, posts them as a type 16 message and returns Unit. Kind 1 returns
 * whatever Native.startReleaser returns. Any other kind returns a monospace Typeface. During that
 * search every candidate must pass TypefaceCache.isMonospaceFont, and a font that fails to load or
 * fails the check is skipped rather than thrown.
 */
package app.bridge;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;
import android.graphics.fonts.SystemFonts;
import android.os.Build;
import android.os.Looper;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import dev.mygo.Native;
import kotlin.jvm.functions.Function0;
import messaging.MessageDispatcher;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ResultTask implements Function0 {
    public final int kind;

    public ResultTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        // Kind 0 falls through to the message code at the end of the method, kind 1 returns at
        // once, and every other value runs the typeface search.
        if (kind != 0) {
            if (kind == 1) {
                return Native.startReleaser();
            }
            // Looks for a monospace typeface: the default one, then installed system fonts, then known font files.
            Typeface typeface = Typeface.MONOSPACE;
            Intrinsics.checkNotNullExpressionValue(typeface, "MONOSPACE");
            if (TypefaceCache.isMonospaceFont(typeface)) {
                return typeface;
            }
            // SystemFonts.getAvailableFonts exists only from API 29, so older devices go straight
            // to the fixed file paths below.
            if (Build.VERSION.SDK_INT >= 29) {
                List sortedFonts;
                try {
                    Iterable availableFonts = SystemFonts.getAvailableFonts();
                    Intrinsics.checkNotNullExpressionValue(availableFonts, "getAvailableFonts(...)");
                    ArrayList monoFonts = new ArrayList();
                    for (Object item : availableFonts) {
                        Font font = (Font) item;
                        File file = font.getFile();
                        if (file != null) {
                            String name = file.getName();
                            if (name != null) {
                                String lowerName = name.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
                                // A font is a candidate when its lowercased file name contains
                                // "mono" and it is upright. For example,
                                // RobotoMono-Regular.ttf qualifies, but an italic mono file does
                                // not.
                                if (lowerName.indexOf("mono", 0) >= 0 && font.getStyle().getSlant() == FontStyle.FONT_SLANT_UPRIGHT) {
                                    monoFonts.add(item);
                                }
                            }
                        }
                    }
                    // FontComparator(1) sets the order in which candidates are tried. Any error
                    // while listing fonts gives an empty list, so the search moves on instead of
                    // failing.
                    sortedFonts = CollectionsKt.sortedWith(monoFonts, new FontComparator(1));
                } catch (Throwable unused) {
                    sortedFonts = CollectionsKt.emptyList();
                }
                for (Font candidate : (List<Font>) sortedFonts) {
                    File candidateFile = candidate.getFile();
                    if (candidateFile != null) {
                        try {
                            // A file that cannot be loaded, or that loads but is not really
                            // monospace, is skipped, and the next candidate is tried.
                            Typeface candidateTypeface = Typeface.createFromFile(candidateFile);
                            Intrinsics.checkNotNull(candidateTypeface);
                            if (TypefaceCache.isMonospaceFont(candidateTypeface)) {
                                return candidateTypeface;
                            }
                        } catch (Throwable unused) {
                        }
                    }
                }
            }
            // These paths are tried only if they exist as regular files, and only after the system
            // font list gave no match.
            for (String path : new String[]{"/system/fonts/DroidSansMono.ttf", "/system/fonts/RobotoMono-Regular.ttf", "/system/fonts/CutiveMono.ttf"}) {
                File fontFile = new File(path);
                if (fontFile.isFile()) {
                    try {
                        Typeface fileTypeface = Typeface.createFromFile(fontFile);
                        Intrinsics.checkNotNull(fileTypeface);
                        if (TypefaceCache.isMonospaceFont(fileTypeface)) {
                            return fileTypeface;
                        }
                    } catch (Throwable unused) {
                    }
                }
            }
            // When nothing qualifies, the default MONOSPACE typeface is returned even though it
            // failed the check, so the result is never null.
            return typeface;
        }
        FlagsPayload networkState = HostBridge.buildNetworkState();
        boolean connected = networkState.connected;
        boolean metered = networkState.metered;
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeType(16L);
        writer.writeBoolean(connected);
        writer.writeBoolean(metered);
        // The message is posted with the calling thread's looper, not the main looper.
        MessageDispatcher.post(Looper.myLooper(), writer.toByteArray());
        return Unit.INSTANCE;
    }
}
