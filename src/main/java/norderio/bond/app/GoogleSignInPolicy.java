/*
 * Holds the Google sign-in rules. Pattern checks validate client ids, nonces and ID tokens.
 * Credential Manager exceptions map to short error codes, and codes map to user-facing messages.
 * It also decides which auth paths and response statuses open a session.
 */
package norderio.bond.app;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.regex.Pattern;

final class GoogleSignInPolicy {
    static final String CANCELLED = "google_cancelled";
    static final String NO_CREDENTIAL = "google_no_credential";
    static final String UNAVAILABLE = "google_unavailable";
    static final String INVALID = "google_invalid_request";
    static final String FAILED = "google_failed";
    static final String SIGN_IN_PATH = "/api/auth/google";
    static final int MAX_ID_TOKEN_CHARS = 8192;

    /**
     * The client id needs 8 to 200 letters, digits, dots, underscores or hyphens, then the
     * apps.googleusercontent suffix and 2 to 10 lowercase letters.
     */
    private static final Pattern CLIENT_ID =
        Pattern.compile("[0-9A-Za-z._-]{8,200}\\.apps\\.googleusercontent\\.[a-z]{2,10}");
    private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{16,128}");
    /**
     * An ID token must be three dot-separated base64url segments; matches() requires the whole
     * string to fit, so padding or spaces fail.
     */
    private static final Pattern JWT =
        Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    private GoogleSignInPolicy() {}

    static boolean validClientId(String value) {
        return value != null && CLIENT_ID.matcher(value).matches();
    }

    static boolean validNonce(String value) {
        return value != null && NONCE.matcher(value).matches();
    }

    static boolean validIdToken(String value) {
        // The length cap is checked before the regex runs.
        return value != null && value.length() <= MAX_ID_TOKEN_CHARS && JWT.matcher(value).matches();
    }

    static String errorCode(Throwable error) {
        if (error instanceof GetCredentialCancellationException) {
            return CANCELLED;
        }
        if (error instanceof NoCredentialException) {
            return NO_CREDENTIAL;
        }
        // Configuration and unsupported errors both map to UNAVAILABLE; any other error, and null,
        // falls through to FAILED.
        if (
            error instanceof GetCredentialProviderConfigurationException
                || error instanceof GetCredentialUnsupportedException
        ) {
            return UNAVAILABLE;
        }
        return FAILED;
    }

    static String message(String code) {
        if (CANCELLED.equals(code)) return "Google sign-in cancelled";
        if (NO_CREDENTIAL.equals(code)) return "No Google account available";
        if (UNAVAILABLE.equals(code)) return "Google sign-in unavailable on this device";
        if (INVALID.equals(code)) return "Invalid Google sign-in request";
        // Unknown codes, FAILED and null all get this generic message.
        return "Google sign-in failed";
    }

    static boolean signInPath(String path) {
        return "/api/auth/login".equals(path)
            || "/api/auth/register".equals(path)
            || SIGN_IN_PATH.equals(path);
    }

    static boolean opensSession(String path, int status) {
        // For example, login answering 201 opens a session, while the Google path answering 201
        // does not.
        if (!signInPath(path) || status < 200 || status >= 300) return false;
        // The Google path opens a session only on a plain 200.
        return !SIGN_IN_PATH.equals(path) || status == 200;
    }
}
