package co.telrerix.serverdirect.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import co.telrerix.util.UserIDChecker;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Set of data elements made available to the Signal application. A minimum set of values is
 * captured when an event is published.
 */
public enum StandardField {
    /** Application name as given in the manifest */
    ApplicationName {
        // Returns null when the package lookup fails, instead of passing NameNotFoundException on
        // to the caller.
        @Override
        @Nullable
        public String getValue(final Context context) {
            final PackageManager pm = context.getPackageManager();
            try {
                return pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    },

    /** Application version as given in the manifest */
    ApplicationVersion {
        // Returns null when the package lookup fails. versionName can also be null when the
        // manifest sets no version.
        @Override
        @Nullable
        public String getValue(final Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    },

    /** Device screen resolution */
    ScreenResolution(false) {
        // Not cacheable because the size follows the current rotation. The same screen reads
        // "1080x1920" upright and "1920x1080" turned sideways.
        @Override
        public String getValue(final Context context) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            final Point point = new Point();
            display.getSize(point);
            return point.x + "x" + point.y;
        }
    },

    /** Device screen color capabilities */
    ScreenColor {
        @Override
        public String getValue(final Context context) {
            // A fixed value; nothing is read from the device.
            return "24-bits";
        }
    },

    /** User locale */
    UserLanguage {
        @Override
        public String getValue(final Context context) {
            // Uses the Locale toString form, for example "en_US".
            return Locale.getDefault().toString();
        }
    },

    /** Device screen orientation */
    ScreenOrientation(false) {
        // Not cacheable because rotation changes while the app runs. Read from the configuration,
        // as rotation alone tells nothing when the screen is naturally landscape.
        @Override
        public String getValue(final Context context) {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "landscape" : "portrait";
        }
    },

    /** Device timezone */
    Timezone(false) {
        @Override
        public String getValue(final Context context) {
            // Not cacheable because the user can change the zone. The value is a zone ID such as
            // "Europe/Paris".
            return TimeZone.getDefault().getID();
        }
    },

    /** Operating system API level */
    OsVersion {
        @Override
        public String getValue(final Context context) {
            // Reports the numeric API level, for example "28", not the release name.
            return String.valueOf(Build.VERSION.SDK_INT);
        }
    },

    /** Carrier name as provided by the OS */
    Carrier {
        @Override
        public String getValue(final Context context) {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkOperatorName();
        }
    },

    /** Type of device/model */
    DeviceInfo {
        @Override
        public String getValue(final Context context) {
            return Build.BRAND + " " + Build.MODEL;
        }
    },

    /** Type of network active */
    ActiveNetwork(false) {
        // Not cacheable because the network changes while the app runs. Results are "NONE" when
        // nothing is connected, "WiFi", "Cellular-" plus the subtype label (for example
        // "Cellular-LTE"), or "Unknown" for any other network type.
        @Override
        public String getValue(final Context context) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                switch (network.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return "Cellular-" + getMobileType(network.getSubtype());
                case ConnectivityManager.TYPE_WIFI:
                    return "WiFi";
                default:
                    return "Unknown";
                }
            }
            return "NONE";
        }
    },

    /** Device id */
    DeviceId {
        @Override
        public String getValue(final Context context) {
            return getDeviceId();
        }
    },

    /** MD5 hash of the device id */
    DeviceIdMD5 {
        @Override
        public String getValue(final Context context) {
            return Hashes.md5(getDeviceId());
        }
    },

    /** SHA1 hash of the device id */
    DeviceIdSHA1 {
        @Override
        public String getValue(final Context context) {
            return Hashes.sha1(getDeviceId());
        }
    },

    /** SHA256 hash of the device id */
    DeviceIdSHA256 {
        @Override
        public String getValue(final Context context) {
            return Hashes.sha256(getDeviceId());
        }
    },

    /** Type of device id recognized by the device */
    DeviceIdType(false) {
        @Override
        public String getValue(final Context context) {
            return UserIDChecker.getDeviceIdType().toString();
        }
    },

    /** Android id */
    AndroidId {
        @Override
        public String getValue(final Context context) {
            return getAndroidId(context);
        }
    },

    /** MD5 hash of the android id */
    AndroidIdMD5 {
        @Override
        public String getValue(final Context context) {
            return Hashes.md5(getAndroidId(context));
        }
    },

    /** SHA1 hash of the android id */
    AndroidIdSHA1 {
        @Override
        public String getValue(final Context context) {
            return Hashes.sha1(getAndroidId(context));
        }
    },

    /** SHA256 hash of the android id */
    AndroidIdSHA256 {
        @Override
        public String getValue(final Context context) {
            return Hashes.sha256(getAndroidId(context));
        }
    };

    /**
     * True for constants declared without an argument. False for ScreenResolution,
     * ScreenOrientation, Timezone, ActiveNetwork and DeviceIdType, which changes when the
     * advertising id lookup ends or the id is reset.
     */
    private boolean cacheable;

    StandardField() {
        this.cacheable = true;
    }

    StandardField(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Returns the value of the field based on the defined algorithm of the field.
     *
     * @param context Context to be used by the algorithm
     * @return value of the field
     */
    @Nullable
    public abstract String getValue(final Context context);

    /**
     * Specifies whether the information can only be gathered once
     *
     * @return whether this field is cacheable
     */
    public boolean isCacheable() {
        return cacheable;
    }

    /**
     * @return the canonical name of the StandardField
     */
    public String getName() {
        // toString is not overridden, so this is the constant name.
        // StandardField.valueOf(getName()) returns the same constant, which PublishServiceImpl
        // relies on when refreshing fields.
        return toString();
    }

    private static String getDeviceId() {
        return UserIDChecker.getDeviceId();
    }

    private static String getAndroidId(final Context context) {
        // Read on every call; nothing is kept here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Maps a TelephonyManager network subtype to a short label. Several subtypes share one label:
     * IDEN is reported as "CDMA", and the four HSPA variants as "HSPA". Any subtype not listed
     * gives "Unknown".
     */
    private static String getMobileType(int networkType) {
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "CDMA";

        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "eHRPD";

        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";

        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO 0";

        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO A";

        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO B";

        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";

        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSPA";

        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";

        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";

        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "WCDMA";

        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        default:
            return "Unknown";
        }
    }

}
