/*
 * Loads a native library by name through System.loadLibrary, logging a missing library instead of
 * throwing.
 */
package core.util;

import android.util.Log;

public class LibraryLoader {
    
    final static String TAG = "LibLoader";
      
    public static void load( String lib ){
        Log.d( TAG, "Trying to load library " + lib );
        try {                        
          System.loadLibrary( lib ); 
        }catch (UnsatisfiedLinkError e) {
         Log.e( TAG , e.toString() );
        }    
    }
}
