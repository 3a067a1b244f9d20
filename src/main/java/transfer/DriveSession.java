/*
 * Builds a Drive API client for one Google account. The constructor blocks to get an OAuth token
 * for the drive.file scope, turns any failure or missing token into an IOException, and then
 * builds the client through connect. invalidate removes a token from AccountManager's cache, so
 * the next lookup fetches a new one.
 */
package transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;

/**
 * A Drive client for one account, with the account's OAuth token. The root URL comes from the
 * TimeRecPlugin3 setting DriveRootUrl.
 */
public final class DriveSession {
    /**
     * The scope in AccountManager's "oauth2:" form; it limits access to files the app creates or
     * opens.
     */
    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    public final Context context;
    public final String account;
    public final String token;
    public final Drive drive;

    public DriveSession(Context context, String account) throws IOException {
        this.context = context;
        this.account = account;
        try {
            // This call blocks and must not run on the main thread. With notifyAuthFailure set to
            // true, when user consent is needed, AccountManager posts a notification and returns
            // null instead of a token.
            this.token = AccountManager.get(context).blockingGetAuthToken(new Account(account, "com.google"), SCOPE, true);
        } catch (Exception e) {
            throw new IOException("No token for the account: " + e, e);
        }
        // A null token means consent is still pending, so construction fails here.
        if (token == null) {
            throw new IOException("No token for the account " + account);
        }
        this.drive = connect(0, context, token);
    }

    /** Kind 0: a Drive client sending the token as bearer; a null token sends no credentials. */
    public static Drive connect(int kind, Context context, String token) {
        // If the DriveRootUrl setting is unset, the client uses the library's default root.
        String rootUrl = context.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE)
                .getString("DriveRootUrl", Drive.DEFAULT_ROOT_URL);
        // kind is never read. A null token builds the client with no request initializer, so its
        // requests carry no credentials.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                token == null ? null : request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(rootUrl)
                .setApplicationName(context.getPackageName())
                .build();
    }

    public static void invalidate(Context context, String token) {
        // After this, a later blockingGetAuthToken for the account fetches a fresh token.
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
