package util;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String utf8String(byte[] bytes) {
        return new String(bytes, UTF8);
    }

    /**
     * A time in milliseconds as a name-safe timestamp, e.g. "20240131-235959".
     */
    public static String formatAsTimestamp(long time) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time));
    }
}
