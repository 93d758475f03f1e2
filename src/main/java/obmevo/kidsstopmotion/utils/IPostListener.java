/*
 * Base callback for POST requests: subclasses handle the result, and doError does nothing by
 * default.
 */
package obmevo.kidsstopmotion.utils;

public abstract class IPostListener {

    public static final String TAG = IPostListener.class.getSimpleName();

    /**
     * post请求结果。
     */
    public abstract void httpReqResult(String result);

    /**
     * 请求出错。
     */
    public void doError(){};
}
