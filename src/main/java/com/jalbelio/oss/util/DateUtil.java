/*
 * Formats a Date as RFC 822 text in GMT, the form used for HTTP date headers.
 */
package com.jalbelio.oss.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
    * RFC 822 格式的 GMT 日期，如 Thu, 17 Dec 2026 04:00:00 GMT
    **/
    public static String formatRfc822Date(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not meant for concurrent
        // use. Locale.US keeps day and month names in English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
