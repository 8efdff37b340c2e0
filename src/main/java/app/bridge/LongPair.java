/*
 * Reads two consecutive longs from a message reader into first and second, in that order.
 */
package app.bridge;

public final class LongPair {
    public final long first;
    public final long second;

    /**
     * Every variant takes a branch that reads the same two longs, so the reader always advances
     * by exactly two longs.
     */
    public LongPair(BinaryMessageWriter reader, int variant) {
        switch (variant) {
            case 1:
                this.first = reader.readLong();
                this.second = reader.readLong();
                break;
            case 2:
                this.first = reader.readLong();
                this.second = reader.readLong();
                break;
            default:
                this.first = reader.readLong();
                this.second = reader.readLong();
                break;
        }
    }
}
