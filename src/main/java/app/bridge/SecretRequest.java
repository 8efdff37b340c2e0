/*
 * The request of HostBridge.readSecret: two strings that, joined by a NUL, name the stored secret.
 */
package app.bridge;

public final class SecretRequest {
    public String service;
    public String account;

    public SecretRequest(BinaryMessageWriter reader) {
        this.service = reader.readString();
        this.account = reader.readString();
    }
}
