/*
 * Bridges the web layer to native networking, the encrypted stores and the gallery. Plugin methods
 * read arguments from a PluginCall, check them against fixed patterns and against the active
 * account in NativeStore, then resolve or reject the call. Network calls go through request:
 * allowed checks the route against an allowlist, perform sends it with the stored cookie and CSRF
 * token, and Set-Cookie headers open or rotate the saved session. Photo, draft and export methods
 * check the active account again, and often the NativeStore generation, inside synchronized
 * (NativeStore.LOCK) before they write or answer, so an account switch or lock during slow I/O
 * cancels the result. Upload drafts are kept in the outbox and handed to UploadScheduler, and
 * logout locks first and may queue a revoke of the old session.
 */
package norderio.bond.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.exifinterface.media.ExifInterface;
import androidx.work.ExistingWorkPolicy;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the plugin for the web layer and declares the "mediaWrite" alias for legacy external
 * storage writes, which photoExport requests only on API 28 and below when the permission is
 * missing.
 */
@CapacitorPlugin(name = "JagaSync",
        permissions = @Permission(alias = "mediaWrite", strings = Manifest.permission.WRITE_EXTERNAL_STORAGE))
public class JagaSyncPlugin extends Plugin {
    /**
     * Account ids are 1 to 128 characters from ASCII letters, digits, underscore and hyphen,
     * matched against the whole string by validAccount.
     */
    private static final Pattern ACCOUNT = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Same grammar as ACCOUNT but used for photo ids and clientRequestIds through validId, and
     * directly by enqueue and remove.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * 12 MiB, that is 12,582,912 bytes; it caps decoded photos in photoPut, enqueue and
     * exportPhoto and the body read for full-photo responses in perform.
     */
    static final int MAX_PHOTO_BYTES = 12 * 1024 * 1024;
    /**
     * 16 KiB, that is 16,384 bytes, the response cap used by perform only for thumbnail downloads.
     */
    private static final int MAX_PHOTO_THUMBNAIL_BYTES = 16 * 1024;
    /**
     * Matched against the path without its query; in perform it selects a base64 body, the 12 MiB
     * cap and the 300 second overall deadline.
     */
    private static final Pattern PHOTO_PATH = Pattern.compile(
            "/api/photos/[A-Za-z0-9_-]{1,128}");
    /**
     * Allowed only for GET with no query; perform returns its 2xx bodies as base64 under the
     * thumbnail cap.
     */
    private static final Pattern PHOTO_THUMBNAIL_PATH = Pattern.compile(
            "/api/photos/[A-Za-z0-9_-]{1,128}/thumbnail");
    /**
     * Ordered capture field names; enqueue and draftEdit copy exactly these keys from the caller's
     * fields, so any other key sent is dropped.
     */
    static final String[] FIELDS = CaptureFields.NAMES;
    /**
     * Generation captured when photoExport has to ask for storage permission, keyed by the call's
     * callback id; mediaWritePermissionResult removes the entry, so each pending export uses its
     * snapshot once and a missing entry rejects the export.
     */
    private final ConcurrentHashMap<String, Long> exportPermissions = new ConcurrentHashMap<>();

    /**
     * Proxies one allowlisted API call using the active session. Account, session and generation
     * are read before the network call and compared again under the lock afterwards; if the
     * account or generation moved meanwhile, the reply is rewritten to a 401 so a late answer is
     * neither stored nor shown for another session. Successful sign-in replies store a new
     * session, and other authenticated replies may rotate the cookie.
     */
    @PluginMethod
    public void request(PluginCall call) {
        // A missing path becomes the empty string, which allowed rejects before any other work.
        String path = call.getString("path", "");
        // Uppercasing with Locale.ROOT lets "post" match "POST" whatever the device language, so
        // the allowlist comparisons see one spelling.
        String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
        if (!allowed(path, method)) {
            call.reject("Request route is not allowed");
            return;
        }
        boolean logoutRequest = path.equals("/api/auth/logout");
        try {
            JSObject body = call.getObject("body", new JSObject());
            // GET and DELETE never send a body in perform, so only write methods need one.
            if (!method.equals("GET") && !method.equals("DELETE") && body == null) {
                throw new IllegalArgumentException("JSON body required");
            }
            // Snapshot taken before any I/O; the synchronized block below compares against these
            // values to detect a switch or lock that happened while the request ran.
            String expectedAccount = NativeStore.activeAccount(getContext());
            JSONObject expectedSession = expectedAccount == null ? null
                    : NativeStore.session(getContext(), expectedAccount);
            long expectedGeneration = NativeStore.generation(getContext());
            // Sign-in routes are sent without the stored cookie, so a login never rides on an
            // earlier session, and with a null session the session-changed check below cannot fire
            // for them.
            boolean authenticationRequest = GoogleSignInPolicy.signInPath(path);
            if (authenticationRequest) expectedSession = null;
            // Locking before perform means the device is locked even if the logout call hangs or
            // fails.
            if (logoutRequest) {
                // Lock before any network I/O.
                NativeStore.lock(getContext());
            }
            JSObject response;
            try {
                // A logout that fails in transit still queues the revoke so the server session can
                // be ended later; the exception then reaches the outer catch, which locks again
                // and rejects.
                response = perform(path, method, body, expectedSession);
            } catch (Exception failure) {
                if (logoutRequest) queueRevoke(expectedAccount, expectedSession);
                throw failure;
            }
            // When the server gave a status that RevokeQueue treats as worth retrying, the old
            // session is also queued for revocation.
            if (logoutRequest && RevokeQueue.shouldRetry(response.getInt("status"))) {
                queueRevoke(expectedAccount, expectedSession);
            }
            String persistedAccount = null;
            // The check and any session write happen under the same lock the other methods use, so
            // no switch can slip in between the comparison and the save.
            synchronized (NativeStore.LOCK) {
                // Example: the request starts with account A active, the user activates B before
                // the reply arrives, so the active account no longer equals A and the reply
                // becomes a 401 with a "Session changed" detail. The encoding flag is removed so
                // the caller reads the JSON detail instead of decoding base64.
                if (expectedSession != null && (!Objects.equals(
                        expectedAccount, NativeStore.activeAccount(getContext()))
                        || expectedGeneration != NativeStore.generation(getContext()))
                        && !authenticationRequest
                        && !logoutRequest) {
                    response.put("status", 401);
                    response.put("body", new JSONObject().put("detail", "Session changed"));
                    response.remove("encoding");
                } else if (GoogleSignInPolicy.opensSession(path, response.getInt("status"))) {
                    // The body is already a JSONObject when perform parsed a JSON content type;
                    // otherwise the text is parsed here, and text that is not a JSON object throws
                    // into the outer catch.
                    JSONObject result = response.opt("body") instanceof JSONObject value
                            ? value : new JSONObject(String.valueOf(response.opt("body")));
                    JSONObject account = result.optJSONObject("account");
                    String accountId = account == null ? null : account.optString("id", null);
                    // A session is built only when the account id passes validAccount and the
                    // Set-Cookie data contain a jk_session with a usable expiry; otherwise the
                    // reply becomes a 502 so the web layer does not believe it is signed in.
                    JSONObject authenticated = validAccount(accountId)
                            ? cookieSession(response.optString("_setCookie", ""),
                                result.optString("csrf", ""))
                            : null;
                    if (authenticated != null) {
                        // The session is saved before the account is made active, and
                        // persistedAccount remembers it so upload scheduling can start after the
                        // call resolves.
                        NativeStore.saveSession(getContext(), accountId, authenticated);
                        NativeStore.setActive(getContext(), accountId);
                        persistedAccount = accountId;
                    } else {
                        response.put("status", 502);
                        response.put("body", new JSONObject().put("detail",
                                "Session cookie missing or invalid"));
                    }
                } else if (expectedSession != null && response.has("_setCookie")) {
                    // An authenticated response may rotate the session cookie; keep the
                    // stored CSRF unless a jk_csrf cookie replaces it.
                    JSONObject rotated = cookieSession(response.optString("_setCookie", ""),
                            expectedSession.optString("csrf", ""));
                    // cookieSession returns null when no valid jk_session is present, so a reply
                    // that only sets other cookies leaves the stored session unchanged.
                    if (rotated != null) NativeStore.saveSession(getContext(), expectedAccount, rotated);
                }
            }
            // The raw Set-Cookie data are removed on every path so they never reach the web layer.
            response.remove("_setCookie");
            call.resolve(response);
            // Runs after resolve and outside the lock, so the caller is answered before uploads
            // for the new account are scheduled.
            if (persistedAccount != null) UploadScheduler.afterLogin(getContext(), persistedAccount);
        } catch (Exception exception) {
            // A failure after perform, such as a bad sign-in body, still leaves a logout locked.
            if (logoutRequest) {
                NativeStore.lock(getContext());
            }
            call.reject("Native request failed safely", exception);
        }
    }

    /**
     * Asks the Credential Manager for a Sign in with Google ID token with the caller's nonce. The
     * client id and nonce are checked by GoogleSignInPolicy first; the result is delivered on the
     * main executor, and only the token string is returned to the caller for the server to verify.
     */
    @PluginMethod
    public void googleSignIn(PluginCall call) {
        String serverClientId = call.getString("serverClientId", "");
        String nonce = call.getString("nonce", "");
        if (!GoogleSignInPolicy.validClientId(serverClientId)
                || !GoogleSignInPolicy.validNonce(nonce)) {
            call.reject(GoogleSignInPolicy.message(GoogleSignInPolicy.INVALID),
                    GoogleSignInPolicy.INVALID);
            return;
        }
        AppCompatActivity activity = getActivity();
        // The credential request needs an activity; without one the call fails with the FAILED
        // code.
        if (activity == null) {
            call.reject(GoogleSignInPolicy.message(GoogleSignInPolicy.FAILED), GoogleSignInPolicy.FAILED);
            return;
        }
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId)
                .setNonce(nonce)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        CredentialManager manager = CredentialManager.create(activity);
        manager.getCredentialAsync(activity, request, new CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                Credential credential = result.getCredential();
                String token = null;
                // Only a custom credential of the Google ID token type is read; any other type, or
                // a failure while parsing its data, leaves token null before the validIdToken
                // check.
                if (credential instanceof CustomCredential custom
                        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) {
                    try {
                        // The ID token itself is verified by the server.
                        token = GoogleIdTokenCredential.createFrom(custom.getData())
                                .getIdToken();
                    } catch (Exception ignored) {
                        token = null;
                    }
                }
                if (!GoogleSignInPolicy.validIdToken(token)) {
                    call.reject(GoogleSignInPolicy.message(GoogleSignInPolicy.FAILED), GoogleSignInPolicy.FAILED);
                    return;
                }
                JSObject response = new JSObject();
                response.put("idToken", token);
                call.resolve(response);
            }

            @Override
            public void onError(GetCredentialException exception) {
                // The same code is used as the reject code and as the key for the message text.
                String code = GoogleSignInPolicy.errorCode(exception);
                call.reject(GoogleSignInPolicy.message(code), code);
            }
        });
    }

    /**
     * Stores the old session's cookie, CSRF token and expiry in the revoke queue and schedules a
     * RevokeWorker job with ExistingWorkPolicy.KEEP, so an existing job with that identity is left
     * running. It returns at once when the account, session or cookie is absent, and all
     * exceptions are swallowed.
     */
    private void queueRevoke(String accountId, JSONObject session) {
        if (accountId == null || session == null
                || session.optString("cookie", "").isEmpty()) return;
        try {
            String id = NativeStore.revokes(getContext()).add(accountId,
                    session.optString("cookie"), session.optString("csrf", ""),
                    session.optLong("expiresAtMs", 0));
            RevokeWorker.enqueue(getContext(), accountId, id, ExistingWorkPolicy.KEEP);
        } catch (Exception ignored) {
            // Revocation is best effort; the lock has already happened.
        }
    }

    /**
     * Makes a saved session the active one. For the already active account only the stored expiry
     * is checked and uploads resume, with no network call. For another account the saved cookie is
     * verified online via /api/auth/me, the reply must be ok and name the same account id, and the
     * session is stored and activated only if the generation has not moved since the method began.
     */
    @PluginMethod
    public void activate(PluginCall call) {
        String accountId = call.getString("accountId", "");
        if (!validAccount(accountId)) {
            call.reject("Invalid account");
            return;
        }
        try {
            // Captured before the network call so the check under the lock can detect a lock or
            // switch that happened during verification.
            long generation = NativeStore.generation(getContext());
            JSONObject session = NativeStore.session(getContext(), accountId);
            if (session == null || session.optString("cookie", "").isEmpty()) {
                call.reject("Authentication required");
                return;
            }
            if (accountId.equals(NativeStore.activeAccount(getContext()))) {
                // A session without expiresAtMs reads as 0 and therefore counts as expired.
                if (session.optLong("expiresAtMs", 0L) <= System.currentTimeMillis()) {
                    call.reject("Session expired; sign in online");
                    return;
                }
                resumeUploads(accountId);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("accountId", accountId);
                call.resolve(result);
                return;
            }
            // Verify the saved session online before making another account active.
            JSObject response = perform("/api/auth/me", "GET", new JSONObject(), session);
            if (response.getInt("status") != 200) {
                call.reject("Online account verification required");
                return;
            }
            // The body is a parsed JSONObject when the reply had a JSON content type and otherwise
            // text to parse here; a non-object body throws into the catch.
            JSONObject result = response.get("body") instanceof JSONObject value ? value
                    : new JSONObject(String.valueOf(response.get("body")));
            JSONObject account = result.optJSONObject("account");
            if (!result.optBoolean("ok") || account == null
                    || !accountId.equals(account.optString("id"))) {
                call.reject("Saved session does not match requested account");
                return;
            }
            // Keep the stored CSRF unless the server returns a new one.
            if (!result.optString("csrf", "").isEmpty()) {
                session.put("csrf", result.optString("csrf"));
            }
            synchronized (NativeStore.LOCK) {
                if (generation != NativeStore.generation(getContext())) {
                    call.reject("Session changed during verification");
                    return;
                }
                NativeStore.saveSession(getContext(), accountId, session);
                NativeStore.setActive(getContext(), accountId);
            }
            resumeUploads(accountId);
            JSObject activated = new JSObject();
            activated.put("ok", true);
            activated.put("accountId", accountId);
            call.resolve(activated);
        } catch (Exception exception) {
            call.reject("Account verification failed", exception);
        }
    }

    /**
     * A failure to recover or schedule uploads is swallowed so the revoke scheduling after it
     * still runs.
     */
    private void resumeUploads(String accountId) {
        try {
            UploadScheduler.recoverAndSchedule(getContext(), accountId);
        } catch (Exception ignored) {
            // Revokes are still scheduled below.
        }
        UploadScheduler.scheduleRevokes(getContext(), accountId);
    }

    /**
     * Locks the store with no argument checks and always reports ok.
     */
    @PluginMethod
    public void lock(PluginCall call) {
        NativeStore.lock(getContext());
        JSObject response = new JSObject();
        response.put("ok", true);
        call.resolve(response);
    }

    /**
     * Resolves first and then finishes the activity, or moves its task to the back when
     * "background" is true, on the UI thread, so the promise settles before the activity goes
     * away. A missing flag means finish.
     */
    @PluginMethod
    public void exitApp(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable");
            return;
        }
        boolean moveToBackground = Boolean.TRUE.equals(
                call.getBoolean("background", false));
        JSObject response = new JSObject();
        response.put("ok", true);
        call.resolve(response);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (moveToBackground) activity.moveTaskToBack(true);
                else activity.finish();
            }
        });
    }

    /**
     * Stores a JPEG and its metadata in the photo archive for the active account. The image must
     * decode from base64, be 4 bytes to 12 MiB, start with the JPEG start-of-image bytes FF D8 and
     * have header dimensions validateJpeg accepts, and the metadata must pass validateMetadata;
     * ownership is checked again under the lock before the write.
     */
    @PluginMethod
    public void photoPut(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String photoId = call.getString("photoId", "");
        String imageBase64 = call.getString("imageBase64", "");
        JSObject metadata = call.getObject("metadata", new JSObject());
        if (!validAccount(accountId) || !validId(photoId)
                || imageBase64.isEmpty() || metadata == null) {
            call.reject("Invalid photo archive request");
            return;
        }
        if (!owner(accountId)) {
            call.reject("Activate the matching account first");
            return;
        }
        try {
            byte[] jpeg = B64.decode(imageBase64);
            // Example: a 3-byte payload fails the length test; a 5 MiB payload starting FF D8
            // passes this test and goes on to the header check.
            if (jpeg.length < 4 || jpeg.length > MAX_PHOTO_BYTES
                    || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                throw new IllegalArgumentException("Photo must be JPEG <=12 MiB");
            }
            validateJpeg(jpeg);
            validateMetadata(metadata);
            synchronized (NativeStore.LOCK) {
                // Decoding and validation ran without the lock, so the account is checked again
                // right before the write.
                if (!owner(accountId)) {
                    throw new SecurityException("Active account changed");
                }
                NativeStore.photos(getContext()).put(accountId, photoId, jpeg, metadata);
            }
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (Exception exception) {
            call.reject("Could not save encrypted photo", exception);
        }
    }

    /**
     * Reads the archived photo without the lock, then under the lock confirms that the generation
     * and active account still match before anything is returned. A missing photo gives found
     * false; a found photo gives its base64 image and metadata with no found key.
     */
    @PluginMethod
    public void photoGet(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String photoId = call.getString("photoId", "");
        if (!validAccount(accountId) || !validId(photoId)) {
            call.reject("Invalid photo archive request");
            return;
        }
        long startGeneration = NativeStore.generation(getContext());
        try {
            PhotoArchive.Photo photo = NativeStore.photos(getContext()).get(accountId, photoId);
            synchronized (NativeStore.LOCK) {
                if (startGeneration != NativeStore.generation(getContext())
                        || !accountId.equals(NativeStore.activeAccount(getContext()))) {
                    call.reject("Active account changed");
                    return;
                }
                JSObject response = new JSObject();
                if (photo == null) {
                    response.put("found", false);
                } else {
                    response.put("imageBase64", B64.encode(photo.jpeg));
                    response.put("metadata", photo.metadata);
                }
                call.resolve(response);
            }
        } catch (Exception exception) {
            call.reject("Could not read encrypted photo", exception);
        }
    }

    /**
     * Deletes from the active account's archive rather than the caller's. The supplied accountId
     * is optional, but if given it must equal the active account; with no active account
     * validAccount(null) is false and the call is rejected.
     */
    @PluginMethod
    public void photoDelete(PluginCall call) {
        String photoId = call.getString("photoId", "");
        String suppliedAccount = call.getString("accountId", "");
        String accountId = NativeStore.activeAccount(getContext());
        if (!validId(photoId) || !validAccount(accountId)
                || (suppliedAccount != null && !suppliedAccount.isEmpty()
                && !suppliedAccount.equals(accountId))) {
            call.reject("Invalid photo delete request");
            return;
        }
        try {
            boolean deleted;
            synchronized (NativeStore.LOCK) {
                if (!accountId.equals(NativeStore.activeAccount(getContext()))) {
                    throw new SecurityException("Active account changed");
                }
                deleted = NativeStore.photos(getContext()).delete(accountId, photoId);
            }
            JSObject response = new JSObject();
            response.put("deleted", deleted);
            call.resolve(response);
        } catch (Exception exception) {
            call.reject("Could not delete encrypted photo", exception);
        }
    }

    /**
     * Checks ownership and records the generation under the lock. On API 28 and below without
     * storage permission it saves that generation and asks for permission, continuing in
     * mediaWritePermissionResult; otherwise it exports at once.
     */
    @PluginMethod
    public void photoExport(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String photoId = call.getString("photoId", "");
        long generation;
        synchronized (NativeStore.LOCK) {
            if (!owner(accountId) || !validId(photoId)) {
                call.reject("Invalid photo export request");
                return;
            }
            generation = NativeStore.generation(getContext());
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            exportPermissions.put(call.getCallbackId(), generation);
            requestPermissionForAlias("mediaWrite", call, "mediaWritePermissionResult");
            return;
        }
        exportPhoto(call, accountId, photoId, generation);
    }

    /**
     * Runs when the permission prompt returns. The arguments are read again and the saved
     * generation is consumed, so a switch or lock during the prompt, or a missing entry, rejects
     * the export before the grant is even checked.
     */
    @PermissionCallback
    private void mediaWritePermissionResult(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String photoId = call.getString("photoId", "");
        Long generation = exportPermissions.remove(call.getCallbackId());
        if (!owner(accountId) || !validId(photoId)
                || !exportGenerationMatches(generation, NativeStore.generation(getContext()))) {
            call.reject("Active account changed or invalid export request");
            return;
        }
        if (getPermissionState("mediaWrite") != PermissionState.GRANTED) {
            call.reject("Gallery export denied: storage permission required");
            return;
        }
        // exportGenerationMatches has already ensured the saved value is non-null, so unboxing it
        // here cannot fail.
        exportPhoto(call, accountId, photoId, generation);
    }

    /**
     * Writes one JPEG into the shared gallery. The image comes from the caller's imageBase64 when
     * given, decoded by PhotoExportImage with the 12 MiB cap and paired with the call's metadata,
     * or else from the archive. The item is created pending on API 29 and later, written, tagged
     * with EXIF location data, and published only if account and generation still match; any
     * failure deletes the created item.
     */
    private void exportPhoto(PluginCall call, String accountId, String photoId, long generation) {
        Uri uri = null;
        try {
            byte[] jpeg;
            JSONObject metadata;
            if (!ownerGeneration(accountId, generation)) throw new SecurityException("Active account changed");
            PhotoArchive.Photo photo = NativeStore.photos(getContext()).get(accountId, photoId);
            String imageBase64 = call.getString("imageBase64", "");
            // An archived photo is required only when the caller did not send an image.
            if (photo == null && imageBase64.isEmpty()) {
                call.reject("Archived photo not found");
                return;
            }
            jpeg = imageBase64.isEmpty() ? photo.jpeg
                    : PhotoExportImage.decode(imageBase64, MAX_PHOTO_BYTES);
            metadata = imageBase64.isEmpty() ? photo.metadata : call.getObject("metadata", new JSObject());
            // Validate the chosen frame before any gallery item is created.
            validateJpeg(jpeg);
            validateMetadata(metadata);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "JagaKebond-" + photoId + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // On API 29 and later the pending flag keeps the item hidden from other apps until the
            // final update clears it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/JagaKebond");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            uri = getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("MediaStore did not create an export item");
            // Mode "w" writes the full JPEG before EXIF tags are added through a separate
            // descriptor.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("Could not open export output");
                output.write(jpeg);
            }
            // Write GPS and location source into the exported item's own EXIF.
            validateJpeg(jpeg);
            // Coordinates are checked again before they are written as EXIF. Example: lat 91
            // throws, and the catch deletes the half-made item.
            if (metadata.has("lat") && metadata.has("lng") && !metadata.isNull("lat") && !metadata.isNull("lng")) {
                double lat = metadata.getDouble("lat");
                double lng = metadata.getDouble("lng");
                if (!Double.isFinite(lat) || !Double.isFinite(lng) || lat < -90 || lat > 90
                        || lng < -180 || lng > 180) {
                    throw new IllegalArgumentException("Invalid GPS coordinates");
                }
                try (ParcelFileDescriptor descriptor =
                        getContext().getContentResolver().openFileDescriptor(uri, "rw")) {
                    if (descriptor == null) throw new IOException("Could not open EXIF output");
                    ExifInterface exif = new ExifInterface(descriptor.getFileDescriptor());
                    exif.setLatLong(lat, lng);
                    String source = metadata.optString("locationSource", "");
                    // Only the manual and plot sources are recorded in the EXIF user comment;
                    // other sources get coordinates only.
                    if ("manual".equals(source) || "plot".equals(source)) {
                        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "locationSource=" + source);
                    }
                    exif.saveAttributes();
                }
            } else {
                // Without coordinates, a manual or plot source is still written as a user comment;
                // other sources leave the EXIF untouched.
                String source = metadata.optString("locationSource", "");
                if ("manual".equals(source) || "plot".equals(source)) {
                    try (ParcelFileDescriptor descriptor =
                            getContext().getContentResolver().openFileDescriptor(uri, "rw")) {
                        if (descriptor == null) throw new IOException("Could not open EXIF output");
                        ExifInterface exif = new ExifInterface(descriptor.getFileDescriptor());
                        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "locationSource=" + source);
                        exif.saveAttributes();
                    }
                }
            }
            // Final ownership check before publishing. Below API 29 nothing is pending, so the
            // check only decides between resolving and deleting the item.
            synchronized (NativeStore.LOCK) {
                if (!ownerGeneration(accountId, generation)) {
                    throw new SecurityException("Active account changed before export publish");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // The update must touch exactly one row; any other count is treated as a
                    // failed publish and the item is deleted.
                    if (getContext().getContentResolver().update(uri, done, null, null) != 1) {
                        throw new IOException("Could not publish completed gallery item");
                    }
                }
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("uri", uri.toString());
                call.resolve(result);
            }
        } catch (Exception exception) {
            // Deletes only an item this call created, so a failure before the insert leaves the
            // gallery as it was.
            if (uri != null) {
                try {
                    getContext().getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                    // Best effort removal of the unfinished gallery item.
                }
            }
            call.reject("Gallery export failed", exception);
        }
    }

    /**
     * Reads a draft without the lock, then under the lock confirms the account and generation are
     * unchanged before returning it. A PayloadException is reported as a missing photo or an
     * unreadable photo depending on its missing flag.
     */
    @PluginMethod
    public void draftGet(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String clientRequestId = call.getString("clientRequestId", "");
        if (!owner(accountId) || !validId(clientRequestId)) {
            call.reject("Activate matching account and provide valid draft id");
            return;
        }
        long generation = NativeStore.generation(getContext());
        try {
            OutboxStore.Draft draft = NativeStore.outbox(getContext())
                    .readDraft(accountId, clientRequestId);
            synchronized (NativeStore.LOCK) {
                if (!ownerGeneration(accountId, generation)) {
                    call.reject("Active account changed");
                    return;
                }
                if (draft == null) {
                    call.reject("Draft not found");
                    return;
                }
                JSObject response = new JSObject();
                response.put("draft", draftJson(accountId, draft));
                call.resolve(response);
            }
        } catch (OutboxStore.PayloadException payloadError) {
            call.reject(payloadError.missing
                    ? "Draft photo is missing" : "Draft photo is unreadable", payloadError);
        } catch (Exception exception) {
            call.reject("Could not read draft", exception);
        }
    }

    /**
     * Builds the public form of a draft with its image. When the stored image is not available as
     * bytes the raw base64 text is returned as is; otherwise the bytes are encoded.
     */
    private static JSONObject draftJson(String accountId, OutboxStore.Draft draft)
            throws Exception {
        JSONObject meta = draft.meta;
        JSONObject out = new JSONObject();
        out.put("accountId", accountId);
        out.put("clientRequestId", meta.optString("clientRequestId"));
        out.put("fields", meta.optJSONObject("fields"));
        out.put("createdMs", meta.optLong("createdMs"));
        out.put("status", meta.optString("status", "pending"));
        if (draft.image == null) {
            out.put("imageBase64", draft.rawBase64);
        } else {
            out.put("imageBase64", B64.encode(draft.image));
        }
        copyOptional(meta, out);
        return out;
    }

    /**
     * Copies only keys that exist in the source, with their values unchanged, so absent keys stay
     * absent in the output.
     */
    private static void copyOptional(JSONObject source, JSONObject target) throws Exception {
        if (source.has("jobId")) target.put("jobId", source.get("jobId"));
        if (source.has("error")) target.put("error", source.get("error"));
        if (source.has("nextAttemptAtMs")) target.put("nextAttemptAtMs", source.get("nextAttemptAtMs"));
        if (source.has("serverCode")) target.put("serverCode", source.get("serverCode"));
    }

    /**
     * Replaces an editable draft with new fields under a new clientRequestId and status "editing".
     * The new id must differ, must be unused and both must be valid; the old upload is cancelled
     * before the outbox replace, and the photo archive is updated afterwards, all under the lock
     * so no other writer sees the draft half moved.
     */
    @PluginMethod
    public void draftEdit(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String oldId = call.getString("clientRequestId", "");
        String newId = call.getString("newClientRequestId", "");
        JSObject fields = call.getObject("fields");
        if (!owner(accountId) || !validId(oldId) || !validId(newId)
                || oldId.equals(newId) || fields == null) {
            call.reject("Invalid draft edit");
            return;
        }
        try {
            synchronized (NativeStore.LOCK) {
                if (!owner(accountId)) {
                    call.reject("Active account changed");
                    return;
                }
                OutboxStore outbox = NativeStore.outbox(getContext());
                JSONObject old = outbox.meta(accountId, oldId);
                String oldStatus = old == null ? "" : old.optString("status");
                if (old == null || !editableStatus(oldStatus)) {
                    call.reject("Draft is not editable");
                    return;
                }
                if (outbox.meta(accountId, newId) != null) {
                    call.reject("New draft id already exists");
                    return;
                }
                JSONObject normalized = new JSONObject();
                // Every capture field name is written, with missing or null values as
                // JSONObject.NULL. Example: fields with one name set to 5 throws, so nothing is
                // replaced.
                for (String name : FIELDS) {
                    Object value = fields.has(name) && !fields.isNull(name) ? fields.get(name)
                            : JSONObject.NULL;
                    if (value != JSONObject.NULL && !(value instanceof String)) {
                        throw new IllegalArgumentException("Capture fields must be strings or null");
                    }
                    normalized.put(name, value);
                }
                // The normalized fields are checked with the same coordinate and location-source
                // rules as photo metadata.
                validateMetadata(normalized);
                UploadScheduler.cancel(getContext(), accountId, oldId);
                outbox.replace(accountId, oldId, newId, normalized, "editing");
                DraftLifecycle.afterReplace(NativeStore.photos(getContext()), accountId, oldId, newId);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("clientRequestId", newId);
                call.resolve(result);
            }
        } catch (Exception exception) {
            call.reject("Could not edit encrypted draft", exception);
        }
    }

    /**
     * Moves a draft from "editing" back to "pending" and schedules its upload with no delay and
     * ExistingWorkPolicy.KEEP; any other status is rejected.
     */
    @PluginMethod
    public void draftResume(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String id = call.getString("clientRequestId", "");
        if (!owner(accountId) || !validId(id)) {
            call.reject("Invalid draft resume");
            return;
        }
        try {
            synchronized (NativeStore.LOCK) {
                if (!owner(accountId)) {
                    call.reject("Active account changed");
                    return;
                }
                OutboxStore outbox = NativeStore.outbox(getContext());
                JSONObject meta = outbox.meta(accountId, id);
                if (meta == null || !"editing".equals(meta.optString("status"))) {
                    call.reject("Draft is not awaiting resume");
                    return;
                }
                outbox.update(accountId, id, row -> {
                    row.put("status", "pending");
                    return true;
                });
                UploadScheduler.enqueue(getContext(), accountId, id,
                        0L, ExistingWorkPolicy.KEEP);
                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            }
        } catch (Exception exception) {
            call.reject("Could not resume draft", exception);
        }
    }

    /**
     * Records a terminal outcome for a submitted draft. Only "failed", "cancelled" and "rejected"
     * are accepted, and the caller's jobId must equal the one stored on the draft; the error text,
     * empty when absent, is stored with the status.
     */
    @PluginMethod
    public void draftMark(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String id = call.getString("clientRequestId", "");
        String status = call.getString("status", "");
        // Because && binds tighter than ||, the call is rejected when the account is not the
        // owner, when the id is invalid, or when the status is none of the three terminal values.
        if (!owner(accountId) || !validId(id)
                || !"failed".equals(status) && !"cancelled".equals(status)
                && !"rejected".equals(status)) {
            call.reject("Invalid terminal draft update");
            return;
        }
        String error = call.getString("error", "");
        try {
            synchronized (NativeStore.LOCK) {
                if (!owner(accountId)) {
                    call.reject("Active account changed");
                    return;
                }
                OutboxStore outbox = NativeStore.outbox(getContext());
                JSONObject meta = outbox.meta(accountId, id);
                if (meta == null || !"submitted".equals(meta.optString("status"))) {
                    call.reject("Only submitted drafts can be marked terminal");
                    return;
                }
                String expectedJob = call.getString("jobId", "");
                if (expectedJob.isEmpty() || !expectedJob.equals(meta.optString("jobId", ""))) {
                    call.reject("Submitted job id mismatch");
                    return;
                }
                // Only a submitted draft with the matching job id is marked terminal.
                outbox.update(accountId, id, row -> {
                    row.put("status", status);
                    row.put("error", error);
                    return true;
                });
                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            }
        } catch (Exception exception) {
            call.reject("Could not persist terminal draft state", exception);
        }
    }

    /**
     * False for a malformed id or when no account is active, since the equality check then fails.
     */
    private boolean owner(String accountId) {
        return validAccount(accountId) && accountId.equals(NativeStore.activeAccount(getContext()));
    }

    /**
     * Adds the generation test, so a lock or switch after the snapshot fails the check even if the
     * same account is active again.
     */
    private boolean ownerGeneration(String accountId, long generation) {
        return owner(accountId) && generation == NativeStore.generation(getContext());
    }

    /**
     * A null snapshot means no pending export was recorded, which fails the match; otherwise the
     * Long is unboxed, so values are compared rather than references.
     */
    static boolean exportGenerationMatches(Long captured, long current) {
        return captured != null && captured == current;
    }

    /**
     * "submitted" and any status not listed here make a draft not editable.
     */
    static boolean editableStatus(String status) {
        return "pending".equals(status) || "blocked".equals(status)
                || "failed".equals(status) || "rejected".equals(status)
                || "cancelled".equals(status) || "editing".equals(status);
    }

    /**
     * Seven accepted provenance values; validateMetadata maps an absent or empty source to
     * "unknown" before this check.
     */
    static boolean validLocationSource(String source) {
        return "gps".equals(source) || "manual".equals(source)
                || "plot".equals(source) || "unknown".equals(source)
                || "camera-capture".equals(source)
                || "gallery-exif".equals(source)
                || "gallery-unknown".equals(source);
    }

    /**
     * Decodes only the image header, so no pixel memory is allocated. A header that cannot be read
     * leaves width or height at zero or below and is rejected, as is either side above 12,000 or
     * more than 100,000,000 pixels; example: 11,000 by 10,000 is 110,000,000 pixels and fails
     * although both sides are within bounds.
     */
    private static void validateJpeg(byte[] jpeg) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0
                || options.outWidth > 12_000 || options.outHeight > 12_000
                || (long) options.outWidth * options.outHeight > 100_000_000L) {
            throw new IOException("Invalid JPEG dimensions");
        }
    }

    static boolean validId(String value) {
        return value != null && ID.matcher(value).matches();
    }

    /**
     * Checks location metadata: latitude and longitude must both be present or both absent, finite
     * and within WGS84 ranges, the source must be one of the accepted values, and sources without
     * a measured fix cannot carry an accuracy value.
     */
    static void validateMetadata(JSONObject metadata) throws Exception {
        boolean hasCompleteCoordinateSet = pairedCoordinates(
                metadata.has("lat") && !metadata.isNull("lat"),
                metadata.has("lng") && !metadata.isNull("lng"));
        if (!hasCompleteCoordinateSet) throw new IllegalArgumentException("Latitude and longitude must be paired");
        boolean hasLat = metadata.has("lat") && !metadata.isNull("lat");
        if (metadata.has("lat") && hasLat != (metadata.has("lng") && !metadata.isNull("lng"))) {
            throw new IllegalArgumentException("Latitude and longitude must be paired");
        }
        // getDouble accepts numbers and numeric strings; any other value throws and rejects the
        // metadata.
        if (hasLat) {
            double lat = metadata.getDouble("lat");
            double lng = metadata.getDouble("lng");
            if (!Double.isFinite(lat) || !Double.isFinite(lng) || lat < -90 || lat > 90
                    || lng < -180 || lng > 180) {
                throw new IllegalArgumentException("Coordinates must be WGS84");
            }
        }
        // A JSON null comes back from optString as the text "null", so it is treated like an
        // absent source.
        String source = metadata.optString("locationSource", "unknown");
        if (source.isEmpty() || "null".equals(source)) {
            source = "unknown";
        }
        if (!validLocationSource(source)) {
            throw new IllegalArgumentException("Invalid location provenance");
        }
        // Example: source "manual" with accuracy 5 throws, while "gps" with accuracy 5 passes.
        if (("manual".equals(source) || "plot".equals(source)
                        || "unknown".equals(source)
                        || "gallery-unknown".equals(source))
                && metadata.has("accuracy") && !metadata.isNull("accuracy")) {
            throw new IllegalArgumentException(
                    "Manual/plot location cannot claim GPS accuracy");
        }
    }

    /**
     * Saves an upload draft for the active account and schedules it, after checking for an
     * unexpired session and a JPEG signature of acceptable size. A repeated clientRequestId is
     * idempotent only when the image hash and fields match the stored draft: nothing new is
     * written, and it is scheduled again unless already submitted. A different payload under the
     * same id is rejected.
     */
    @PluginMethod
    public void enqueue(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String id = call.getString("clientRequestId", "");
        String imageBase64 = call.getString("imageBase64", "");
        JSObject fields = call.getObject("fields");
        if (!validAccount(accountId) || !ID.matcher(id).matches()
                || imageBase64.isEmpty() || fields == null) {
            call.reject("Invalid upload draft");
            return;
        }
        if (!accountId.equals(NativeStore.activeAccount(getContext()))) {
            call.reject("Activate the matching account first");
            return;
        }
        try {
            JSONObject sessionCheck = NativeStore.session(getContext(), accountId);
            // A missing expiry reads as 0 and counts as expired, so the user must sign in online
            // before a draft is accepted.
            if (sessionCheck == null || sessionCheck.optLong("expiresAtMs", 0) <= System.currentTimeMillis()) {
                call.reject("Sign in again before saving an upload");
                return;
            }
            byte[] jpeg = B64.decode(imageBase64);
            // Only the size and the JPEG signature are checked here.
            if (jpeg.length < 4 || jpeg.length > MAX_PHOTO_BYTES
                    || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                call.reject("Image must be a JPEG between 4 bytes and 12 MiB");
                return;
            }
            synchronized (NativeStore.LOCK) {
                if (!accountId.equals(NativeStore.activeAccount(getContext()))) {
                    call.reject("Activate the matching account first");
                    return;
                }
                OutboxStore outbox = NativeStore.outbox(getContext());
                JSONObject normalized = new JSONObject();
                // Non-string values reject the call before anything is written, since the outbox
                // add comes later in this block.
                for (String name : FIELDS) {
                    Object value = fields.has(name) && !fields.isNull(name)
                            ? fields.get(name) : JSONObject.NULL;
                    if (value != JSONObject.NULL && !(value instanceof String)) {
                        call.reject("Capture fields must be strings or null");
                        return;
                    }
                    normalized.put(name, value);
                }
                JSONObject existing = outbox.meta(accountId, id);
                boolean alreadyAccepted = false;
                if (existing != null) {
                    // The stored imgSha is compared with a SHA-256 hex digest of the new bytes,
                    // and the fields through DraftLifecycle.sameFields.
                    if (!StoreNames.sha256Hex(jpeg).equals(existing.optString("imgSha"))
                            || !DraftLifecycle.sameFields(normalized, existing.optJSONObject("fields"))) {
                        call.reject("clientRequestId reused with different payload");
                        return;
                    }
                    alreadyAccepted = "submitted".equals(existing.optString("status"));
                } else {
                    outbox.add(accountId, id, normalized, System.currentTimeMillis(), "pending", jpeg);
                }
                // KEEP leaves an existing job for this draft in place, so a retry of enqueue does
                // not start a second upload.
                if (!alreadyAccepted) {
                    UploadScheduler.enqueue(getContext(), accountId, id,
                            0L, ExistingWorkPolicy.KEEP);
                }
                JSObject response = new JSObject();
                response.put("ok", true);
                response.put("clientRequestId", id);
                call.resolve(response);
            }
        } catch (Exception exception) {
            call.reject("Could not persist encrypted draft", exception);
        }
    }

    /**
     * Returns the active account's drafts without images, plus the quarantined count from the
     * listing; quarantinedApprox is added only when the listing marks that count as approximate.
     */
    @PluginMethod
    public void list(PluginCall call) {
        String accountId = call.getString("accountId", "");
        if (!validAccount(accountId) || !accountId.equals(NativeStore.activeAccount(getContext()))) {
            call.reject("Activate the matching account first");
            return;
        }
        try {
            OutboxStore.Listing listing = NativeStore.outbox(getContext()).list(accountId);
            JSONArray result = new JSONArray();
            for (JSONObject draft : listing.rows) {
                JSONObject publicDraft = new JSONObject();
                publicDraft.put("accountId", accountId);
                publicDraft.put("clientRequestId", draft.optString("clientRequestId"));
                publicDraft.put("fields", draft.optJSONObject("fields"));
                publicDraft.put("createdMs", draft.optLong("createdMs"));
                publicDraft.put("status", draft.optString("status", "pending"));
                copyOptional(draft, publicDraft);
                result.put(publicDraft);
            }
            JSObject response = new JSObject();
            response.put("drafts", result);
            response.put("quarantined", listing.quarantined);
            if (listing.quarantinedApprox) {
                response.put("quarantinedApprox", true);
            }
            call.resolve(response);
        } catch (Exception exception) {
            call.reject("Could not read encrypted drafts", exception);
        }
    }

    /**
     * Acknowledges quarantined drafts for the active account through the outbox.
     */
    @PluginMethod
    public void quarantineAck(PluginCall call) {
        String accountId = call.getString("accountId", "");
        if (!owner(accountId)) {
            call.reject("Activate the matching account first");
            return;
        }
        try {
            NativeStore.outbox(getContext()).acknowledgeQuarantine(accountId);
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (Exception exception) {
            call.reject("Could not acknowledge quarantined drafts", exception);
        }
    }

    /**
     * Cancels the draft's scheduled upload before taking the lock, then removes the draft from the
     * outbox and photo archive through DraftLifecycle under the lock.
     */
    @PluginMethod
    public void remove(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String id = call.getString("clientRequestId", "");
        if (!validAccount(accountId) || !accountId.equals(NativeStore.activeAccount(getContext()))
                || !ID.matcher(id).matches()) {
            call.reject("Draft owner or id invalid");
            return;
        }
        try {
            UploadScheduler.cancel(getContext(), accountId, id);
            synchronized (NativeStore.LOCK) {
                DraftLifecycle.remove(
                        NativeStore.outbox(getContext()), NativeStore.photos(getContext()), accountId, id);
            }
            JSObject response = new JSObject();
            response.put("ok", true);
            call.resolve(response);
        } catch (Exception exception) {
            call.reject("Could not remove draft", exception);
        }
    }

    static boolean validAccount(String value) {
        return value != null && ACCOUNT.matcher(value).matches();
    }

    /**
     * Rejects text with a backslash, "#", "@", "..", CR or LF, or an encoded slash or backslash in
     * any letter case. Example: "/api/farms/a..b" and "x=%2F" are both refused.
     */
    private static boolean unsafeText(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT);
        return raw.contains("\\") || raw.contains("#") || raw.contains("@")
                || raw.contains("..") || lower.contains("%2f")
                || lower.contains("%5c") || raw.contains("\r") || raw.contains("\n");
    }

    /**
     * Accepts only limit and cursor pairs, each at most once, with at least one present. Example:
     * "limit=50&cursor=ab%2Fc" passes, while "limit=0", "limit=600", "limit=5&limit=6", "x=1" and
     * a trailing "&" all fail; the -1 split keeps that trailing empty pair so it is seen and
     * rejected.
     */
    static boolean recordsQueryAllowed(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        boolean sawLimit = false;
        boolean sawCursor = false;
        for (String pair : raw.split("&", -1)) {
            if (pair.startsWith("limit=")) {
                String value = pair.substring("limit=".length());
                // Up to three digits keeps parseInt within range before the 1 to 500 bounds test.
                if (sawLimit || !value.matches("[0-9]{1,3}")) return false;
                int parsed = Integer.parseInt(value);
                if (parsed < 1 || parsed > 500) return false;
                sawLimit = true;
            } else if (pair.startsWith("cursor=")) {
                String value = pair.substring("cursor=".length());
                if (sawCursor || value.isEmpty() || value.length() > 1024
                        || value.contains("..")) return false;
                for (int index = 0; index < value.length(); index++) {
                    char character = value.charAt(index);
                    if (character == '%') {
                        // A percent sign needs two hex digits after it; example: a cursor ending
                        // in "%4" is refused, and the index then skips the two digits.
                        if (index + 2 >= value.length()
                                || Character.digit(value.charAt(index + 1), 16) < 0
                                || Character.digit(value.charAt(index + 2), 16) < 0) {
                            return false;
                        }
                        index += 2;
                        continue;
                    }
                    if (!(character >= 'A' && character <= 'Z')
                            && !(character >= 'a' && character <= 'z')
                            && !(character >= '0' && character <= '9')
                            && "-._~+=/".indexOf(character) < 0) return false;
                }
                sawCursor = true;
            } else {
                return false;
            }
        }
        return sawLimit || sawCursor;
    }

    /**
     * Decides whether a path and method may be proxied. The path must be relative, start with a
     * single slash, avoid the characters unsafeText refuses and parse as a relative URI with no
     * authority, fragment or percent escapes in the path; the method is then checked against a
     * fixed per-route table, and any unlisted route is refused.
     */
    static boolean allowed(String path, String method) {
        // A leading "//" would be read as a host authority, so it is refused before parsing.
        if (path == null || path.isEmpty() || path.charAt(0) != '/' || path.startsWith("//")) return false;
        int q = path.indexOf('?');
        String pathPart = q < 0 ? path : path.substring(0, q);
        String query = q < 0 ? null : path.substring(q + 1);
        // Only a GET to /api/records with a query takes the pagination check; other queries pass
        // only unsafeText here, and some routes below also require no query at all.
        boolean hasRecordsQuery = query != null && pathPart.equals("/api/records")
                && method.equals("GET");
        if (hasRecordsQuery) {
            // Only bounded limit/cursor pagination is accepted on the records list.
            if (!recordsQueryAllowed(query)) return false;
        } else if (query != null && unsafeText(query)) {
            return false;
        }
        if (unsafeText(pathPart)) return false;
        try {
            // When the records pagination was already checked only the path is parsed; otherwise
            // the whole string is parsed, so a query URI.create refuses, such as one with a space,
            // fails the route.
            URI parsed = URI.create(hasRecordsQuery ? pathPart : path);
            if (parsed.isAbsolute() || parsed.getRawAuthority() != null
                    || parsed.getRawFragment() != null || parsed.getRawPath() == null) {
                return false;
            }
            // No escaped route grammar is allowlisted. Rejecting every percent-encoded
            // path form blocks both encoded traversal and encoded slash shortcuts.
            if (parsed.getRawPath().contains("%")) return false;
        } catch (Exception ignored) {
            return false;
        }
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT")
                && !method.equals("PATCH") && !method.equals("DELETE")) return false;
        // Each route fixes its allowed methods and returns at once, so the order of these tests
        // matters only where patterns overlap.
        if (pathPart.equals("/api/auth/login") || pathPart.equals("/api/auth/register")) {
            return method.equals("POST");
        }
        if (pathPart.equals("/api/auth/google") || pathPart.equals("/api/auth/google/nonce")) {
            return method.equals("POST");
        }
        if (pathPart.equals("/api/auth/google/config")) return method.equals("GET");
        if (pathPart.equals("/api/auth/me")) return method.equals("GET");
        if (pathPart.equals("/api/auth/logout") || pathPart.equals("/api/auth/password")) {
            return method.equals("POST");
        }
        if (pathPart.equals("/api/recommendations")) {
            return method.equals("POST") && query == null;
        }
        if (pathPart.equals("/api/client-errors")) return method.equals("POST") && query == null;
        if (pathPart.equals("/api/telemetry")) return method.equals("GET");
        if (pathPart.equals("/api/queue/pending")) return method.equals("GET");
        if (pathPart.equals("/api/health")) return method.equals("GET");
        if (pathPart.equals("/api/daily")) return method.equals("GET") || method.equals("POST");
        if (pathPart.matches("/api/daily/[A-Za-z0-9_-]{1,128}")) return method.equals("DELETE");
        if (pathPart.equals("/api/farms")) return method.equals("GET") || method.equals("POST");
        if (pathPart.matches("/api/farms/[A-Za-z0-9_-]{1,128}")) return method.equals("PUT") || method.equals("DELETE");
        if (PHOTO_PATH.matcher(pathPart).matches()) return method.equals("GET");
        if (PHOTO_THUMBNAIL_PATH.matcher(pathPart).matches()) return method.equals("GET") && query == null;
        if (pathPart.equals("/api/analyze")) return method.equals("POST");
        if (pathPart.matches("/api/analyze/[A-Za-z0-9_-]{1,128}")) return method.equals("GET");
        if (pathPart.matches("/api/analyze/[A-Za-z0-9_-]{1,128}/ack")) return method.equals("POST");
        if (pathPart.matches("/api/analyze/[A-Za-z0-9_-]{1,128}/cancel")) return method.equals("POST");
        if (pathPart.matches("/api/records/[A-Za-z0-9_-]{1,128}/reanalyze")) {
            return method.equals("POST") && query == null;
        }
        if (pathPart.equals("/api/records")) return method.equals("GET") || method.equals("POST");
        if (pathPart.matches("/api/records/[A-Za-z0-9_-]{1,128}")) return method.equals("PUT") || method.equals("DELETE");
        return false;
    }

    /**
     * Sends one request and returns a JSObject with status, body, an optional content-type header
     * and the collected Set-Cookie data under "_setCookie". Connect and read timeouts come from
     * NativeHttp for the route, a Deadline wraps the connection for the whole exchange, and the
     * deadline is closed and the connection disconnected on every path.
     */
    private JSObject perform(String path, String method, JSONObject body, JSONObject session)
            throws Exception {
        String routePath = path.split("\\?", 2)[0];
        boolean binary = PHOTO_PATH.matcher(routePath).matches()
                || PHOTO_THUMBNAIL_PATH.matcher(routePath).matches();
        boolean thumbnailResponse = PHOTO_THUMBNAIL_PATH.matcher(routePath).matches();
        // Example: "/api/photos/abc/thumbnail" reads at most 16 KiB, "/api/photos/abc" at most 12
        // MiB, and any other route NativeHttp.MAX_JSON_BYTES.
        int responseBound = thumbnailResponse ? MAX_PHOTO_THUMBNAIL_BYTES
                : PHOTO_PATH.matcher(routePath).matches()
                        ? MAX_PHOTO_BYTES : NativeHttp.MAX_JSON_BYTES;
        int connectTimeout = NativeHttp.timeoutFor(routePath);
        HttpURLConnection connection = NativeHttp.open(path, method, connectTimeout, connectTimeout);
        // The cookie and CSRF headers are set only when the session has non-empty values, so
        // sign-in calls, which pass no session, go out without them.
        if (session != null && !session.optString("cookie", "").isEmpty()) {
            connection.setRequestProperty("Cookie", session.optString("cookie"));
        }
        if (session != null && !session.optString("csrf", "").isEmpty()) {
            connection.setRequestProperty("X-CSRF-Token", session.optString("csrf"));
        }
        Throwable failure = null;
        NativeHttp.Deadline deadline;
        try {
            // Full photos get a longer overall deadline than other routes.
            deadline = new NativeHttp.Deadline(connection,
                    PHOTO_PATH.matcher(routePath).matches() ? 300_000L : NativeHttp.deadlineFor(routePath));
        } catch (Throwable error) {
            connection.disconnect();
            throw error;
        }
        int status;
        byte[] responseBytes;
        String contentType;
        String setCookie;
        try {
            // POST, PUT and PATCH send the JSON body with a fixed length, so the exact byte count
            // is declared before writing.
            if (!method.equals("GET") && !method.equals("DELETE")) {
                byte[] requestBytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(requestBytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(requestBytes); }
            }
            status = connection.getResponseCode();
            // Status 400 and above are read from the error stream so the server's error body can
            // still be returned.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                responseBytes = NativeHttp.readBounded(input, responseBound);
            }
            contentType = connection.getHeaderField("Content-Type");
            // All Set-Cookie values are joined with newlines, the separator that
            // validSessionCookie and cookieSession split on; the status line's header key is null
            // and skipped.
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : header.getValue()) {
                        if (cookies.length() > 0) {
                            cookies.append('\n');
                        }
                        cookies.append(value);
                    }
                }
            }
            setCookie = cookies.length() == 0 ? null : cookies.toString();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            try {
                deadline.close();
            } catch (Throwable error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
            try {
                connection.disconnect();
            } catch (Throwable error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
            if (failure != null) {
                if (failure instanceof Exception checked) throw checked;
                if (failure instanceof Error fatal) throw fatal;
                throw new AssertionError(failure);
            }
        }
        String responseText = new String(responseBytes, StandardCharsets.UTF_8);
        JSObject response = new JSObject();
        response.put("status", status);
        // Only 2xx photo replies are base64; error replies from photo routes stay text so their
        // JSON detail can be parsed below.
        if ((binary || thumbnailResponse) && status >= 200 && status < 300) {
            response.put("body", B64.encode(responseBytes));
            response.put("encoding", "base64");
        } else {
            response.put("body", responseText);
        }
        if (contentType != null) {
            JSObject headers = new JSObject();
            headers.put("content-type", contentType);
            response.put("headers", headers);
            // JSON content is parsed as an object, then as an array, and is left as text when
            // neither parse works.
            if (!response.has("encoding") && contentType.toLowerCase(Locale.ROOT).contains("json")) {
                try { response.put("body", new JSONObject(responseText)); }
                catch (JSONException ignored) {
                    try { response.put("body", new JSONArray(responseText)); }
                    catch (JSONException ignoredTwo) { response.put("body", responseText); }
                }
            }
        }
        if (setCookie != null) response.put("_setCookie", setCookie);
        return response;
    }

    /**
     * Looks for a jk_session cookie with a non-empty value and decides by the first Max-Age or
     * Expires attribute on that line. Max-Age must be above zero and Expires must lie in the
     * future; a line with neither moves on to the next line, and no qualifying line gives false.
     * Example: "jk_session=abc; Max-Age=0" is false.
     */
    static boolean validSessionCookie(String setCookieHeader) {
        String cookie = setCookieHeader == null ? "" : setCookieHeader;
        for (String line : cookie.split("\\n")) {
            String pair = line.split(";", 2)[0].trim();
            if (!pair.startsWith("jk_session=") || pair.length() <= "jk_session=".length()) continue;
            String[] attributes = line.split(";");
            for (String attribute : attributes) {
                String candidate = attribute.trim();
                if (candidate.regionMatches(true, 0, "Max-Age=", 0, 8)) {
                    try { return Long.parseLong(candidate.substring(8).trim()) > 0; }
                    catch (NumberFormatException ignored) { return false; }
                }
                if (candidate.regionMatches(true, 0, "Expires=", 0, 8)) {
                    try {
                        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                                Locale.US).parse(candidate.substring(8).trim()).getTime()
                                > System.currentTimeMillis();
                    } catch (Exception ignored) { return false; }
                }
            }
        }
        return false;
    }

    /**
     * Builds the stored session from Set-Cookie data: cookie joins the jk_session and jk_csrf
     * pairs with "; ", expiresAtMs comes from the jk_session line's Max-Age or Expires, and csrf
     * starts as the supplied token. Example: "jk_session=s1; Max-Age=3600" and "jk_csrf=t9;
     * Path=/" give cookie "jk_session=s1; jk_csrf=t9", an expiry 3,600,000 ms from now and csrf
     * "t9".
     */
    static JSONObject cookieSession(String setCookieHeader, String csrf) throws Exception {
        if (!validSessionCookie(setCookieHeader)) return null;
        JSONObject session = new JSONObject();
        session.put("csrf", csrf);
        StringBuilder cookies = new StringBuilder();
        String cookieHeader = setCookieHeader == null ? "" : setCookieHeader;
        String sessionCookie = null;
        long expiresAtMs = 0;
        for (String line : cookieHeader.split("\\n")) {
            String pair = line.split(";", 2)[0].trim();
            if (pair.startsWith("jk_session=") || pair.startsWith("jk_csrf=")) {
                if (cookies.length() > 0) cookies.append("; ");
                cookies.append(pair);
                if (pair.startsWith("jk_session=")) {
                    sessionCookie = pair.substring("jk_session=".length());
                    String[] attributes = line.split(";");
                    for (String attribute : attributes) {
                        attribute = attribute.trim();
                        if (attribute.regionMatches(true, 0, "Max-Age=", 0, 8)) {
                            // Max-Age is added to the current time in milliseconds, while Expires
                            // is taken as an absolute time; the last of these attributes on the
                            // line sets the value.
                            try { expiresAtMs = System.currentTimeMillis()
                                    + TimeUnit.SECONDS.toMillis(
                                        Long.parseLong(attribute.substring(8).trim())); }
                            catch (NumberFormatException ignored) {}
                        } else if (attribute.regionMatches(true, 0, "Expires=", 0, 8)) {
                            try {
                                expiresAtMs = new SimpleDateFormat(
                                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                                        .parse(attribute.substring(8).trim()).getTime();
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }
        // A session cookie without a known expiry is rejected.
        if (sessionCookie == null || sessionCookie.isEmpty() || expiresAtMs == 0) return null;
        session.put("cookie", cookies.toString());
        session.put("expiresAtMs", expiresAtMs);
        // A jk_csrf cookie, when present, replaces the supplied CSRF token.
        String[] cookiePairs = cookies.toString().split(";\\s*");
        for (String pair : cookiePairs) {
            if (pair.startsWith("jk_csrf=")) session.put("csrf", pair.substring("jk_csrf=".length()));
        }
        return session;
    }

    /**
     * True when both coordinates are present or both are absent, false when only one of them is.
     */
    static boolean pairedCoordinates(boolean hasLat, boolean hasLng) {
        return hasLat == hasLng;
    }
}
