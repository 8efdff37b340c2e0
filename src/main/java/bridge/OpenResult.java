/*
 * Reply to opening a URL: whether an activity took the intent.
 */
package bridge;

import app.bridge.BinaryMessageWriter;

public final class OpenResult {
    public boolean opened;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBoolean(opened);
    }
}
