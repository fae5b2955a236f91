package util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import play.i18n.Lang;

/** Formats {@link Date}, sizes etc. for human consumption.
 *
 */
public class HumanStringsUtil {

    /** Bytes in kilobyte. value = 1024 */
    private static final int KB = 1024;
    /** Bytes in megabyte. value = 1048576 */
    private static final int MB = 1048576;
    /** Bytes in gigabyte. value = 1073741824 */
    private static final int GB = 1073741824;
    /** Bytes in terabyte. value = 1099511627776 */
    private static final long TB = 1024L * GB;

    /** Creates a string containing readable file size.
     *
     * @param size
     * @return
     */
    public static String getHumanFileSize(long size) {
        // Integer division rounds down: 1536 gives "1 KB" and 1048575 gives "1,023 KB". Negative
        // sizes take the first branch, e.g. "-5 B".
        if (size < KB) {
            return size + " B";
        } else if (size < MB) {
            return formatNumber(size / KB, "KB");
        } else if (size < GB) {
            return formatNumber(size / MB, "MB");
        } else if (size < TB) {
            return formatNumber(size / GB, "GB");
        } else {
            return formatNumber(size / TB, "TB");
        }
    }

    private static String formatNumber(long n, String unit) {
        // Grouping follows the request locale, e.g. "1,023" or "1.023".
        NumberFormat nf = NumberFormat.getIntegerInstance(Lang.getLocale());
        return nf.format(n) + " " + unit;
    }

    /**
     * For times before the last 24 hours, creates a string like "just now", "meaningful minutes"
     * "number of minutes" or "number of hours".
     * <p>
     * For older times, it delegates to {@link DateFormat#getDateTimeInstance(int, int, Locale)}
     * with medium date and short time format and {@link Lang#getLocale()}
     *
     * @param date
     * @return
     */
    public static String getHumanDateInPast(Date date) {
        // Under 60s gives "just now", 60–119s "a minute ago", 2–5 min "few minutes ago". From 6 to
        // 59 min the minutes are truncated (7.5 min gives "7 minutes ago"); then whole hours up to
        // 23. A future date gives a negative diff and shows "just now".
        long now = System.currentTimeMillis();
        long past = date.getTime();
        long diff = now - past;
        if (diff < 1000l * 60) {
            return "just now";
        } else if (diff < 1000 * 60 * 2) {
            return "a minute ago";
        } else if (diff < 1000 * 60 * 6) {
            return "few minutes ago";
        } else if (diff < 1000 * 60 * 60) {
            return (diff / (1000 * 60)) + " minutes ago";
        } else if (diff < 1000l * 60 * 60 * 24) {
            long hours = diff / (1000 * 60 * 60);
            return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
        }
        // Anything 24 hours or older is formatted as an absolute date and time for the request
        // locale.
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                Lang.getLocale());
        return df.format(date);
    }

}
