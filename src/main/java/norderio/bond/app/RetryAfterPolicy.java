/*
 * Converts a Retry-After header into a delay in milliseconds. The header may be whole seconds or a
 * GMT HTTP date. Null, malformed, zero or past values fall back to 60 s, and results are capped at
 * one day. `nextAttemptMs` adds a delay to a clock value, saturating instead of overflowing.
 */
package norderio.bond.app;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses Retry-After header values into bounded delays. */
final class RetryAfterPolicy {
    static final long FALLBACK_MS = 60000L;

    static final long MAX_DELAY_MS = 86400000L;
    /**
     * A `BigInteger` lets any length of digit string compare without overflow; for example,
     * "99999999999999999999" yields `MAX_DELAY_MS`.
     */
    private static final BigInteger MAX_SECONDS = BigInteger.valueOf(86400L);

    private RetryAfterPolicy() {
    }

    static long delayMs(String value, long nowMs) {
        if (value == null) return FALLBACK_MS;
        String header = value.trim();
        if (header.matches("[0-9]+")) {
            BigInteger seconds;
            try {
                seconds = new BigInteger(header);
            } catch (NumberFormatException e) {
                return FALLBACK_MS;
            }
            // "0" gives the fallback, not an immediate retry.
            if (seconds.signum() <= 0) return FALLBACK_MS;
            if (seconds.compareTo(MAX_SECONDS) > 0) return MAX_DELAY_MS;
            return seconds.longValue() * 1000L;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(header, position);
        // The date must consume the whole header; trailing text or a lenient-only form such as day
        // 32 falls back.
        if (date == null || position.getIndex() != header.length()) return FALLBACK_MS;
        BigInteger delta = BigInteger.valueOf(date.getTime()).subtract(BigInteger.valueOf(nowMs));
        if (delta.signum() <= 0) return FALLBACK_MS;
        // Example: a date 90 s ahead of `nowMs` gives 90000; a date two days ahead gives 86400000.
        if (delta.compareTo(BigInteger.valueOf(MAX_DELAY_MS)) > 0) return MAX_DELAY_MS;
        return delta.longValue();
    }

    static long nextAttemptMs(long nowMs, long delayMs) {
        if (delayMs <= 0) return nowMs;
        // A non-positive delay means now; a sum past `Long.MAX_VALUE` saturates there.
        return nowMs > Long.MAX_VALUE - delayMs ? Long.MAX_VALUE : nowMs + delayMs;
    }
}
