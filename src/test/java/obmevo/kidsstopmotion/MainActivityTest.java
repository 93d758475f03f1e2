/*
 * Tests the launcher screen's first start: the user agreement dialog, the request for storage,
 * camera and audio permissions, copying of bundled assets into the app folder, the upgrade check
 * against a product list, and the main menu. launch() starts MainActivity with the package's
 * launch intent, answerAgreement and answerPermissions act as the user, and launchAgreed agrees
 * only when the dialog shows. One server process runs for the whole class, and each test writes
 * the JSON it needs through serve(list(...)) before launching.
 */
package obmevo.kidsstopmotion;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import obmevo.kidsstopmotion.upgrade.UserAgreementDialog;
import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.ProductServerHelper.list;
import static obmevo.kidsstopmotion.ProductServerHelper.serve;
import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact set and order that answerPermissions expects the activity to request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server once for the class and sets the HTTP proxy properties that all
        // launches rely on.
        ProductServerHelper.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ProductServerHelper.stop();
    }

    /** Starts the app as the launcher does. */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app, agreeing when the agreement dialog shows. */
    private MainActivity launchAgreed() {
        MainActivity activity = launch();
        // getLatestDialog can still return a dialog from an earlier launch, so isShowing tells
        // whether this launch asked.
        if (ShadowDialog.getLatestDialog() instanceof UserAgreementDialog && ShadowDialog.getLatestDialog().isShowing()) {
            answerAgreement(true);
        }
        return activity;
    }

    /** Answers the agreement dialog shown by the start. */
    private static void answerAgreement(boolean agree) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog && dialog.isShowing());
        dialog.findViewById(agree ? R.id.agreement_ok_btn : R.id.agreement_cancel_btn).performClick();
        // Either button must dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Answers the pending permission request as the user would. */
    private void answerPermissions(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so granting needs no
        // fill. Denial fills it with PERMISSION_DENIED.
        int[] results = new int[PERMISSIONS.length];
        if (grant) {
            // The shadow application's permission state is set to match the result delivered, so
            // later permission checks agree with it.
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(app).denyPermissions(PERMISSIONS);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivers the result directly, as the system would after the user answered.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results);
    }

    private File stored(String relative) {
        return new File(GlobalUtil.getFilePath(app, "kidsstopmotion/" + relative));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static long agreementDialogsShown() {
        // Counts every agreement dialog shown so far in this test, across all launches.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UserAgreementDialog).count();
    }

    @Test
    public void firstStartAgreeAndGrantCopiesDefaultsChecksUpgradeAndIsRemembered() throws Exception {
        // Serves version 2 under this app's name. The test later expects an upgrade dialog from
        // it.
        serve(list(true, 3, app.getString(R.string.app_name), 2));
        MainActivity activity = launch();
        answerAgreement(true);
        answerPermissions(activity, true);

        final File mute = stored("default_back_audio/muteAudio.aac");
        final File green = stored("green_store/green12.jpg");
        final byte[] muteAsset = asset("default_audio/muteAudio.aac");
        final byte[] greenAsset = asset("green_store/green12.jpg");
        // The copy runs in the background. Lengths are compared first so a half-written file does
        // not pass, then the bytes are compared exactly.
        assertTrue(waitFor(() -> mute.length() == muteAsset.length && green.length() == greenAsset.length, 60000));
        assertArrayEquals(muteAsset, Files.readAllBytes(mute.toPath()));
        assertArrayEquals(greenAsset, Files.readAllBytes(green.toPath()));
        assertArrayEquals(asset("green_store/green10.jpg"), Files.readAllBytes(stored("green_store/green10.jpg").toPath()));
        // the upgrade check ran and found version 2
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));

        // next start: no agreement dialog, no permission request
        MainActivity again = launch();
        // One dialog across both launches means the second launch did not ask again.
        assertEquals(1, agreementDialogsShown());
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertFalse(again.isFinishing());
    }

    @Test
    public void disagreeOrRefusedPermissionsCloseTheApp() throws Exception {
        serve(list(true, 3, app.getString(R.string.app_name), 2));
        MainActivity activity = launch();
        answerAgreement(false);
        assertTrue(activity.isFinishing());
        // Disagreeing finishes the activity before any permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // disagreeing is not remembered: asked again, then permissions refused
        activity = launch();
        answerAgreement(true);
        answerPermissions(activity, false);
        assertTrue(activity.isFinishing());
        // The condition never holds, so this only idles the looper for about a second. Background
        // work gets time to run before the checks that nothing was copied and no upgrade was
        // offered.
        waitFor(() -> false, 1000);
        assertFalse(stored("default_back_audio/muteAudio.aac").exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeOfferedOnlyForANewerVersionOfThisApp() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        String name = app.getString(R.string.app_name);
        // another product's newer version, this app's own version, a list not in use
        for (String json : new String[]{list(true, 4, "Kids Paint", 9), list(true, 3, name, 1), list(false, 3, name, 9)}) {
            // Each pass overwrites the served file. Because the latest alert dialog stays set once
            // one shows, null after a later pass also means no earlier pass showed one.
            serve(json);
            launchAgreed();
            waitFor(() -> false, 1500);
            assertNull(json, ShadowAlertDialog.getLatestAlertDialog());
        }

        // Version 5 under this app's name is the only list here that should offer an upgrade.
        serve(list(true, 3, name, 5));
        MainActivity activity = launchAgreed();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());
        // The message is the upgrade_message string formatted with the version as text, "5".
        assertEquals(app.getString(R.string.upgrade_message, "5"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the button click runs and starts its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The positive button opens the list's downloadUrl with a view intent.
        assertEquals(Uri.parse("http://www.kidsapp.example/download/kidsstopmotion.apk"), view.getData());
    }

    @Test
    public void mainMenuOpensEachPage() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        serve(list(true, 3, "Kids Paint", 1));
        MainActivity activity = launchAgreed();
        // Each row holds a button id, the activity it must start, and the loadUrl extra expected,
        // or null when none is passed.
        Object[][] menu = {
                {R.id.video_bar, VideoModelActivity.class, null},
                {R.id.photo_bar, PhotoModelActivity.class, null},
                {R.id.gallery_bar, GalleryModelActivity.class, null},
                {R.id.bbs_bar, WebViewBbsActivity.class, null},
                {R.id.user_agreement_btn, WebViewComLandActivity.class, "file:///android_asset/user_agreement.htm"},
                {R.id.privacy_policy_btn, WebViewComLandActivity.class, "file:///android_asset/privacy_policy.htm"}};
        for (Object[] item : menu) {
            activity.findViewById((Integer) item[0]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            assertEquals(item[2], next.getStringExtra("loadUrl"));
        }
    }
}
