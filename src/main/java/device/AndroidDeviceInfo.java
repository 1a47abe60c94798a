/*
 * Reports device and platform details for Android through the DeviceInfo contract, reading static
 * Build fields, the resource configuration and the telephony service from the supplied Context.
 * describe() joins the vendor, model and OS version strings into one sentence. The phone number
 * and device id are guarded by runtime permission checks on API level 23 and above and come back
 * null when those checks fail, so callers must handle null.
 */
package device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;


public class AndroidDeviceInfo  implements DeviceInfo{
    private final Context context;
    private final short code;

    public AndroidDeviceInfo(Context context, short code) {
        this.context = context;
        this.code = code;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL+" ("+Build.PRODUCT+")";
    }

    @Override
    public String getOsVersion() {
        // Joins the os.version system property, the incremental build string and the API level,
        // with no space before the parenthesis, e.g. "V(B) Level: 23".
        return System.getProperty("os.version")+"("+Build.VERSION.INCREMENTAL+") "+"Level: "+Build.VERSION.SDK_INT;
    }

    @Override
    public String describe() {
        return "Vendor: "+getVendor()+", "+"Model: "+getDeviceModel()+", "+"Platform: "+getOsVersion()+". ";
    }

    @Override
    public int getMcc() {
        Configuration config = context.getResources().getConfiguration();
        // Mobile country code from the current configuration; Android leaves it 0 when undefined.
        return config.mcc;
    }

    @Override
    public int getMnc() {
        Configuration config = context.getResources().getConfiguration();
        return config.mnc;
    }

    @Override
    public String getPhoneNumber() {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // Runtime permissions and checkSelfPermission start at API level 23, while older levels
        // grant permissions at install time and call the service directly.
        if (Build.VERSION.SDK_INT>= 23) {
            // Any one of these permissions allows reading the line number
            if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                // Reached only when all three permissions are denied.
                return null;
            }
            else {return mTelephonyManager.getLine1Number();}

        }
        else {
            return mTelephonyManager.getLine1Number();
        }

    }

    @Override
    public String getDeviceId() {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT>= 23) {
            // Unlike getPhoneNumber, only READ_PHONE_STATE is accepted here.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            else {return mTelephonyManager.getDeviceId();
            }
        }
        else
        {
            return mTelephonyManager.getDeviceId();
        }

    }

    @Override
    public String getVendor() {
        return "Android";
    }
}
