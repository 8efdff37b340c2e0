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
    public String tag;
    public String subtext;

    /**
     * The reader must be at the start of a record and is left just past the priority long.
     */
    public RemoteNodeData(BinaryMessageWriter reader) {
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
