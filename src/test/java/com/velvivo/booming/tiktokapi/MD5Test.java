/*
 * Checks MD5.hexdigest: fixed lowercase hex digests for "abc" and for empty bytes, equal results
 * from the String and byte[] overloads, and null for null.
 */
package com.velvivo.booming.tiktokapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class MD5Test {

    @Test
    public void digestsTextAndBytesAsLowercaseHexAndNullAsNull() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hexdigest("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hexdigest(new byte[0]));
        assertEquals(MD5.hexdigest("abc"), MD5.hexdigest("abc".getBytes(StandardCharsets.US_ASCII)));
        // The casts pick each overload, since a bare null would match both.
        assertNull(MD5.hexdigest((String) null));
        assertNull(MD5.hexdigest((byte[]) null));
    }
}
