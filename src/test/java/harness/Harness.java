/*
 * Builds the Robolectric device that the transfer-screen tests need: a local DriveServer whose
 * root URL is stored under DriveRootUrl, a com.google account holding a token for
 * DriveSession.SCOPE, an enabled Play services package and the notification permission. Tests
 * build intents with the static helpers and start the activity. They wait on it with await, then
 * read Drive back through the drive client made at construction. Each instance owns one server,
 * which stop must shut down.
 */
package harness;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatix.timerec.plugin3.gdrive.FileProviderActivity;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import drive.DriveServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import transfer.DriveSession;
import transfer.TransferRequest;

/** A device as the tests need it: a Google account with a token, Play services, the Drive stand-in. */
public final class Harness {
    public static final String ACCOUNT = "user@example.com";
    public static final String TOKEN = "token-1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final DriveServer server;
    public final Drive drive;

    public Harness() throws IOException {
        server = DriveServer.start();
        // commit writes synchronously, so the URL is stored before DriveSession.connect runs and
        // before any activity starts.
        app.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE).edit()
                .putString("DriveRootUrl", server.rootUrl()).commit();
        addAccount(TOKEN);
        // 20000000 is at or above PlayServicesConstants.requiredVersion (12451000), so the stub
        // checker returns 0. A version of 12450999 would give 2, and enabled false would give 3.
        installPlayServices(20000000, true);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        drive = DriveSession.connect(0, app, "test");
    }

    public void addAccount(String token) {
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token is stored only for DriveSession.SCOPE. Calling again with another token
        // replaces it for the same account.
        AccountManager.get(app).setAuthToken(account, DriveSession.SCOPE, token);
    }

    public void saveAccount() {
        app.getSharedPreferences("TimeRecPlugin3", Context.MODE_PRIVATE).edit().putString("AccountName", ACCOUNT).commit();
    }

    public void installPlayServices(long version, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(version);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A file in the app's cache, named name, holding text. */
    public java.io.File localFile(String name, String text) throws IOException {
        java.io.File file = new java.io.File(app.getExternalFilesDir(null), name);
        // Written as UTF-8 into the app's external files directory; an existing file of that name
        // is overwritten.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static Intent upload(Intent intent, int code, java.io.File file) {
        return intent.putExtra(TransferRequest.EXTRA + "ACTION_CODE", code)
                .setData(android.net.Uri.fromFile(file));
    }

    /** Download extras: the Drive file name (edition P) and the local path. */
    public static Intent download(Intent intent, String fileName, String localPath) {
        return intent.putExtra(TransferRequest.EXTRA + "FILE_NAME", fileName)
                .putExtra(TransferRequest.EXTRA + "LOCAL_PATH", localPath)
                .putExtra(TransferRequest.EXTRA + "EDITION", "P");
    }

    /** A file on the stand-in, named name and holding text, in a new folder; with its id and modifiedTime. */
    public File driveFile(String name, String text) throws IOException {
        // Each call makes its own folder named data, so two calls with one name give two files in
        // different folders. The result holds only id and modifiedTime.
        File folder = drive.files().create(new File().setName("data").setMimeType("application/vnd.google-apps.folder")).execute();
        return drive.files().create(new File().setName(name).setParents(List.of(folder.getId())),
                new ByteArrayContent("text/plain", text.getBytes(StandardCharsets.UTF_8))).setFields("id,modifiedTime").execute();
    }

    public File find(String q) throws IOException {
        // trashed=false is appended to every query. The server lists in creation order, so the
        // earliest-created match is used, and no match gives null.
        List<File> files = drive.files().list().setQ(q + " and trashed=false").execute().getFiles();
        // A second request fetches the fields the tests assert on, because a list without fields
        // returns only kind, id, name and mimeType per file.
        return files.isEmpty() ? null : drive.files().get(files.get(0).getId())
                .setFields("id,name,mimeType,description,parents,version").execute();
    }

    public String content(String fileId) throws IOException {
        // Reads the bytes via alt=media as UTF-8; the server answers 403 for Google-native types
        // such as folders.
        return new String(drive.files().get(fileId).executeMediaAsInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The message lines of the transfer screen. */
    public static List<TextView> messages(FileProviderActivity activity) {
        LinearLayout container = activity.findViewById(com.fendatix.timerec.plugin3.gdrive.R.id.fileProviderMessage);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child is cast to TextView, so any other view in the container throws
            // ClassCastException.
            views.add((TextView) container.getChildAt(i));
        }
        return views;
    }

    /** The transfer screen's message lines, each ended by a newline. */
    public static String lines(FileProviderActivity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView line : messages(activity)) {
            // An empty container gives an empty string; lines a and b give a, newline, b, newline.
            text.append(line.getText()).append('\n');
        }
        return text.toString();
    }

    /** Sends the intent as an ordered broadcast and returns its result extras. */
    public static Bundle orderedBroadcast(Context context, Intent intent) {
        Bundle[] result = new Bundle[1];
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // getResultExtras(true) makes an empty Bundle when none was set, so a delivered
                // broadcast never gives null; an undelivered one leaves null in the array.
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        // Idling the main looper delivers the broadcast, ending with this receiver, before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Runs the main looper until the condition holds, at most 60 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The deadline uses wall-clock time, not Robolectric's paused clock; fail throws
                // AssertionError and ends the test.
                fail("timed out");
            }
            try {
                // The sleeps give other threads, such as the server's pool, time to answer between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void stop() {
        server.stop();
    }

    /**
     * With {@code @Config(shadows = Harness.Reissuing.class)}: like a device's authenticator, the
     * AccountManager hands out a new token, the old one + "-new", once the old one is invalidated.
     */
    @Implements(AccountManager.class)
    public static class Reissuing extends ShadowAccountManager {
        @Implementation
        @Override
        protected void invalidateAuthToken(String accountType, String authToken) {
            super.invalidateAuthToken(accountType, authToken);
            // Sets the new token for ACCOUNT, whichever account held the old one: invalidating
            // token-1 makes token-1-new the next token for SCOPE.
            setAuthToken(new Account(ACCOUNT, accountType), DriveSession.SCOPE, authToken + "-new");
        }
    }
}
