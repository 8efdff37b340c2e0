/*
 * Decodes a descriptor from a BinaryMessageWriter in a fixed order: a long sequence, one discarded
 * string, title, author, summary, a tag list and two longs.
 */
package app.bridge;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SessionDescriptor {
    public long sequence;
    public String title;
    public String author;
    public String summary;
    public List tags;
    public long createdAt;
    public long updatedAt;

    /**
     * The defaults are all overwritten by the reads that follow. If a read throws partway, the
     * constructor fails, so no half-filled object is returned.
     */
    public SessionDescriptor(BinaryMessageWriter binaryMessageWriter) {
        this.sequence = 0;
        this.title = "";
        this.author = "";
        this.summary = "";
        this.tags = CollectionsKt.emptyList();
        this.createdAt = 0;
        this.updatedAt = 0;
        this.sequence = binaryMessageWriter.readLong();
        // Read only to move past it; the value is not kept.
        binaryMessageWriter.readString();
        this.title = binaryMessageWriter.readString();
        this.author = binaryMessageWriter.readString();
        this.summary = binaryMessageWriter.readString();
        this.tags = binaryMessageWriter.readList();
        this.createdAt = binaryMessageWriter.readLong();
        this.updatedAt = binaryMessageWriter.readLong();
    }
}
