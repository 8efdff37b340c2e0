/*
 * The secret to store: service and account name it, value is the secret's bytes.
 */
package app.bridge;

public final class StoredSecret {
    public final String service;
    public final String account;
    public final byte[] value;

    public StoredSecret(BinaryMessageWriter reader) {
        this.service = reader.readString();
        this.account = reader.readString();
        this.value = reader.readBytes();
    }
}
