package bridge

/**
 * Reads what app.bridge.ByteWriter writes: longs as 8 bytes little-endian, strings as such a
 * long byte count followed by the UTF-8 bytes, with position marking the next byte to read.
 */
class ByteReader(@JvmField val bytes: ByteArray) {
    @JvmField
    var position = 0

    fun readByte(): Byte = bytes[position++]

    fun readLong(): Long {
        var v = 0L
        for (i in 0..7) v = v or ((bytes[position + i].toLong() and 0xff) shl (i * 8))
        position += 8
        return v
    }

    fun readString(): String {
        val n = readLong().toInt()
        val s = String(bytes, position, n, Charsets.UTF_8)
        position += n
        return s
    }
}
