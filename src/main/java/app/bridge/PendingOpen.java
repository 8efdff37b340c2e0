/*
 * An open-document picker waiting for its result: the caller's id and whether a folder was asked.
 */
package app.bridge;

public final class PendingOpen {
    public final long id;
    public final boolean directory;

    public PendingOpen(long id, boolean directory) {
        this.id = id;
        this.directory = directory;
    }
}
