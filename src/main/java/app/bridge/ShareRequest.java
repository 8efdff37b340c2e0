/*
 * A request to share text, a URL and files (paths) through the system chooser; answered under id.
 */
package app.bridge;

import java.util.List;

public final class ShareRequest {
    public final long id;
    public final String text;
    public final String url;
    public final List<String> files;

    public ShareRequest(BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.text = reader.readString();
        this.url = reader.readString();
        this.files = reader.readStringList();
    }
}
