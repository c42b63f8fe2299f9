/*
 * install clears deviceAccount and registers this class with the package manager as the credential
 * provider, so it must run before the app asks for credentials, and tests set deviceAccount
 * afterwards. onGetCredential answers only the first Google ID option in the request. It builds
 * the token from that option's server client id and nonce, valid for one hour from now.
 */
package norderio.bond.stubs;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google's sign-in service on the device, which is not to be had here. It is the
 * credential provider that androidx.credentials loads through its own mechanism (a service whose
 * meta-data names the provider class), with the framework credential service marked unavailable.
 * With a Google account on the device it issues an ID token for the requested client id and
 * nonce, signed so that the backend stand-in can verify it; with none it answers
 * NoCredentialException.
 */
public final class GoogleSignInStandIn implements CredentialProvider {
    /** The Google account signed in on the device, or null for none. */
    public static volatile String deviceAccount;

    public GoogleSignInStandIn(Context context) {}

    /**
     * Registers the provider with the app's package, as a provider's library manifest would, on a
     * device with no Google account yet.
     */
    static void install(Context app) {
        deviceAccount = null;
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = GoogleSignInStandIn.class.getName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY",
                GoogleSignInStandIn.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = deviceAccount;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())
                    && !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(option.getType())) continue;
            if (account == null) {
                executor.execute(() -> callback.onError(new NoCredentialException("No Google account on the device")));
                return;
            }
            try {
                GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(option.getRequestData());
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(account)
                        .setIdToken(idToken(google.getServerClientId(), google.getNonce(), account))
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
            }
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No matching credential option")));
    }

    static String idToken(String clientId, String nonce, String email) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        // Signed HS256 through BackendStandIn.sign, whereas real Google ID tokens carry RS256
        // signatures checked against Google's public keys.
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(new JSONObject().put("iss", "https://accounts.google.com")
                .put("aud", clientId).put("sub", email).put("email", email).put("nonce", nonce)
                .put("iat", now).put("exp", now + 3600).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + "." + BackendStandIn.sign(header + "." + claims);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
