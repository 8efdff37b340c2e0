/*
 * A list record: the names of the floating text menu's entries (Host call 78), in the order they
 * are shown. kind tells the users apart; flag is kept as given.
 */
package app.bridge;

import java.util.List;

public final class TextMenuEntries {
    public final int kind;
    public final boolean flag;
    public List<String> names;

    public TextMenuEntries(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
