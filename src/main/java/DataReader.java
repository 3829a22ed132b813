/*
 * Decodes big-endian bytes, shorts, ints and booleans from an array at an advancing position, or
 * writes bytes and ints to a DataOutputStream. Only the array constructor sets reading, and
 * writing needs output assigned first, since the no-argument constructor leaves it null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Reads big-endian values from a byte array, or writes them into output.
public final class DataReader
{

    private byte[] data;

    private int position;

    boolean reading;

    ByteArrayOutputStream byteBuffer;

    DataOutputStream output;

    public DataReader()
    {
    }

    public DataReader(byte[] bytes)
    {
        data = bytes;
        reading = true;
    }

    public final byte readByte()
    {
        // Nothing checks bounds, so reading past the end throws ArrayIndexOutOfBoundsException.
        return data[position++];
    }

    public final int readUnsignedByte()
    {
        return data[position++] & 0xff;
    }

    public final short readShort()
    {
        // The high byte keeps its sign: bytes 0xFF, 0x01 give -256 | 1 = -255.
        return (short) (readByte() << 8 | readUnsignedByte());
    }

    public final int readInt()
    {
        // Masking the low half stops its sign bits from overwriting the high half.
        return readShort() << 16 | (readShort() & 0xffff);
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final void writeByte(int value)
    {
        try
        {
            output.writeByte(value);
        }
        catch (IOException e)
        {
        }
    }

    public final void writeInt(int value)
    {
        try
        {
            output.writeInt(value);
        }
        catch (IOException e)
        {
        }
    }
}
