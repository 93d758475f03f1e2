/*
 * Base callback for GET requests: subclasses must handle the result string, and by default errors
 * are only logged.
 */
package obmevo.kidsstopmotion.utils;

import android.util.Log;

public abstract class IGetListener {
    public static final String TAG = IGetListener.class.getSimpleName();
    /**
     * get请求结果。
     * @param result
     */
    public abstract void httpReqResult(String result);

    /**
     * 请求出错。
     * @param ex
     */
    public void doError(Exception ex) {
        Log.e(TAG, ex.toString());
    }
}
