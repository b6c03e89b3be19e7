package com.drateno.sdk.yoping.tools;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The sign of request bytes: their MD5 digest, as 32 lower-case hex digits.
 */
public class ByteSignUtil {
    public static String sign(byte[] data) {
        try {
            // Signum 1 keeps the digest positive, and %032x pads leading zeros, so the sign is
            // always 32 digits long.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
