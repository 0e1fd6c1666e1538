package com.drateria.sdk.model.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.InvalidParameterException;

/**
 * Provides some help be used for array objects.
 */
public class ArrayHelper {

    private static final String EMPTY_STRING = "";

    @SuppressWarnings("unchecked")
    public static <T> T[] newInstance(Class<T> classType, int len) {
        // classType must be an array class such as String[].class. A non-array class has no
        // component type, and Array.newInstance then throws NullPointerException.
        T[] c = (T[]) Array.newInstance(classType.getComponentType(), len);
        return c;
    }

    /**
     * Creates new array which includes all elements from a first array and then - all elements from a second array.
     *
     * @param a the first array
     * @param b the second array
     * @param <T> the type of elements in array
     * @return the new merged array
     */
    public static <T> T[] merge(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;
        @SuppressWarnings("unchecked")
        T[] c = (T[]) newInstance(a.getClass(), aLen + bLen);
        return merge(a, b, c);
    }

    public static <T> T[] merge(T[] a, T[] b, T[] c) {
        int aLen = a.length;
        int bLen = b.length;
        // c may be longer than needed. Slots after aLen + bLen are left as they were.
        if (aLen + bLen > c.length) {
            throw new InvalidParameterException("Length of destination array is not big enough.");
        }
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    public static String findFirstPrefixInStrArr(String prefix, String[] stringArr) {
        if (prefix == null || EMPTY_STRING.equals(prefix)) {
            throw new IllegalArgumentException("Invalid prefix " + prefix);
        }
        // Returns the first match in array order, or null when nothing matches. A null element
        // throws NullPointerException.
        for (String oneString : stringArr) {
            if (oneString.startsWith(prefix)) {
                return oneString;
            }
        }
        return null;
    }

    /* Serialize the array */
    public static byte[] serialize(byte[][] input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Layout is a 4-byte big-endian count, then for each entry a 4-byte length and its bytes.
        // For example, {{1,2},{}} becomes 14 bytes.
        dos.writeInt(input.length);
        for (int i = 0; i < input.length; i++) {
            dos.writeInt(input[i].length);
            dos.write(input[i]);
        }
        dos.flush();
        baos.flush();
        return baos.toByteArray();
    }

    /* Deserialize the array */
    public static byte[][] deserialize(byte[] serialized) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));
        int len = in.readInt();
        // A negative count throws NegativeArraySizeException. Truncated input makes readInt or
        // readFully throw EOFException.
        byte[][] out = new byte[len][];
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                int size = in.readInt();
                byte[] buff = new byte[size];
                in.readFully(buff);
                out[i] = buff;
            }
        }
        return out;
    }

}
