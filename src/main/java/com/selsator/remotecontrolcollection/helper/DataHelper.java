/*
 * Stateless static helpers in three groups. The first converts between UTF-8 text and bytes and
 * can read a whole stream. The second reads and writes the default shared preferences that the
 * settings screen also uses, and each write commits before the call returns. The third reads the
 * app version and device identity from the package manager, Build and Settings.Secure, and
 * listContains matches recognized words against keywords.
 */
package com.selsator.remotecontrolcollection.helper;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * DataHelper converts data and reads or writes the preferences and app and device info.
 */
public class DataHelper {

    public static byte[] encodeUTF8(String text) {
        // UTF-8 is a charset every Java platform must support, so the lookup by name does not
        // fail.
        return text.getBytes(Charset.forName("UTF-8"));
    }

    public static String decodeUTF8(byte[] bytes) {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Preferences live in the default shared preferences, the same store the settings screen writes.
     *
     * @return the stored string or null if there is none
     */
    public static String getPreference(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void setPreference(String key, String value, Context context) {
        // commit writes synchronously and returns once the value is stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void deletePreference(String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    /**
     * @return true if a value is stored for the key
     */
    public static boolean checkPreference(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * Reads a boolean of the settings screen, e.g. pref_autoconnect
     */
    public static boolean getSetting(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Returns the first spoken word that is one of the keywords, ignoring case, or null if there is none
     */
    public static String listContains(List<String> keywords, List<String> spoken) {
        // The spoken list drives the outer loop, so its order decides which match wins: for spoken
        // ["go", "stop"] and keywords ["stop", "go"], "go" is returned. The word comes back
        // exactly as spoken, with its own case and spaces.
        for (String word : spoken) {
            for (String keyword : keywords) {
                if (keyword.trim().equalsIgnoreCase(word.trim())) {
                    return word;
                }
            }
        }
        return null;
    }

    /**
     * @return the version name of the app or null if it can't be read
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the version code of the app or 0 if it can't be read
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceOs() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String inputStreamToString(InputStream is) throws IOException {
        return decodeUTF8(inputStreamToByte(is));
    }

    /**
     * Reads the stream to its end
     */
    public static byte[] inputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // read blocks until data arrives or the stream ends; -1 ends the loop, and each chunk
        // writes only the length bytes actually read, never the stale rest of the buffer.
        while ((length = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the 4 bytes of the value, the highest first
     */
    public static byte[] intToByteArray(int value) {
        // Big-endian: 258 (0x00000102) gives {0, 0, 1, 2}. Each byte cast keeps only the low 8
        // bits of its shift, so negative values work too, and -1 gives four bytes of -1.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
