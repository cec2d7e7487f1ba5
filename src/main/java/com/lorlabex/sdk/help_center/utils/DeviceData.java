/*
 * Collects device facts: total storage rounded up to a power of two, free space, RAM, network type
 * with client IP, app version name and Android ID. Several results are cached in public static
 * fields. Once a cache holds a non-empty or non-negative value, the system is not queried again,
 * so later changes are not seen. Most lookups use KGTools.getActivity() and swallow failures,
 * returning 0, an empty string or "unknown" instead of throwing.
 */
package com.lorlabex.sdk.help_center.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceData {

    /**
     * Cache filled by getVersionName. Empty means the value is not read yet or the lookup failed.
     */
    public static String APP_VERSION_NAME = "";
    /**
     * Cache for getNetworkType. Once set it is never cleared in this class.
     */
    public static String NETWORK_INFO = "";
    /**
     * Set only as a side effect of getNetworkType on a Wi-Fi or mobile connection, and stays empty
     * otherwise.
     */
    public static String CLIENT_IP = "";
    /**
     * -1 marks "not computed". getRomGB always stores at least 1, so it computes only once.
     */
    public static int ROM_GB = -1;

    public static int getRomGB() {

        // Adds the external volume's size, when mounted, to the system partition's size, each
        // truncated to whole GiB, then rounds the sum up.
        if (ROM_GB < 0) {

            int size = 0;

            try {

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File path = Environment.getExternalStorageDirectory();
                    StatFs statFs = new StatFs(path.getPath());
                    long blockSize = statFs.getBlockSize();
                    long blockCount = statFs.getBlockCount();
                    // The product is computed in long to avoid int overflow. For example,
                    // 15,000,000 blocks of 4096 bytes make 61,440,000,000 bytes, which truncates
                    // to 57 GiB.
                    long totalGB = blockCount * blockSize / 1024 / 1024 / 1024;
                    size = (int) totalGB;
                }

            } catch (Throwable ignore) {
            }

            try {

                File path = Environment.getRootDirectory();
                StatFs statFs = new StatFs(path.getPath());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                long totalGB = blockCount * blockSize / 1024 / 1024 / 1024;

                size += (int) totalGB;

            } catch (Throwable ignore) {
            }

            // round up to the next power of two
            int value = 1;
            // Example: 57 + 3 = 60 rounds up to 64. A size of 0, when both reads fail, yields 1.
            while (value < size) {
                value = value * 2;
            }
            ROM_GB = value;
        }

        return ROM_GB;
    }

    /**
     * Sums the free space, in MiB, of the first non-removable volume and the first removable
     * volume. When both lookups return the same path, that volume is counted once. After any
     * failure it returns what was summed so far.
     */
    public static int getRemainingStorageMB() {
        int validMB = 0;
        try {
            String memoryPath = getStoragePath(false);
            String sdcardPath = getStoragePath(true);

            StatFs memoryStatFs = new StatFs(memoryPath);
            // getAvailableBlocks returns an int, so the block size is cast to long to keep the
            // product from overflowing before the division.
            validMB += (int) (memoryStatFs.getAvailableBlocks() * (long) memoryStatFs.getBlockSize() / 1024 / 1024);
            // On a device with a single non-removable volume, getStoragePath(true) returns that
            // same last-read path. This check stops it being counted twice.
            if (!memoryPath.equals(sdcardPath)) {
                StatFs sdcardStatFs = new StatFs(sdcardPath);
                validMB += (int) (sdcardStatFs.getAvailableBlocks() * (long) sdcardStatFs.getBlockSize() / 1024 / 1024);
            }
        } catch (Throwable ignore) {
        }
        return validMB;
    }

    /**
     * Lists volumes through reflection on getVolumeList and returns the path of the first volume
     * whose isRemovable matches the argument.
     */
    private static String getStoragePath(boolean removable) {

        StorageManager storageManager = (StorageManager) KGTools.getActivity().getSystemService(Context.STORAGE_SERVICE);

        // last path read; returned when no volume matches or an error occurs
        String path = "";
        // Only the four reflection exceptions are caught below. Any other exception reaches the
        // caller, and getRemainingStorageMB catches it as a Throwable.
        try {

            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method mGetVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method mGetPath = volumeClass.getMethod("getPath");
            Method mIsRemovable = volumeClass.getMethod("isRemovable");
            Object result = mGetVolumeList.invoke(storageManager);
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                path = (String) mGetPath.invoke(storageVolumeElement);
                boolean isRemovable = (Boolean) mIsRemovable.invoke(storageVolumeElement);
                if (removable == isRemovable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static long getRamMB() {

        try {
            // From API 16 the total comes from ActivityManager in bytes. Older versions parse the
            // MemTotal line of /proc/meminfo, which is in kB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) KGTools.getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);

                // Example: 3,221,225,472 bytes gives 3072 MB.
                return memInfo.totalMem / 1024 / 1024;

            } else {
                FileInputStream stream = new FileInputStream("/proc/meminfo");
                int memTotal;
                // A parse result of -1 becomes 0 MB after the divisions below, because -1024 /
                // 1024 / 1024 truncates to 0.
                try {
                    //换成KB
                    memTotal = parseFileForValue("MemTotal", stream);
                } finally {
                    stream.close();
                }
                //KB 换成 MB
                return memTotal * 1024L / 1024L / 1024L;
            }
        } catch (Throwable ignore) {
        }

        // Returned whenever anything above throws.
        return 0L;
    }

    /**
     * Reads at most the first 1024 bytes, so the key must appear within them. Finds the key at the
     * start of a line and returns the first run of digits after it. Returns -1 when the read, the
     * key or the digits are missing, or when the digits overflow an int.
     */
    private static int parseFileForValue(String key, FileInputStream stream) {

        byte[] buffer = new byte[1024];
        int len;
        try {
            // At end of stream read returns -1, so the loop below never runs and -1 is returned.
            len = stream.read(buffer);
        } catch (IOException e) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            // The i == 0 test lets the first line match without a preceding newline.
            if (buffer[i] == '\n' || i == 0) {
                if (buffer[i] == '\n') {
                    i++;
                }
                for (int j = i; j < len; j++) {
                    int k = j - i;
                    // Any mismatched byte abandons this line. Matching is byte by byte and
                    // case-sensitive.
                    if (buffer[j] != key.charAt(k)) {
                        break;
                    }
                    if (k == key.length() - 1) {
                        // read the first number on the rest of the line
                        while (j < len && buffer[j] != '\n') {
                            if (buffer[j] >= '0' && buffer[j] <= '9') {
                                int start = j;
                                do {
                                    j++;
                                } while (j < len && buffer[j] >= '0' && buffer[j] <= '9');
                                // Example: for "MemTotal:        3951244 kB" the digit run 3951244
                                // is parsed.
                                String str = new String(buffer, 0, start, j - start);
                                try {
                                    return Integer.parseInt(str);
                                } catch (NumberFormatException e) {
                                    return -1;
                                }
                            }
                            j++;
                        }
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    public static String getNetworkType() {

        // The first non-empty result, including "no network" or "unknown", is returned from then
        // on, so later network changes are never picked up.
        if (!TextUtils.isEmpty(NETWORK_INFO)) {
            return NETWORK_INFO;
        }

        try {

            Activity activity = KGTools.getActivity();
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
            // With no active network it stores "no network" and leaves CLIENT_IP untouched.
            if (nwInfo == null) {
                NETWORK_INFO = "no network";
            } else {
                int netType = nwInfo.getType();
                if (netType == ConnectivityManager.TYPE_WIFI) {

                    NETWORK_INFO = "wifi";
                    try {
                        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // A failure reading the Wi-Fi address is only logged, and the type stays
                        // "wifi".
                        CLIENT_IP = intIP2StringIP(wm.getConnectionInfo().getIpAddress());
                    } catch (Exception e) {
                        KGLog.w("[sdk-log]", "[KGDevice|getSimpleNetworkType]==> get wifi ip failed", e);
                    }
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile results have the form generation/subtype name/subtype number, for
                    // example "4G/LTE/13".
                    int networkType = nwInfo.getSubtype();
                    String networkTypeName = nwInfo.getSubtypeName();
                    if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                        NETWORK_INFO = "5G/" + networkTypeName + "/" + networkType;
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        NETWORK_INFO = "4G/" + networkTypeName + "/" + networkType;
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || networkType == TelephonyManager.NETWORK_TYPE_HSUPA || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                            || networkType == TelephonyManager.NETWORK_TYPE_HSPAP || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
                            || networkType == TelephonyManager.NETWORK_TYPE_EHRPD || networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                        NETWORK_INFO = "3G/" + networkTypeName + "/" + networkType;
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_CDMA
                            || networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                            || networkType == TelephonyManager.NETWORK_TYPE_IDEN || networkType == TelephonyManager.NETWORK_TYPE_GSM) {
                        NETWORK_INFO = "2G/" + networkTypeName + "/" + networkType;
                    } else {
                        NETWORK_INFO = "unknown/" + networkTypeName + "/" + networkType;
                    }
                    try {
                        // Every interface is scanned and the last non-loopback IPv4 address wins,
                        // so it may belong to an interface other than the cellular one.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    CLIENT_IP = inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException ex) {
                        KGLog.w("[sdk-log]", "[KGDevice|getSimpleNetworkType]==> get mobile ip failed", ex);
                    }
                } else {
                    // Other connection types, such as Ethernet, get a fixed unknown string.
                    NETWORK_INFO = "unknown/" + "-1" + "/" + "unknown";
                }
            }
        } catch (Throwable throwable) {
            // A throwable also caches "unknown", so the lookup is not retried.
            NETWORK_INFO = "unknown";
        }

        return NETWORK_INFO;
    }

    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    public static String getVersionName() {

        // A failed lookup leaves the cache empty, so the next call tries again.
        if (!TextUtils.isEmpty(APP_VERSION_NAME)) {
            return APP_VERSION_NAME;
        }

        try {
            APP_VERSION_NAME = KGTools.getActivity().getPackageManager().getPackageInfo(KGTools.getActivity().getPackageName(), 0).versionName;
        } catch (Throwable ignore) {
        }

        return APP_VERSION_NAME;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {

        String androidId = Settings.Secure.getString(KGTools.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Settings.Secure.getString may return null, and that becomes an empty string.
        return androidId == null ? "" : androidId;
    }
}
