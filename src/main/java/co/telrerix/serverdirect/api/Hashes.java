/*
 * Computes SHA-256, SHA-1 or MD5 digests of a string's UTF-8 bytes and returns them as lowercase
 * hex text. If the platform lacks the algorithm, the result is null.
 */
package co.telrerix.serverdirect.api;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.annotation.Nullable;

public class Hashes {

    private Hashes() {
    }

    @Nullable
    public static String sha256(String aData) {
        return toHex(hash(aData.getBytes(Charset.forName("UTF-8")), "SHA-256"));
    }

    @Nullable
    public static String sha1(String aData) {
        return toHex(hash(aData.getBytes(Charset.forName("UTF-8")), "SHA-1"));
    }

    @Nullable
    public static String md5(String aData) {
        return toHex(hash(aData.getBytes(Charset.forName("UTF-8")), "MD5"));
    }

    @Nullable
    private static String toHex(@Nullable byte[] aBytes) {
        if (aBytes == null) {
            return null;
        }

        final Formatter formatter = new Formatter();
        for (byte b : aBytes) {
            // %02x pads each byte to two digits, and Formatter prints negative bytes as unsigned,
            // so (byte)-1 becomes ff; the text is twice the digest length.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    @Nullable
    private static byte[] hash(@Nullable byte[] aValue, String aAlgorithm) {
        if (aValue == null) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance(aAlgorithm);
            return digest.digest(aValue);
        } catch (NoSuchAlgorithmException e) {
            Log.e("Signal", aAlgorithm + " algorithm not available");
        }
        return null;
    }
}
