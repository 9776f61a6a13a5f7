package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The distribution channel the build was made for, and the device's Wi-Fi MAC address.
 */
public final class ChannelUtil {

    /** Manifest meta-data key under application that names the channel. */
    public static final String CHANNEL_KEY = "CHANNEL";

    private ChannelUtil() {
    }

    /** The channel named in the manifest, or null when there is none. */
    public static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // Manifest values that look numeric arrive as numbers, which is why String.valueOf
                // is used rather than a cast.
                Object value = info.metaData.get(CHANNEL_KEY);
                return value != null ? String.valueOf(value) : null;
            }
        } catch (Exception e) {
            // Any failure, such as the package not being found, ends in null.
            e.printStackTrace();
        }
        return null;
    }

    /** The Wi-Fi interface's MAC as "aa:bb:cc:dd:ee:ff", or null when it cannot be read. */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is used; a device whose Wi-Fi interface has
                // another name gets null.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    // Some interfaces report no hardware address.
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // b & 0xff keeps bytes above 127 positive, so -1 prints as ff.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
