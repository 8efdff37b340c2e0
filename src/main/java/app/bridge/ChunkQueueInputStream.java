/*
 * A blocking InputStream fed with byte-array chunks that another thread puts on a queue. Reads
 * drain the current chunk, then wait on the queue for the next one. An empty chunk ends the stream
 * for good, after which reads return -1. Skip first uses a separately set skippable count before
 * falling back to InputStream's read-based skip.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public final class ChunkQueueInputStream extends InputStream {
    public final LinkedBlockingQueue chunkQueue = new LinkedBlockingQueue();
    /**
     * Starts empty so that the first read takes a chunk from the queue.
     */
    public byte[] currentChunk = new byte[0];
    /**
     * Once set, ensureData never blocks again.
     */
    public boolean ended;
    public int position;
    /**
     * Volatile, so a value written by another thread is seen by the reading thread.
     */
    public volatile long skippable;

    // Blocks until a chunk is available; an empty chunk marks the end of the stream.
    public final boolean ensureData() {
        try {
            while (this.position >= this.currentChunk.length) {
                if (!this.ended) {
                    Object chunk = this.chunkQueue.take();
                    Intrinsics.checkNotNullExpressionValue(chunk, "take(...)");
                    this.currentChunk = (byte[]) chunk;
                    this.position = 0;
                    if (this.currentChunk.length == 0) {
                        this.ended = true;
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } catch (Throwable thrown) {
            // An InterruptedException from take is rethrown unchanged without being declared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final int read() {
        if (ensureData()) {
            byte[] chunk = this.currentChunk;
            int index = this.position;
            this.position += 1;
            return chunk[index] & 255;
        }
        return -1;
    }

    @Override
    public final long skip(long count) throws IOException {
        if (count <= 0) {
            return 0;
        }
        if (this.skippable > 0) {
            // Skips are counted against skippable without touching the buffered chunk. For
            // example, skippable 10 and count 25 return 10 and leave 0.
            count = Math.min(count, this.skippable);
            this.skippable -= count;
            return count;
        }
        // The inherited skip reads and discards bytes, so it can block on the queue.
        return super.skip(count);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {
        Intrinsics.checkNotNullParameter(buffer, "b");
        if (length == 0) {
            return 0;
        }
        if (!ensureData()) {
            return -1;
        }
        // A read never crosses a chunk boundary, so it can return fewer bytes than asked. For
        // example, 100 requested with 30 left in the chunk gives 30.
        length = Math.min(length, this.currentChunk.length - this.position);
        System.arraycopy(this.currentChunk, this.position, buffer, offset, length);
        this.position += length;
        return length;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
