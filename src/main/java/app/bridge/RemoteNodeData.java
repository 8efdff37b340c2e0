/*
 * Decodes one node record from a message reader in a fixed order: id, name, label, description,
 * tooltip, state description, heading flag and flags.
 */
package app.bridge;

public final class RemoteNodeData {
    public String description;
    public long flags;
    public boolean heading;
    public String label;
    public long nodeId;
    public String stateDescription;
    public String name = "";
    public String tooltip = "";

    /**
     * The defaults set first are always overwritten by the reads. The reader must be at the start
     * of a record and is left just past the flags long.
     */
    public RemoteNodeData(BinaryMessageWriter binaryMessageWriter) {
        this.nodeId = 0L;
        this.label = "";
        this.description = "";
        this.stateDescription = "";
        this.heading = false;
        this.flags = 0L;
        this.nodeId = binaryMessageWriter.readLong();
        this.name = binaryMessageWriter.readString();
        this.label = binaryMessageWriter.readString();
        this.description = binaryMessageWriter.readString();
        this.tooltip = binaryMessageWriter.readString();
        this.stateDescription = binaryMessageWriter.readString();
        this.heading = binaryMessageWriter.readBoolean();
        this.flags = binaryMessageWriter.readLong();
    }
}
