/*
 * Reads big-endian unsigned bytes, 32-bit ints and 16-bit chars from a byte array, moving one
 * shared cursor forward.
 */
package app.font.render;

public final class ByteReader {
    byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
        position = 0;
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    /**
     * The first byte is the highest, so bytes 0x00 0x00 0x01 0x02 give 258.
     */
    public final int readInt() {
        return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public final char readChar() {
        return (char) (readUnsignedByte() << 8 | readUnsignedByte());
    }
}
