/*
 * Reports the Android build's identity: logs brand, device, model, product and manufacturer, and
 * tests the manufacturer and model strings for Amazon devices.
 */
package core.util;

import android.os.Build;
import android.util.Log;

public class Device {
    
    private final static  String TAG = "Device"; 

    public static void dumpDeviceInfo(){
	 Log.d( TAG, "BRAND: " + Build.BRAND );	 
	 Log.d( TAG, "DEVICE: " + Build.DEVICE );	 
	 Log.d( TAG, "MODEL: " + Build.MODEL );
	 Log.d( TAG, "PRODUCT: " + Build.PRODUCT );
	 Log.d( TAG, "MANUFACTURER: " + Build.MANUFACTURER );
     }

     public static boolean isKindleFire() {
	 // True only when the manufacturer contains "Amazon" and the model either contains "Kindle
	 // Fire" or starts with "KF".
	 return  Build.MANUFACTURER.contains("Amazon") && 
	   ( Build.MODEL.contains("Kindle Fire") ||
	     Build.MODEL.startsWith("KF") );
     }

     public static boolean isManufacturerAmazon(){
	return Build.MANUFACTURER.contains("Amazon");
     }
    
}
