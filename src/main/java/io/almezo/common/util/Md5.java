/*
 * Hashes a string into the form used for the md5 request header.
 */
package io.almezo.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    /**
     * MD5 of the UTF-8 bytes of s as 32 upper-case hex digits, leading zeros kept. Callers
     * lower-case it for the "md5" request header.
     */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so 0x0A prints as 0A and -1 prints as
                // FF rather than a sign-extended value.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this is not expected to happen;
            // it surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }
}
