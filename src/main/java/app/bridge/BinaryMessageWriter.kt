/*
 * The wire codec shared with the native side. Built over a message's bytes it reads, position
 * advancing; built empty it writes into a growing buffer, and toByteArray (toBytes) hands the
 * written bytes on. Varints and longs share one encoding, unsigned LEB128 of the 64-bit value, so
 * tags, types, opcodes and counts are written as longs. Doubles are 8 bytes little-endian, booleans
 * one byte, strings (UTF-8) and byte arrays a varint length then the bytes, lists of strings a
 * varint count then each string.
 */
package app.bridge

class BinaryMessageWriter(@JvmField var buffer: ByteArray) {
    @JvmField
    var position = 0

    constructor() : this(ByteArray(64))

    /** The bytes read from. */
    @get:JvmName("bytes")
    val bytes: ByteArray get() = buffer

    fun toByteArray(): ByteArray = buffer.copyOf(position)

    fun toBytes(): ByteArray = toByteArray()

    private fun ensure(extra: Int) {
        if (position + extra > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, position + extra))
    }

    fun writeVarint(value: Long) {
        var v = value
        ensure(10)
        while (v and 0x7fL.inv() != 0L) {
            buffer[position++] = ((v and 0x7f) or 0x80).toByte()
            v = v ushr 7
        }
        buffer[position++] = v.toByte()
    }

    fun writeLong(value: Long) = writeVarint(value)

    fun writeTag(tag: Long) = writeVarint(tag)

    fun writeType(type: Long) = writeVarint(type)

    fun writeOpcode(opcode: Long) = writeVarint(opcode)

    fun writeDouble(value: Double) {
        val bits = java.lang.Double.doubleToRawLongBits(value)
        ensure(8)
        for (i in 0 until 8) buffer[position++] = (bits ushr (8 * i)).toByte()
    }

    fun writeBoolean(value: Boolean) {
        ensure(1)
        buffer[position++] = if (value) 1 else 0
    }

    fun writeBytes(value: ByteArray?) {
        val b = value ?: ByteArray(0)
        writeVarint(b.size.toLong())
        ensure(b.size)
        System.arraycopy(b, 0, buffer, position, b.size)
        position += b.size
    }

    fun writeString(value: String?) = writeBytes((value ?: "").toByteArray(Charsets.UTF_8))

    fun writeList(values: List<*>?) {
        writeVarint((values?.size ?: 0).toLong())
        values?.forEach { writeString(it?.toString()) }
    }

    fun writeStrings(values: List<*>?) = writeList(values)

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = buffer[position++].toInt()
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
    }

    fun readLong(): Long = readVarint()

    fun readCount(): Long = readVarint()

    fun readDouble(): Double {
        var bits = 0L
        for (i in 0 until 8) bits = bits or ((buffer[position++].toLong() and 0xff) shl (8 * i))
        return java.lang.Double.longBitsToDouble(bits)
    }

    fun readBoolean(): Boolean = buffer[position++].toInt() != 0

    fun readBytes(): ByteArray {
        val n = readVarint().toInt()
        val b = buffer.copyOfRange(position, position + n)
        position += n
        return b
    }

    fun readString(): String = String(readBytes(), Charsets.UTF_8)

    fun readList(): List<String> = List(readVarint().toInt()) { readString() }

    fun readStrings(): List<String> = readList()

    fun readStringList(): List<String> = readList()
}
