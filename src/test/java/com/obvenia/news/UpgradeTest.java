/*
 * Checks the upgrade path of the about screen. Opening it checks the server for a newer release,
 * downloads the package to AppStorage's APK path and asks whether to install. Declining starts
 * nothing, while agreeing through the version row starts a view intent for the file. A refused
 * connection shows the network error, and DownloadHelper's URL escaping is checked on its own.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvenia.news.main.play.view.AboutActivity;
import com.obvenia.news.network.DownloadHelper;
import com.obvenia.news.util.AppStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpgradeTest extends AppTestBase {

    private static AlertDialog waitForDialog() throws Exception {
        // Returns once any dialog is showing, without checking its message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerReleaseIsDownloadedThenInstalledWhenTheUserAgrees() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The current version line is set when the screen is created, before the check's reply
        // arrives.
        assertEquals("Current version: 1.0.1", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        AlertDialog ask = waitForDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("1.0.2\n"));
        // The server log shows the package was requested before the question appeared.
        assertTrue(serverOutput.toString().contains("GET /upgrade/files/news-1.0.2.apk"));
        File apk = new File(AppStorage.getApkPath());
        // Files.readString decodes the file as UTF-8, and the file must begin with the text the
        // server sends for that release.
        assertTrue(Files.readString(apk.toPath()).startsWith("Placeholder package of release 1.0.2"));
        TextView newVersion = about.findViewById(R.id.newVersionText);
        assertEquals(View.VISIBLE, newVersion.getVisibility());
        assertEquals("1.0.2", newVersion.getText().toString());

        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining starts no activity.
        assertNull(nextStartedActivity());

        about.findViewById(R.id.versionLayout).performClick();
        // Clicking the version row shows the question again, and agreeing this time starts the
        // install.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getAbsolutePath(), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aRefusedConnectionShowsNetworkError() throws Exception {
        // Stopped before the screen is built, so the upgrade check's connection is refused.
        server.stop();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals(about.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
        // After the failure the version row is clickable again, so the check can be retried.
        assertTrue(about.findViewById(R.id.versionLayout).isClickable());
    }

    @Test
    public void aDownloadUrlKeepsItsEscapesAndEscapesItsSpaces() {
        // The existing %20 is kept as it is and only the raw space is encoded: news%201.0.2
        // beta.apk becomes news%201.0.2%20beta.apk.
        String url = "https://files.example/upgrade/files/news%201.0.2 beta.apk";
        assertEquals("https://files.example/upgrade/files/news%201.0.2%20beta.apk",
                DownloadHelper.createDownloadRequest(url, "dir", "news.apk").getUrl());
    }
}
