/**
 * A cursor over a byte array, reading the little-endian values of the game's data files.
 */
public final class DataReader {
    private final byte[] data;
    /** Index of the next byte to read. */
    public int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[position++];
    }

    public short readShort() {
        // The high byte is not masked, but the cast to short keeps only 16 bits, so bytes 0xFF
        // 0xFF give -1.
        int value = data[position] & 0xFF | data[position + 1] << 8;
        position += 2;
        return (short) value;
    }

    /** A flag: one byte, set when not 0. */
    public boolean readBoolean() {
        return data[position++] != 0;
    }

    /** The length of the block that follows: an unsigned short. */
    public int readLength() {
        // Masking undoes the sign, so -1 reads as 65535.
        return readShort() & 0xFFFF;
    }

    public void skip(int count) {
        position += count;
    }
}
