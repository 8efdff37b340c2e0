/*
 * One accessibility node of a page group, as the native side lists it (request 61): its id and
 * type, label, value and tooltip, bounds in dp, and the action and flag bits NodeInfoProvider
 * turns into node info.
 */
package app.bridge;

public final class VirtualNode {
    public final long id;
    public final long type;
    public final String label;
    public final String value;
    public final String tooltip;
    public final double left;
    public final double top;
    public final double width;
    public final double height;
    public final long actions;
    public final long flags;

    public VirtualNode(long id, long type, String label, String value, String tooltip, double left, double top,
                       double width, double height, long actions, long flags) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.tooltip = tooltip;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.actions = actions;
        this.flags = flags;
    }
}
