package com.drateria.sdk.model.help;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides encryption help functions.
 */
public class EncryptionUtils {

    /**
     * Converts input string to SHA-1 format and to hexadecimal string representation.
     *
     * @param input string to be converted
     * @return the input string in SHA-1 and hexadecimal string representation
     * @throws NoSuchAlgorithmException
     */
    public static String toSHA1(String input) throws NoSuchAlgorithmException {
        // getBytes() uses the platform default charset, so non-ASCII text can hash differently on
        // other platforms.
        return toSHA1(input.getBytes());
    }

    /**
     * Converts input byte array to SHA-1 format and to hexadecimal string representation.
     *
     * @param input byte array to be converted
     * @return the input byte array in SHA-1 and hexadecimal string representation
     * @throws NoSuchAlgorithmException
     */
    public static String toSHA1(byte[] input) throws NoSuchAlgorithmException {
        // The name "SHA1" is passed as written. A provider that does not recognise it makes this
        // throw NoSuchAlgorithmException.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(input);
        // toHex yields uppercase, so the result is lowered here. A 20-byte digest gives 40
        // characters.
        return BytesHelper.toHex(md.digest()).toLowerCase();
    }

    /**
     * Converts input string to SHA-256 format and to hexadecimal string representation.
     *
     * @param input string to be converted
     * @return the input string in SHA-256 and hexadecimal string representation
     * @throws NoSuchAlgorithmException
     */
    public static String toSHA256(String input) throws NoSuchAlgorithmException {
        return toSHA256(input.getBytes());
    }

    /**
     * Converts input byte array to SHA-256 format and to hexadecimal string representation.
     *
     * @param input byte array to be converted
     * @return the input byte array in SHA-256 and hexadecimal string representation
     * @throws NoSuchAlgorithmException
     */
    public static String toSHA256(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(input);
        // A 32-byte digest gives 64 lowercase hex characters.
        return BytesHelper.toHex(md.digest()).toLowerCase();
    }

}
