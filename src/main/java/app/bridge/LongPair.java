/*
 * Reads two consecutive longs from a message reader into first and second, in that order.
 */
package app.bridge;

public final class LongPair {
    public final long first;
    public final long second;

    /**
     * Every value of i takes a branch that reads the same two longs, so the reader always advances
     * by exactly two longs.
     */
    public LongPair(BinaryMessageWriter binaryMessageWriter, int i) {
        switch (i) {
            case 1:
                this.first = binaryMessageWriter.readLong();
                this.second = binaryMessageWriter.readLong();
                break;
            case 2:
                this.first = binaryMessageWriter.readLong();
                this.second = binaryMessageWriter.readLong();
                break;
            default:
                this.first = binaryMessageWriter.readLong();
                this.second = binaryMessageWriter.readLong();
                break;
        }
    }
}
