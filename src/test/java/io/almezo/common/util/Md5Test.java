/*
 * Checks Md5.getMD5 against fixed hex digests for an empty string, an ASCII string and a
 * multi-byte string; each result is lowercased, so either hex case passes.
 */
package io.almezo.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The md5 request header: the server recomputes it, so every digit counts. */
@RunWith(RobolectricTestRunner.class)
public class Md5Test {

    @Test
    public void hexDigestOfTheUtf8Bytes() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.getMD5("").toLowerCase());
        // Leading zero bytes stay as "00" digits.
        assertEquals("0000000018e6137ac2caab16074784a6", Md5.getMD5("jk8ssl").toLowerCase());
        // The multi-byte input pins down which encoding is hashed, since other encodings give
        // other bytes.
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Md5.getMD5("中文").toLowerCase());
    }
}
