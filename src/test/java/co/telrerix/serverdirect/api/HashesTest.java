/*
 * Pins each Hashes helper to a fixed lowercase hex digest of abc. The last line hashes a non-ASCII
 * character, whose digest depends on the bytes that character is encoded to.
 */
package co.telrerix.serverdirect.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashesTest {

    @Test
    public void hashesAreLowercaseHexOfTheUtf8Bytes() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashes.sha256("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hashes.sha1("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashes.md5("abc"));
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", Hashes.md5("\u00e9"));
    }
}
