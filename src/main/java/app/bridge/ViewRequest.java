/*
 * A request to create a native view under an id: a page group when group is set, else the plugin
 * view named by plugin (built from pluginArgs), else a web view. The background applies only when
 * hasBackground is set (RGBA); parent 0 means no parent page group. hosts lists the hosts (without
 * ".localhost") whose https requests a web view passes to the native side.
 */
package app.bridge;

public final class ViewRequest {
    public final long id;
    public final boolean group;
    public final String plugin;
    public final String pluginArgs;
    public final boolean hasBackground;
    public final long background;
    public final long parent;
    public final java.util.List<String> hosts;

    public ViewRequest(BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.group = reader.readBoolean();
        this.plugin = reader.readString();
        this.pluginArgs = reader.readString();
        this.hasBackground = reader.readBoolean();
        this.background = reader.readLong();
        this.parent = reader.readLong();
        this.hosts = reader.readStringList();
    }
}
