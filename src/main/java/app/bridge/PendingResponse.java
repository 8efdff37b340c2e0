/*
 * Per-request response state: a one-shot latch, a status defaulting to 200, a header map and a
 * chunk-fed body stream.
 */
package app.bridge;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public final class PendingResponse {
    public final CountDownLatch latch = new CountDownLatch(1);
    public int statusCode = 200;
    public final HashMap<String, String> headers = new HashMap<>();
    public final ChunkQueueInputStream body = new ChunkQueueInputStream();
}
