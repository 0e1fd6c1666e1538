/*
 * Static helpers that turn bytes into uppercase hexadecimal, carry an int as its decimal text, and
 * pack a list of byte arrays into one buffer and back. The packed form is a big-endian int count
 * followed, for each item, by a big-endian int length and that many bytes. serialize writes each
 * item through the two-argument overload, and deserialize reads it back with readInt and
 * readFully.
 */
package com.drateria.sdk.model.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Provide helping functions.
 */
public class BytesHelper {

    /**
     * The index is a nibble value from 0 to 15 and gives its hex digit, so the output is
     * uppercase.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Convert a byte array to a hexadecimal string.
     *
     * @param bytes byte array of data
     * @return a string with the bytes in hexadecimal
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from indexing past the table; e.g. byte 0x3C
            // gives v=60, 60>>>4=3 and 60&0x0F=12, so "3C".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Encodes the decimal text, not the binary int, using the platform default charset, so 42
     * becomes the two bytes of "42"; toInt reverses this and throws NumberFormatException on
     * non-numeric bytes.
     */
    public static byte[] toByteArray(int value) {
        return String.valueOf(value).getBytes();
    }

    public static int toInt(byte[] value) {
        return Integer.parseInt(new String(value));
    }

    /**
     * Returns null for null or empty input and for a count of zero or less. A read failure is
     * printed rather than thrown, and null is returned.
     */
    public static byte[][] deserialize(byte[] stored) {
        byte[][] ret = null;
        if (stored != null && stored.length > 0) {
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(stored));
            try {
                int itemsCount = dais.readInt();
                if (itemsCount > 0) {
                    ret = new byte[itemsCount][];
                    for (int j = 0; j < itemsCount; j++) {
                        int len = dais.readInt();
                        ret[j] = new byte[len];
                        dais.readFully(ret[j]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Drops any partly filled result, so a truncated buffer yields null rather than an
                // array with null entries.
                ret = null;
            } finally {
                try {
                    dais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static byte[] serialize(byte[][] input) {
        byte[] ret = null;
        // Null or empty input returns null, so an empty list never produces a zero-count buffer.
        if (input != null && input.length > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            try {
                daos.writeInt(input.length);
                for (byte[] storeResult : input) {
                    serialize(daos, storeResult);
                }
                daos.flush();
                baos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    daos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Read after the finally block; closing a ByteArrayOutputStream has no effect, so its
            // contents are still available here.
            ret = baos.toByteArray();
        }
        return ret;
    }

    /**
     * Writes a length prefix and then the bytes, e.g. {1,2} becomes 00 00 00 02 01 02; an empty
     * array writes only a zero length, which deserialize reads back as an empty array.
     */
    public static void serialize(DataOutputStream daos, byte[] data) throws IOException {
        if (data.length > 0) {
            daos.writeInt(data.length);
            daos.write(data);
        } else {
            daos.writeInt(0);
        }
    }

}
