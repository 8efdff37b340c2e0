/*
 * Decodes a header from a BinaryMessageWriter in a fixed order: session id, start time, title, one
 * discarded string, then the payload bytes.
 */
package app.bridge;

public final class SessionHeader {
    public long sessionId;
    public long startTime;
    public String title;
    public byte[] payload;

    public SessionHeader(BinaryMessageWriter binaryMessageWriter) {
        byte[] emptyPayload = new byte[0];
        this.sessionId = 0;
        this.startTime = 0;
        this.title = "";
        this.payload = emptyPayload;
        this.sessionId = binaryMessageWriter.readLong();
        this.startTime = binaryMessageWriter.readLong();
        this.title = binaryMessageWriter.readString();
        // Read only to move past it; the value is not kept.
        binaryMessageWriter.readString();
        this.payload = binaryMessageWriter.readBytes();
    }
}
