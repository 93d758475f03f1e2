/*
 * Fetches a JSON product list over HTTP and compares the installed version code with the entry
 * whose name equals this app's app_name string. checkUpgrade starts the request, and HttpConnector
 * hands the body back on the main thread. There it is parsed into a ProductResponse, and the first
 * matching entry goes to compareVersion. A higher server code opens a dialog whose positive button
 * sends the download URL out as a view intent. Otherwise a short toast appears, but only when the
 * instance was built with showNewest.
 */
package obmevo.kidsstopmotion.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import obmevo.kidsstopmotion.R;
import obmevo.kidsstopmotion.entity.ProductInfo;
import obmevo.kidsstopmotion.entity.ProductResponse;
import obmevo.kidsstopmotion.utils.GsonUtil;
import obmevo.kidsstopmotion.utils.HttpConnector;
import obmevo.kidsstopmotion.utils.IGetListener;

/**
 * Reads the product list and offers the download when the server has a newer version of this app.
 */
public class UpgradeUtil {
    private static final String TAG = UpgradeUtil.class.getSimpleName();
    private static final String PRODUCT_URL = "http://www.kidsapp.example/webcbrick/api/product/enable/all.json";
    private final Activity mActivity;
    /**
     * When false, a server code equal to or below the installed one shows nothing at all.
     */
    private final boolean mShowNewest;

    /**
     * @param showNewest also tell the user when the installed version is the newest
     */
    public UpgradeUtil(Activity activity, boolean showNewest) {
        mActivity = activity;
        mShowNewest = showNewest;
    }

    public void checkUpgrade() {
        // HttpConnector posts this callback to the main looper, so the dialog and toast below can
        // be shown from it.
        HttpConnector.getInstance().httpGet(PRODUCT_URL, new IGetListener() {
            @Override
            public void httpReqResult(String result) {
                ProductResponse response = GsonUtil.parse(result, ProductResponse.class);
                // GsonUtil gives null for malformed JSON. A false flag or a missing list also ends
                // the check without any message, even with showNewest.
                if (response == null || !response.isSucess() || response.getData() == null) {
                    return;
                }
                String appName = mActivity.getString(R.string.app_name);
                List<ProductInfo> data = response.getData();
                for (ProductInfo productInfo : data) {
                    // Names must match exactly, case included, and only the first match is
                    // compared.
                    if (appName.equals(productInfo.getName())) {
                        compareVersion(productInfo);
                        break;
                    }
                }
            }
        });
    }

    private void compareVersion(final ProductInfo productInfo) {
        // The reply arrives some time after the request, so nothing is shown once the activity is
        // closing.
        if (mActivity.isFinishing()) {
            return;
        }
        int installedCode;
        try {
            // Flags 0 reads only the basic package info; versionCode is the installed integer
            // version.
            installedCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return;
        }
        Log.i("devlog", "upgrade installed=" + installedCode + " server=" + productInfo.getVersionCode());
        // The test is strictly greater: server 5 against installed 5 counts as newest, while
        // server 6 offers the update.
        if (productInfo.getVersionCode() > installedCode) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.upgrade_title)
                    .setMessage(mActivity.getString(R.string.upgrade_message, String.valueOf(productInfo.getVersionCode())))
                    .setPositiveButton(R.string.upgrade_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productInfo.getDownloadUrl()));
                            mActivity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.upgrade_later, null)
                    .show();
        } else if (mShowNewest) {
            Toast.makeText(mActivity, R.string.upgrade_newest, Toast.LENGTH_SHORT).show();
        }
    }
}
