/*
 * Hashes text or bytes with the "SHA1" digest and returns lowercase hex, 40 characters for the
 * 20-byte digest; the String form encodes with the default charset first.
 */
package com.drateria.sdk.core.help;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionUtils {

    public static String toSHA1(String text) throws NoSuchAlgorithmException {
        return toSHA1(text.getBytes());
    }

    public static String toSHA1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(data);
        byte[] res = md.digest();
        return BytesHelper.toHex(res).toLowerCase();
    }
}
