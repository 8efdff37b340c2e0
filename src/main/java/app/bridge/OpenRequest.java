/*
 * A request to pick documents: files with these extensions (one or several), or a folder when
 * directory is set. The chosen files are copied and their paths answered under id.
 */
package app.bridge;

import java.util.List;

public final class OpenRequest {
    public final long id;
    public final boolean directory;
    public final boolean multiple;
    public final List<String> extensions;

    public OpenRequest(BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.directory = reader.readBoolean();
        this.multiple = reader.readBoolean();
        this.extensions = reader.readStringList();
    }
}
