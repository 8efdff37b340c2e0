/*
 * A request whose only argument is one long: a view id to close, or an orientation mask. The
 * variant tells the users apart; every variant reads the same.
 */
package app.bridge;

public final class LongArg {
    public final long value;

    public LongArg(BinaryMessageWriter reader, int variant) {
        this.value = reader.readLong();
    }
}
