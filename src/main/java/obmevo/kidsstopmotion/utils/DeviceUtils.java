/*
 * Builds a device identifier of the form model-mac-serial, lowercased and with spaces removed.
 * getDeviceDRMId takes the model from Build, the Wi-Fi MAC from getLocalMacAddress, and the serial
 * number, or the Android id when the serial is unusable. getLocalMacAddress reads the MAC from the
 * connection info. If that is empty, it switches Wi-Fi on when it is off, reads up to two more
 * times, and switches Wi-Fi back off only if this call turned it on.
 */
package obmevo.kidsstopmotion.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Throws even when called through reflection, so the class can only be used through its static
     * methods.
     */
    private DeviceUtils(){
        throw new AssertionError();
    }

    /**
     * Builds the device id from model, MAC address and serial number
     * (or the Android id when the serial number is missing or a placeholder).
     * @param context
     *
     */
    public static String getDeviceDRMId(Context context){
        String deviceDRMId;

        String phoneModel = Build.MODEL;
        String mac = getLocalMacAddress(context);
        String phoneSN = getSerialNumber();

        if(GlobalUtil.isEmpty(phoneSN)||phoneSN.equals("unknown")||phoneSN.equals("123456789")||phoneSN.equals("12345678900")){
            phoneSN = getAndroidId(context);
        }
        // For example, model "Pixel 3", MAC "AABBCC112233" and serial "XYZ" give "Pixel
        // 3-AABBCC112233-XYZ". A null MAC is concatenated as the text "null".
        deviceDRMId = phoneModel+"-"+mac+"-"+phoneSN;
        // This undoes the uppercasing that tryGetMAC applies, so the result is
        // "pixel3-aabbcc112233-xyz". Only spaces are removed; other characters stay.
        deviceDRMId = deviceDRMId.toLowerCase().replaceAll(" ", "");
        Log.e("devlog", "get deviceDRMId first time="+deviceDRMId);
        return deviceDRMId;
    }

    public static String getLocalMacAddress(Context context) {

        String mac = null;
        boolean softOpenWifi = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mac = tryGetMAC(wifiManager);

        if (!GlobalUtil.isEmpty(mac)) {
            return mac;
        } else {

            softOpenWifi = tryOpenWifi(wifiManager);

            // The first read comes right after enabling and the second after a 100 ms pause, so at
            // most three reads happen in total, counting the one before the loop.
            int tryOpenTryMacCount = 2;
            for (int i = 0; i < tryOpenTryMacCount; i++) {
                if (i != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.e("devlog", "getLocalMacAddress try index="+i);
                mac = tryGetMAC(wifiManager);

                if (!GlobalUtil.isEmpty(mac)) {
                    break;
                }
            }

            // Restores the off state only when this call enabled Wi-Fi; if Wi-Fi was already on,
            // it is left on.
            if (softOpenWifi) {
                tryCloseWifi(wifiManager);
            }
        }
        return mac;
    }

    private static boolean tryOpenWifi(WifiManager wifiManager) {
        boolean softOpenWifi=false;
        int status = wifiManager.getWifiState();
        // Returns true only when it actually requests enabling. An adapter that is enabled or
        // enabling returns false, so the caller will not switch it off afterwards.
        if (status != WifiManager.WIFI_STATE_ENABLED && status != WifiManager.WIFI_STATE_ENABLING) {
            softOpenWifi= true;
            wifiManager.setWifiEnabled(true);
        }
        Log.e("devlog", "tryOpenWifi softOpenWifi="+softOpenWifi);

        return softOpenWifi;
    }

    private static void tryCloseWifi(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }

    private static String tryGetMAC(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac=null;
        if(wifiInfo != null && !GlobalUtil.isEmpty(wifiInfo.getMacAddress())){
            // Strips the colons and uppercases the address, e.g. "aa:bb:cc:11:22:33" becomes
            // "AABBCC112233".
            mac = wifiInfo.getMacAddress().replaceAll(":", "").trim().toUpperCase();
            Log.e("devlog", "get mac first time="+mac);
            return mac;
        }else{
            return null;
        }
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }
}
