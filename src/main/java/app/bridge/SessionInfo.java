/*
 * Holds session, device and account fields and serializes them in one fixed order: eight strings,
 * the locales list, the format locale, two longs, three more strings and two booleans.
 */
package app.bridge;

import java.util.List;

public final class SessionInfo {
    public String appName;
    public String versionName;
    public String packageName;
    public String filesDir;
    public String cacheDir;
    public String tempDir;
    public String externalFilesDir;
    public String resourcesDir;
    public List locales;
    public String formatLocale;
    public long firstDayOfWeek;
    public long hourCycle;
    public String osName;
    public String osVersion;
    public String deviceModel;
    public boolean debug;
    public boolean headless;

    /**
     * This sequence is the wire layout, so any reader must consume the fields in exactly this
     * order. Adding, removing or reordering a write changes the format that reader sees.
     */
    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeString(this.appName);
        writer.writeString(this.versionName);
        writer.writeString(this.packageName);
        writer.writeString(this.filesDir);
        writer.writeString(this.cacheDir);
        writer.writeString(this.tempDir);
        writer.writeString(this.externalFilesDir);
        writer.writeString(this.resourcesDir);
        writer.writeList(this.locales);
        writer.writeString(this.formatLocale);
        writer.writeLong(this.firstDayOfWeek);
        writer.writeLong(this.hourCycle);
        writer.writeString(this.osName);
        writer.writeString(this.osVersion);
        writer.writeString(this.deviceModel);
        writer.writeBoolean(this.debug);
        writer.writeBoolean(this.headless);
    }
}
