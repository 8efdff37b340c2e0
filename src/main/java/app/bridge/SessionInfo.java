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
    public final void writeTo(BinaryMessageWriter binaryMessageWriter) {
        binaryMessageWriter.writeString(this.appName);
        binaryMessageWriter.writeString(this.versionName);
        binaryMessageWriter.writeString(this.packageName);
        binaryMessageWriter.writeString(this.filesDir);
        binaryMessageWriter.writeString(this.cacheDir);
        binaryMessageWriter.writeString(this.tempDir);
        binaryMessageWriter.writeString(this.externalFilesDir);
        binaryMessageWriter.writeString(this.resourcesDir);
        binaryMessageWriter.writeList(this.locales);
        binaryMessageWriter.writeString(this.formatLocale);
        binaryMessageWriter.writeLong(this.firstDayOfWeek);
        binaryMessageWriter.writeLong(this.hourCycle);
        binaryMessageWriter.writeString(this.osName);
        binaryMessageWriter.writeString(this.osVersion);
        binaryMessageWriter.writeString(this.deviceModel);
        binaryMessageWriter.writeBoolean(this.debug);
        binaryMessageWriter.writeBoolean(this.headless);
    }
}
