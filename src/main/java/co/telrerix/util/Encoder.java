/*
 * Walks the map once in its iteration order, so the pairs come out in that order.
 */
package co.telrerix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Encodes request data as application/x-www-form-urlencoded in UTF-8. The result is plain ASCII.
 */
public class Encoder {

    private Encoder() {
    }

    /**
     * For example {a=1, b=x&y} gives "a=1&b=x%26y".
     */
    public static String encodeParameters(Map<String, String> aParameters) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : aParameters.entrySet()) {
            // A name without a value, such as an app version the manifest leaves out, is not sent.
            if (entry.getValue() == null) {
                continue;
            }
            // The separator goes only before a pair that follows one already written, so {a=null,
            // b=1} gives b=1 with no leading &.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as + and escapes & and =, so red & blue becomes
            // red+%26+blue.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
