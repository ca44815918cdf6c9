/*
 * Static helpers over the device's default Bluetooth adapter, where a null adapter means the
 * device has no Bluetooth.
 */
package game.engine.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BTUtil {

	public static final int REQUEST_ENABLE_BT = 100;
	
	public static boolean supportsBlueTooth(Activity ctx){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null)
			return true;
		
		return false;
	}
	
	public static boolean checkBlueToothEnabled(Activity ctx){
		return checkBlueToothEnabled(ctx, true);
	}
	
	/**
	 * Returns true only when the adapter exists and is on; when it is off and promptForEnable is
	 * set, the system enable request starts under REQUEST_ENABLE_BT, but false is still returned
	 * at once, so the user's answer arrives later in the activity's result callback.
	 */
	public static boolean checkBlueToothEnabled(Activity ctx, boolean promptForEnable){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null){
			if(!mBluetoothAdapter.isEnabled()){
				if(promptForEnable){
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					ctx.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
				
			}else
				return true;
		}
		
		return false;
	}
	
	
}
