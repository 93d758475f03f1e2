/*
 * Checks the web screens: the agreement pages shown from app assets, and the forum screen. The
 * forum screen asks a product server for a product list and loads the forum URL only when that
 * list holds this app. ProductServerHelper starts the server once for the class and stops it after
 * the last test. Each forum test sets the server's answer with serve() before opening the screen.
 * WebViews are checked through Robolectric's ShadowWebView, which records loaded URLs and history
 * and lets the test call the screens' WebChromeClient directly.
 */
package obmevo.kidsstopmotion;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import obmevo.kidsstopmotion.utils.GlobalUtil;

import static obmevo.kidsstopmotion.ProductServerHelper.list;
import static obmevo.kidsstopmotion.ProductServerHelper.serve;
import static obmevo.kidsstopmotion.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ProductServerHelper.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ProductServerHelper.stop();
    }

    @Test
    public void agreementPagesShowTheNamedAssetAndBackLeaves() throws Exception {
        for (String page : new String[]{"user_agreement.htm", "privacy_policy.htm"}) {
            // Each named asset must exist and be non-empty, so the screen is pointed at a real
            // page.
            try (InputStream in = app.getAssets().open(page)) {
                assertTrue(in.read() != -1);
            }
            Intent intent = new Intent(app, WebViewComLandActivity.class).putExtra("loadUrl", "file:///android_asset/" + page);
            WebViewComLandActivity activity = Robolectric.buildActivity(WebViewComLandActivity.class, intent).setup().get();
            WebView webView = activity.findViewById(R.id.webview);
            assertEquals("file:///android_asset/" + page, shadowOf(webView).getLastLoadedUrl());
            // camera and microphone go to the page's own origin only
            assertEquals("granted", askCamera(webView, "file:///"));
            assertEquals("denied", askCamera(webView, "https://ads.example"));
            // Back on this screen finishes it.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    /** A camera request from a page of the origin, answered by the screen's WebChromeClient. */
    private static String askCamera(WebView webView, String origin) {
        // An array holds the answer so the anonymous class can set it; it stays none if the client
        // neither grants nor denies before returning.
        String[] answer = {"none"};
        // The client is called directly, so grant or deny must happen inside onPermissionRequest
        // for the answer to be seen.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    private WebViewBbsActivity openForum() {
        return Robolectric.buildActivity(WebViewBbsActivity.class).setup().get();
    }

    @Test
    public void forumLoadsThisProductsPageWithDeviceAndVersions() throws Exception {
        // Two products; only the one named like this app counts, so the URL must carry its id 3
        // and not 8.
        serve("{\"sucess\": true, \"data\": [{\"id\": 8, \"name\": \"Kids Paint\"}, {\"id\": 3, \"name\": \""
                + app.getString(R.string.app_name) + "\"}]}");
        WebViewBbsActivity activity = openForum();
        WebView webView = activity.findViewById(R.id.webview);
        final ShadowWebView shadow = shadowOf(webView);
        // The list is fetched in the background; the test waits up to 60 s for the first load.
        assertTrue(waitFor(() -> shadow.getLastLoadedUrl() != null, 60000));
        // The forum address plus the OS release, app version 1.0, the product id from the list and
        // the device id from GlobalUtil.
        String forum = "http://www.kidsapp.example/webcbrick/weixin/view?page=cbrickbbs&tab=video&os=android"
                + "&osversion=" + Build.VERSION.RELEASE + "&appversion=1.0&productid=3&device=android&deviceid="
                + GlobalUtil.getDeviceDRMId(app);
        assertEquals(forum, shadow.getLastLoadedUrl());

        // the page reports its loading progress; the bar shows it until 100, then only once
        ProgressBar bar = activity.findViewById(R.id.progress_loading);
        // Each step holds the reported progress, then the expected visibility and progress of the
        // bar. 40 shows the bar at 40, 100 hides it and leaves it at 40, and a later 30 neither
        // shows nor moves it.
        int[][] steps = {{40, View.VISIBLE, 40}, {100, View.GONE, 40}, {30, View.GONE, 40}};
        for (int[] step : steps) {
            shadow.getWebChromeClient().onProgressChanged(webView, step[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(step[1], bar.getVisibility());
            assertEquals(step[2], bar.getProgress());
        }

        // back from a page opened in the forum returns to the forum, back on the forum leaves
        shadow.pushEntryToHistory(forum);
        shadow.pushEntryToHistory("http://www.kidsapp.example/webcbrick/weixin/view?page=topic&id=12");
        activity.findViewById(R.id.navbar_back).performClick();
        assertEquals(forum, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.navbar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forumLoadsNothingWithoutThisProductAndBackLeaves() throws Exception {
        String name = app.getString(R.string.app_name);
        // Three answers that must not lead to a load: a list without this app, this app with the
        // first flag false, and a body that is not a list.
        for (String json : new String[]{list(true, 8, "Kids Paint", 1), list(false, 3, name, 1), "Not a list"}) {
            serve(json);
            WebViewBbsActivity activity = openForum();
            final WebView webView = activity.findViewById(R.id.webview);
            // Nothing signals a skipped load, so the test waits 1.5 s for the fetch to end before
            // checking that no URL was loaded.
            waitFor(() -> false, 1500);
            assertNull(json, shadowOf(webView).getLastLoadedUrl());
            activity.findViewById(R.id.navbar_back).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
