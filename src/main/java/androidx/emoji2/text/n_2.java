/*
 * A list record: the names of the floating text menu's entries (Host call 78), in the order they
 * are shown. kind tells the users apart; flag is kept as given.
 */
package androidx.emoji2.text;

import java.util.List;

public final class n_2 {
    public final int kind;
    public final boolean flag;
    public List<String> b;

    public n_2(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
