/*
 * A lazily created singleton that runs each GET on a new thread of its own and posts the outcome
 * to the main looper through one shared Handler. httpGet returns at once. Later, once per call,
 * the listener gets either the whole body as UTF-8 text or the exception, always on the main
 * thread. readUrl treats any status but 200 as an error.
 */
package obmevo.kidsstopmotion.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs HTTP requests on a background thread and hands the answer to the main thread.
 */
public class HttpConnector {
    private static final String TAG = HttpConnector.class.getSimpleName();
    private static HttpConnector mInstance;
    /**
     * Bound to the main looper, so listener callbacks may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HttpConnector() {
    }

    public static synchronized HttpConnector getInstance() {
        if (mInstance == null) {
            mInstance = new HttpConnector();
        }
        return mInstance;
    }

    public void httpGet(final String url, final IGetListener listener) {
        // Each call starts its own thread, and nothing here cancels it, so callers check their own
        // state when the result arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = readUrl(url);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.httpReqResult(result);
                        }
                    });
                } catch (final Exception e) {
                    // Every Exception ends up here: a malformed URL, a network failure or a
                    // non-200 status.
                    Log.e(TAG, "httpGet " + url + " failed: " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.doError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private String readUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any code but 200, such as 204 or 404, becomes an IOException and so reaches doError.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole body is held in memory and decoded as UTF-8, whatever charset the response
            // declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally releases the connection on the error paths too.
            conn.disconnect();
        }
    }
}
