/*
 * Checks that Encoder.encodeParameters writes a map as a UTF-8 form body in the map's order. It
 * escapes & and =, turns spaces into +, and leaves out names whose value is null.
 */
package co.telrerix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class EncoderTest {

    @Test
    public void escapesAsAFormInUtf8AndLeavesOutNamesWithoutAValue() throws Exception {
        final Map<String, String> data = new LinkedHashMap<>();
        data.put("a", "1");
        data.put("b", "x&y");
        data.put("no value", null);
        data.put("c d", "\u00e9=");
        assertEquals("a=1&b=x%26y&c+d=%C3%A9%3D", Encoder.encodeParameters(data));
    }
}
