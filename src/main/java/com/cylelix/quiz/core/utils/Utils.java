/*
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-256 and gives the digest in lower-case
 * hexadecimal, 32 or 64 characters long.
 */
package com.cylelix.quiz.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils
{
    public static String md5(String string)
    {
        return digest("MD5", string);
    }

    public static String sha256(String string)
    {
        return digest("SHA-256", string);
    }

    private static String digest(String algorithm, String string)
    {
        try
        {
            return bytesToHexaString(MessageDigest.getInstance(algorithm).digest(string.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide both algorithms, so this is not expected to happen;
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hexadecimal digits per byte.
     */
    public static String bytesToHexaString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
        {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 gives "ff" and not a
            // sign-extended value.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
