/*
 * Decodes one notification request from a message reader in a fixed order: id, tag, title, text,
 * subtext, group, silent flag and priority.
 */
package app.bridge;

public final class RemoteNodeData {
    public String text;
    public long priority;
    public boolean silent;
    public String title;
    public long id;
    public String group;
    public String tag = "";
    public String subtext = "";

    /**
     * The defaults set first are always overwritten by the reads. The reader must be at the start
     * of a record and is left just past the priority long.
     */
    public RemoteNodeData(BinaryMessageWriter reader) {
        this.id = 0L;
        this.title = "";
        this.text = "";
        this.group = "";
        this.silent = false;
        this.priority = 0L;
        this.id = reader.readLong();
        this.tag = reader.readString();
        this.title = reader.readString();
        this.text = reader.readString();
        this.subtext = reader.readString();
        this.group = reader.readString();
        this.silent = reader.readBoolean();
        this.priority = reader.readLong();
    }
}
