/*
 * Decides which outbox rows an explicit sync acts on, and interprets the server's health response.
 * Blocked rows with a retryable error are retried, and failed rows with a recoverable error are
 * revived. `scheduleOnExplicitSync` adds pending rows to those two sets. `healthDecision` maps a
 * status and body to "http_<code>", "retry", "compatible" or "incompatible", optionally also
 * requiring the `treeContinuity` capability. `healthError` names the stored error for a rejected
 * check.
 */
package norderio.bond.app;

import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Status and server-health decisions for sync. */
final class SyncStatusPolicy {
    /**
     * Used with `matches()`, so the whole string must fit: "health_http_503" passes,
     * "health_http_5030" does not.
     */
    private static final Pattern HEALTH_HTTP = Pattern.compile("health_http_[0-9]{3}");

    private SyncStatusPolicy() {}

    static boolean retryOnExplicitSync(String status, String error) {
        return "blocked".equals(status)
                && ("server_update_required".equals(error)
                        || "authentication_required".equals(error)
                        || isHealthHttpError(error));
    }

    static boolean revivesOnExplicitSync(String status, String error) {
        return "failed".equals(status)
                && ("retry_limit_reached".equals(error)
                        || "server_failures".equals(error)
                        || "store_error".equals(error));
    }

    static boolean scheduleOnExplicitSync(String status, String error) {
        return "pending".equals(status)
                || retryOnExplicitSync(status, error)
                || revivesOnExplicitSync(status, error);
    }

    static boolean isHealthHttpError(String error) {
        // Null gives false.
        return error != null && HEALTH_HTTP.matcher(error).matches();
    }

    static String healthDecision(int statusCode, String body) {
        // Any non-200 status is reported as "http_" plus the code, and the body is ignored.
        if (statusCode != 200) return "http_" + statusCode;
        try {
            JSONTokener tokener = new JSONTokener(body == null ? "" : body);
            Object value = tokener.nextValue();
            // The body must be exactly one JSON object with only whitespace after it; `nextClean`
            // returns 0 at the end. "{} x" and "{}{}" give "retry".
            if (!(value instanceof JSONObject json) || tokener.nextClean() != 0)
                return "retry";
            Object version = json.opt("version");
            // The version must be a JSON string; a number such as 1.2 gives "retry".
            if (!(version instanceof String serverVersion)) return "retry";
            if (!validVersion(serverVersion)) return "retry";
            return UploadPolicy.compatibleVersion(serverVersion) ? "compatible" : "incompatible";
        } catch (Exception e) {
            return "retry";
        }
    }

    static String healthError(int statusCode) {
        // For 200 the body itself was rejected, so no HTTP code goes into the error.
        return statusCode == 200 ? "health_invalid_response" : "health_http_" + statusCode;
    }

    /** Like the two-argument form, but can also require the treeContinuity capability. */
    static String healthDecision(int statusCode, String body, boolean requireContinuity) {
        String base = healthDecision(statusCode, body);
        // Only a "compatible" result is checked further, and by then the body has already parsed
        // as a JSON object.
        if (!requireContinuity || !"compatible".equals(base)) return base;
        try {
            JSONObject json = new JSONObject(body);
            JSONObject caps = json.optJSONObject("capabilities");
            // The capability must be the JSON boolean true; the string "true" gives
            // "incompatible".
            return caps != null && Boolean.TRUE.equals(caps.opt("treeContinuity"))
                    ? "compatible" : "incompatible";
        } catch (Exception e) {
            return "retry";
        }
    }

    private static boolean validVersion(String value) {
        if (value == null || value.isEmpty()) return false;
        int suffix = value.indexOf('-');
        int build = value.indexOf('+');
        // Cuts at whichever of '-' or '+' comes first; a '+' after the '-' starts the build part.
        // For example, "1.2.3-rc.1+b.5" gives core "1.2.3" and identifiers "rc.1+b.5".
        int cut = suffix < 0 || build >= 0 && build < suffix ? build : suffix;
        String core = cut < 0 ? value : value.substring(0, cut);
        if (cut >= 0) {
            String identifiers = value.substring(cut + 1);
            // Rejects empty or '+'-led identifiers and a trailing '+'. Examples: "1.2.3-",
            // "1.2.3++b" and "1.2.3-rc+" are all invalid.
            if (identifiers.isEmpty() || identifiers.startsWith("+") || value.endsWith("+"))
                return false;
            for (int i = 0; i < identifiers.length(); i++) {
                char c = identifiers.charAt(i);
                // Besides letters, digits, '.' and '-', only the first '+' is allowed, so
                // "1.2-a+b+c" is invalid.
                if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && cut + 1 + i != build)
                    return false;
            }
        }
        String[] legs = core.split("[.]", -1);
        if (legs.length != 2 && legs.length != 3) return false;
        for (String leg : legs) {
            if (leg.isEmpty()) return false;
            for (int i = 0; i < leg.length(); i++)
                if (!Character.isDigit(leg.charAt(i))) return false;
        }
        return true;
    }
}
