/*
 * Holds session, device and account fields and serializes them in one fixed order: eight strings,
 * the extras list, the token, two longs, three more strings and two booleans.
 */
package app.bridge;

import java.util.List;

public final class SessionInfo {
    public String name;
    public String locale;
    public String version;
    public String buildId;
    public String platform;
    public String region;
    public String deviceModel;
    public String osVersion;
    public List extras;
    public String token;
    public long createdAt;
    public long expiresAt;
    public String username;
    public String email;
    public String avatarUrl;
    public boolean verified;
    public boolean active;

    /**
     * This sequence is the wire layout, so any reader must consume the fields in exactly this
     * order. Adding, removing or reordering a write changes the format that reader sees.
     */
    public final void writeTo(BinaryMessageWriter binaryMessageWriter) {
        binaryMessageWriter.writeString(this.name);
        binaryMessageWriter.writeString(this.locale);
        binaryMessageWriter.writeString(this.version);
        binaryMessageWriter.writeString(this.buildId);
        binaryMessageWriter.writeString(this.platform);
        binaryMessageWriter.writeString(this.region);
        binaryMessageWriter.writeString(this.deviceModel);
        binaryMessageWriter.writeString(this.osVersion);
        binaryMessageWriter.writeList(this.extras);
        binaryMessageWriter.writeString(this.token);
        binaryMessageWriter.writeLong(this.createdAt);
        binaryMessageWriter.writeLong(this.expiresAt);
        binaryMessageWriter.writeString(this.username);
        binaryMessageWriter.writeString(this.email);
        binaryMessageWriter.writeString(this.avatarUrl);
        binaryMessageWriter.writeBoolean(this.verified);
        binaryMessageWriter.writeBoolean(this.active);
    }
}
