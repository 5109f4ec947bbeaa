/*
 * Provides static device and environment helpers: readable byte sizes, date parsing, free-space
 * checks, device identifiers, system-app checks, screen classification and connectivity. The
 * methods are independent of one another, and the only shared state is the single SimpleDateFormat
 * used by convertToMs. registrationDevice runs its blocking work on a thread it starts itself, and
 * ensureNotOnMainThread throws when a caller is on the main looper.
 */
package com.cytavex.android.multistore.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cytavex.android.multistore.R;
import com.cytavex.android.worklib.net.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tools {

    private static final String TAG = Tools.class.getName();
    /**
     * The pattern uses the default locale captured when the class loads, and parsing uses the
     * default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static String convertToStringRepresentation(Context context, final String byteCount) {
        if (byteCount != null) {
            final long value = Long.parseLong(byteCount);
            // The dividers run from largest to smallest and line up by index with the units array,
            // which must hold at least five entries in the same order.
            final long[] dividers = new long[]{1024L*1024*1024*1024, 1024*1024*1024, 1024*1024, 1024, 1};
            final String[] units = context.getResources().getStringArray(R.array.file_sizes_units_en);
            // A non-numeric string has already thrown NumberFormatException from parseLong; zero
            // or a negative value throws here.
            if (value < 1)
                throw new IllegalArgumentException("Invalid file size: " + value);
            String result = null;
            for (int i = 0; i < dividers.length; i++) {
                final long divider = dividers[i];
                // The first divider not larger than the value picks the unit. For example, 1572864
                // matches 1024*1024 and formats as 1.5 with units[2], while 1536 matches 1024 and,
                // with no fraction digits allowed, rounds to 2 with units[3].
                if (value >= divider) {
                    result = format(value, divider, units[i]);
                    break;
                }
            }
            return result;
        }
        return null;
    }

    public static long convertToMs(String dateStr) {
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            // unparsable date: the current time is returned
        } catch (java.text.ParseException e) {
            // unparsable date: the current time is returned
        }
        // If the string cannot be parsed, the Date created above is kept, so callers get the
        // current time instead of an error.
        return convertedDate.getTime();
    }

    private static String format(final long value,
            final long divider,
            final String unit) {
        final double result
                = divider > 1 ? (double) value / (double) divider : (double) value;
        NumberFormat nf = NumberFormat.getNumberInstance();
        ((DecimalFormat) nf).setMaximumFractionDigits((divider == 1024 || divider == 1) ? 0 : 1);
        ((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(false);
        return nf.format(result) + unit;
    }

    /**
     *
     * @throws IllegalStateException if this is called on the main thread
     */
    public static void ensureNotOnMainThread() {
        // A thread without a looper has a null myLooper and passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method cannot be called from the UI thread.");
        }
    }

    public static boolean isCacheSpaceEnougth(long size) {

        StatFs stat =
                new StatFs(android.os.Environment.getDownloadCacheDirectory().getPath());
        // Casting before multiplying keeps the product in long, so large volumes do not overflow
        // int arithmetic.
        long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();

        // The comparison is strict, so having exactly size bytes free counts as not enough.
        return bytesAvailable > size;

    }
    
    public static boolean isDataSpaceEnougth(long size) {
        
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSpace = availableBlocks * blockSize;
        return availableSpace > size;
    }

    public static String getUUID(Context context) {
        String uuid = Build.SERIAL;

        // Sources are tried in this order: build serial, first file, second file, then the secure
        // Android id. Each later source is used only when the earlier one gave null or empty.
        if (uuid != null && !uuid.equals("") && !uuid.equals("unknown")) {
            return uuid;
        } else {
            try {
                FileReader fileReader = new FileReader("/sys/class/boardinfo/sn");
                BufferedReader reader = new BufferedReader(fileReader, 256);
                try {
                    // On an empty file readLine returns null, which passes control on to the next
                    // source.
                    uuid = reader.readLine();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                uuid = null;
            }
        }
        
        if (uuid == null || uuid.equals("")) {
            try {
                FileReader fileReader = new FileReader("/mnt/private/id.txt");
                BufferedReader reader = new BufferedReader(fileReader, 256);
                try {
                    uuid = reader.readLine();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                uuid = null;
            }
        }

        if (uuid == null || uuid.equals("")) {
            // This can still be null if the setting is absent.
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return uuid;
    }

    public static String getImei(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getDeviceId();
    }

    public static boolean isSystemApp(Context ctx) {
        boolean isSystemApp = false;
        try {
            ApplicationInfo ai;
            ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            // Only FLAG_SYSTEM is tested, and a package that cannot be found reports false.
            isSystemApp = (ai.flags & (ApplicationInfo.FLAG_SYSTEM)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: not a system app
        }
        
        return isSystemApp;
    }
    
    public static boolean isCurrentAppSystem(Context ctx, String packageName) {
        boolean isSystemApp = false;
        try {
            ApplicationInfo ai;
            ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            isSystemApp = (ai.flags & (ApplicationInfo.FLAG_SYSTEM)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: not a system app
        }
        return isSystemApp;
    }    

    public static int getModeOrientation(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sizeX = dm.widthPixels;
        int sizeY = dm.heightPixels;
        boolean isTab = isTablet(context);
        // Non-tablets give 101. Tablets of 7 to 8 inches after rounding give 102. Other tablets
        // give 102 when the long side divided by the short side is at most 1.45, and 103
        // otherwise. For example, a 10-inch 1280x800 screen has a ratio of 1.6 and returns 103,
        // while 1024x768 at about 1.33 returns 102.
        if (isTab) {
            double inches = getScreenInches(context);
            if (!(inches >= 7 && inches <= 8)) {
                if (sizeY > sizeX) {
                    if ((double) sizeY / sizeX <= 1.45) {
                        return 102;
                    } else {
                        return 103;
                    }
                } else {
                    if ((double) sizeX / sizeY <= 1.45) {
                        return 102;
                    } else {
                        return 103;
                    }
                }
            }
        } else {
            return 101;
        }
        return 102;
    }

    private static double getScreenInches(Activity context) {
        double diagonalInInches = 0, widthInInches = 0, heightInInches = 0, widthInPixels = 0, xdpi = 0, ydpi = 0;
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        widthInPixels = dm.widthPixels;
        double heightInPixels = dm.heightPixels;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        widthInInches = widthInPixels / xdpi;
        heightInInches = heightInPixels / ydpi;
        diagonalInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));
        // The diagonal is rounded to a whole number, so 7.4 inches counts as 7 and falls in the 7
        // to 8 band, while 8.6 becomes 9 and falls outside it.
        return Math.round(diagonalInInches);
    }

    private static boolean isTablet(Context context) {

        // Only the large and xlarge size buckets count as tablets.
        final boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        final boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // When there is no active network, the device counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager cm
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isConnected();
    }

    public static void registrationDevice(final Context ctx) {
        // The account lookup and registration run off the caller's thread, so this method returns
        // immediately and reports no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountManager accountManager = AccountManager.get(ctx);
                Account[] accounts = accountManager.getAccountsByType("com.cytavex.ereader");
                // Only the first account of this type is registered, and when there are none
                // nothing is sent.
                if (accounts.length > 0) {
                    NetUtils._registerDevice(ctx, accounts[0].name);
                }
            }
        }).start();
    }

    public static boolean isTestApp() {
        // Checks for a marker file at the root of external storage.
        return (new File(Environment.getExternalStorageDirectory() + File.separator + "mstestfile")).exists();
    }
}
