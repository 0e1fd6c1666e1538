/*
 * Converts bytes to uppercase hex, ints to and from their decimal text bytes, and an array of byte
 * arrays to and from one length-prefixed blob. The blob is a 4-byte count followed, per entry, by
 * a 4-byte length and the bytes, written by DataOutputStream and read back by DataInputStream.
 */
package com.drateria.sdk.core.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BytesHelper {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte into 0..255 before splitting nibbles; for -91 (0xA5) v
            // is 165, 165 >>> 4 is 10 giving 'A' and 165 & 15 is 5 giving '5'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }
        return new String(hexChars);
    }

    public static byte[] toByteArray(int value) {
        // Writes decimal digits, not the binary form: 42 becomes the two bytes of "42" in the
        // default charset, which toInt parses back.
        return String.valueOf(value).getBytes();
    }

    public static int toInt(byte[] bytes) {
        return Integer.parseInt(new String(bytes));
    }

    public static byte[][] deserialize(byte[] bytes) {
        byte[][] result = null;
        // Null or empty input, a count of zero or less, and any read error such as a truncated
        // blob all give null.
        if (bytes != null && bytes.length > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                int dimension;
                if ((dimension = stream.readInt()) > 0) {
                    result = new byte[dimension][];
                    int size;
                    for (int idx = 0; idx < dimension; ++idx) {
                        size = stream.readInt();
                        result[idx] = new byte[size];
                        stream.readFully(result[idx]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static byte[] serialize(byte[][] bytes) {
        // Example: {{1,2},{}} becomes count 2, length 2, bytes 1 and 2, then length 0, 14 bytes in
        // total; a null or empty outer array gives null instead.
        if (bytes != null && bytes.length > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            try {
                int dimension = bytes.length;
                stream.writeInt(dimension);
                for (byte[] entry : bytes) {
                    serialize(stream, entry);
                }
                stream.flush();
                baos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Read after close, which works because a byte array output stream keeps its buffer.
            return baos.toByteArray();
        }
        return null;
    }

    public static void serialize(DataOutputStream stream, byte[] data) throws IOException {
        if (data.length > 0) {
            stream.writeInt(data.length);
            stream.write(data);
        } else {
            stream.writeInt(0);
        }
    }
}
