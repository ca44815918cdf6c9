/*
 * Static helpers for an Android game: process exit, zip extraction, asset copying, external
 * storage and free-space checks, network addresses, input configuration and key-name mapping.
 * Free-space figures come from getFreeSpaceInBytes, which hasSDCard and getFreeSpaceInMB both
 * call; copyAsset does its copy through writeToStream, which closes both streams. Several helpers
 * log and swallow failures, returning false, null or nothing, so callers learn of them only
 * through the return value or the log, while unzip, writeToStream and getHostAddress throw
 * instead.
 */
package core.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameTools {
    
     static final String TAG = "GameTools";
     
     /**
      * Opens the URL in whichever app handles ACTION_VIEW for it.
      */
     public static void launchBrowser(  Context ctx, String url ){ 
       ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( url )));
     }
         
     // kills the current process using system.exit
    public static void hardExit( int type ){ 
       // Logged first because System.exit does not return; nothing after a hardExit call runs.
       Log.i( TAG, "Calling system exit with code " + type );
       System.exit(type);
     }
     
    // Unzips a zip file using java zip streams
     public static void unzip( InputStream stream, File dest ) throws IOException {	 
	ZipInputStream zis;
        String filename;
	// dest must already be an existing directory; unzip does not create it.
	if ( dest.isDirectory() == false ){
	  throw new IOException( "Invalid Unzip destination "  +  dest );
	}	 
		
	zis =  new ZipInputStream(new BufferedInputStream( stream ));       
        ZipEntry ze;
        // Entries are read in archive order; getNextEntry returns null after the last one.
        while ((ze = zis.getNextEntry()) != null) {
            // The entry name is appended as given, including any subfolders it contains.
            filename = dest.getAbsolutePath() + File.separator + ze.getName();
	    
	    // skip entries that would land outside the destination
	    if ( new File( filename ).getCanonicalPath().startsWith( dest.getCanonicalPath() + File.separator ) == false ){
	        // E.g. an entry named "../x" canonicalizes into dest's parent and is skipped; an entry
	        // resolving to dest itself also fails, because the prefix demands a trailing
	        // separator.
	        Log.e( TAG, "Skipping entry outside destination " + ze.getName() );
	        continue;
	    }
	    
	    // Directory entries only create folders; no data is read for them.
	    if ( ze.isDirectory() ){
	        File createDir = new File( filename );
	        createDir.mkdirs();
	        continue;
	    }
	    
	   // make a directory for files with paths
	    if ( ze.getName().indexOf( "/" ) != -1 ){	      
	      // Parents are made before opening the file, since FileOutputStream fails when they are
	      // missing; a failed mkdirs is only logged, and the open below then throws.
	      File parent = new File( filename ).getParentFile();
	      if ( parent.exists() == false && parent.mkdirs() == false ){
		 Log.e( TAG, "Unable to create folder " + parent );
	      }
	    }	    
		  
            // A file already at this path is overwritten.
            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(filename));
            try {
            // Copies in 1 KB chunks; read returns -1 at the end of the current entry, not of the
            // archive.
            byte[] bytes = new byte[1024];
            int c;
            while ((c = zis.read(bytes)) != -1) {
                fout.write(bytes, 0, c);
            }
            
	    zis.closeEntry();
            } finally {
            // The output file is closed even if reading or writing throws; the exception still
            // propagates to the caller.
            fout.close();      
            }
          }         
       }     
     
        // Sees if there is a SDCARD, and also if we can write to it
    public static boolean hasSDCard( String ROOT_FOLDER ){ 
      // Stays false if any step below throws, since every exception is caught and logged.
      boolean hasSDCard = false;
      try {	
	String state;
	String dir;
	String path;
        File TEST_DIR;
	
	state = Environment.getExternalStorageState();
	dir   = Environment.getExternalStorageDirectory().toString();

	Log.d( TAG, "Checking for Ext Storage(SDCard) @ " + dir + " State: " + state + 
	    " Root:" + ROOT_FOLDER );
	
	// Only the mounted state passes; read-only mounts and removed media return false.
	if ( state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) == false ){		    
	    Log.w( TAG, "Rejecting External storage state: " + state );
	    return false;
	}	   	
	
	// ROOT_FOLDER is taken as relative to the external storage directory here.
	path = dir + File.separator + ROOT_FOLDER;		
			
	// getFreeSpaceInBytes gives 0 for a missing directory, so this check rejects only a negative
	// product.
	long free = getFreeSpaceInBytes( dir );
	
	Log.d(  TAG, "Free space at " + dir  + ": " + free );	
	if ( free < 0L ){
	   Log.e( TAG, "Invalid free space @ external storage. Rejected!" );
	   return false;
	}	
	
	TEST_DIR = new File( path );	
	
	Log.d( TAG, "Trying external storage dir " + path + " Exists:" + 
	  TEST_DIR.exists() + " Can write:" + TEST_DIR.canWrite() );
	
       // An existing folder counts as usable without checking canWrite; only a newly created
       // folder is tested for writability.
       if (  TEST_DIR.exists() ){		  
	    hasSDCard = true;
       }else{
	    // Doesn't exist, so make sure we can create it
	    TEST_DIR.mkdirs();
	    hasSDCard = TEST_DIR.canWrite();
       }
      }catch( Exception e ){
	 Log.e( TAG , "hasSDCard: " + e.toString() );
       }	          
       return hasSDCard;
   }   

   /** Call is made to sleep on this thread for millis
     * @param millis
     */
   public static void sleep( long millis ){
       try {
             // Interruption and other exceptions are ignored, so the call may return before millis
             // have passed.
             Thread.sleep(millis);
       }catch( Exception e){			     
        }           
  }
   /**
    * Toggles a view on and off
    * @param v
    */ 
  
   public static void toggleView( View v ){
     if ( v == null ){
       Log.e( TAG, "ToggleView Invalid view." );
       return;
     }         
    // VISIBLE becomes GONE, which also frees its layout space; INVISIBLE or GONE both become
    // VISIBLE.
    if ( v.getVisibility() == View.VISIBLE ){
	v.setVisibility( View.GONE );
     }else{
	 v.setVisibility( View.VISIBLE );
    }    
   }
    
     
    /**
     * Returns the ip address of the current device
     * @return list of addresses
     * @throws SocketException
     */
    public static String[] getHostAddress() throws SocketException{
            Enumeration<NetworkInterface> nets;
	    ArrayList<String> addrs;
            
	    // Interfaces come in whatever order the platform enumerates them.
	    nets = NetworkInterface.getNetworkInterfaces();
	    
	    addrs = new ArrayList<String>();
	    
	    while (nets.hasMoreElements()) {
              NetworkInterface ni = nets.nextElement();                        
              // Only an interface named exactly "lo" is skipped; other loopback names are not
              // filtered.
              if ( ni.getName().equals( "lo" )== false ){
		 Enumeration<InetAddress> inets = ni.getInetAddresses();
		 // interfaces without an address are skipped
		 if ( inets.hasMoreElements() ){
		    // Only the first address of each interface is kept, which may be IPv4 or IPv6
		    // depending on enumeration order.
		    addrs.add(  inets.nextElement().getHostAddress() ); 
		 }
              }
            }
	    
	   return addrs.toArray( new String[0] );
     }
     
      // Gets our ip address
    public static String getHostIPAddress(){
      String ip = null;
      try {
          // With no interface other than "lo" the array is empty and indexing throws, which is
          // caught, so the result is null, as it is on SocketException.
          ip = getHostAddress()[0];
        }catch( Exception e ){
          Log.e( TAG, e.toString() );
        }    
      return ip;  
    }
     
     // Extracts the asset into the location given
    public static void copyAsset( 
	     Context ctx, 
	     String assetName, 
	     File dest, 
	     boolean destIsDir ,
	     boolean force)
    {
     
	String destPath;
	File f;
        InputStream  in;
        OutputStream out;
	try {	    
	    destPath = dest.toString();
	    
	    // Directory mode creates dest first so the file opened below has its parent.
	    if ( destIsDir && dest.exists() == false ){
	       Log.d( TAG, "Creating asset directory " + dest );
	       dest.mkdirs();
	    }
	    if ( destIsDir ){
	       // E.g. dest "/data/x" and asset "a.pak" give "/data/x/a.pak"; without destIsDir, dest
	       // is already the full file path.
	       destPath += "/" + assetName;
	    }    
	    
	    // See if it needs to be copied
	    f = new File( destPath );	 
	    // An existing file is kept unless force is true; only existence is checked, not size or
	    // content.
	    if ( f.exists() && force == false ){
	       Log.d( TAG, "Asset " + assetName + " not copied to " + dest );
	    }else{	      
	      Log.d( TAG, "Asset copy  " + assetName  + " -> " + destPath ); 
              in = new BufferedInputStream( ctx.getAssets().open(assetName) );            
	      out = new BufferedOutputStream( new FileOutputStream( destPath ) );
	      // writeToStream closes both streams when it finishes or fails.
	      writeToStream( in , out );
	    }
	}catch( Exception e){
	  // Failures such as a missing asset are only logged; the caller gets no signal.
	  Log.e( TAG, "copyAsset: " + e );	
	}        
   }
   
   public static void writeToStream(  
	   InputStream in, 
	   OutputStream out ) throws IOException { 
            // 2 KB buffer; each read's c bytes are written exactly as read.
            byte bytes[] = new byte[2048];
            int c; 
            try {
	    for ( c = in.read(bytes) ; c != -1 ; c = in.read(bytes) ) {
                out.write(bytes, 0, c);
            }
            } finally {
            // Both streams are closed whether or not the copy succeeded, so callers must not reuse
            // them.
            in.close();
	    out.close();
            }
  }
   
   // Gets the hardware keyboard status
   public static boolean hasPhysicalKeyboard( Resources r ){
     int k = r.getConfiguration().keyboard;
     Log.d( TAG, "Device keyboard is: " + k );
     // Any value other than KEYBOARD_NOKEYS counts, so QWERTY, 12-key and undefined configurations
     // all return true.
     return k != Configuration.KEYBOARD_NOKEYS; 
   }
   
   // Gets the hardware DPAD status
   public static boolean hasDPad( Resources r ){
     int n = r.getConfiguration().navigation;
     Log.d( TAG, "Device Navigation is: " + n );
     // Only a DPAD counts; trackball or wheel navigation returns false.
     return n == Configuration.NAVIGATION_DPAD;
   }   
   
    // Converts key events into a string. Uppercase A - Z
   public static String keyEventToString( KeyEvent e ){
     // Defaults to upper case.
     return keyEventToString( e, false );
   }
   
   // Converts key events into string: A - Z
   public static String keyEventToString( KeyEvent e,  boolean lowerCaseAscii ){
     
     String s;
     int key = e.getKeyCode();
     
     // Make sure keys are ascii characters
     if ( key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_Z ){
	 // The label comes from the key map, e.g. KEYCODE_A gives "A", which becomes "a" when
	 // lowerCaseAscii is true.
	 String label =  new String( new char[] {
	  e.getDisplayLabel() 
	 }); 
	
	 if ( lowerCaseAscii ){
	    s = label.toLowerCase();
	 }else{
            s = label.toUpperCase();
         }	 
	
     // Numbers
    }else if ( key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 ){
        // Digits keep their display label, e.g. KEYCODE_7 gives "7".
        s = new String( new char[] {
	     e.getDisplayLabel() 
        }); 
	
     }else{
        // Named keys map to fixed strings; ENTER and DPAD_CENTER both give "ENTER", and either ALT
        // key gives "ALT".
        switch( key ){	  
	case KeyEvent.KEYCODE_BACK:
	     s = "BACK"; 
	  break;
	
	case KeyEvent.KEYCODE_SLASH:
	     s = "/";
	  break;
	  
	case KeyEvent.KEYCODE_ALT_LEFT:
	case KeyEvent.KEYCODE_ALT_RIGHT:  
	  s = "ALT";
	  break;
	  
	case KeyEvent.KEYCODE_COMMA:
	  s = ",";
	  break;
	  
	case KeyEvent.KEYCODE_VOLUME_UP:
	  s = "VOL_UP";
	 break;
	  
        case KeyEvent.KEYCODE_VOLUME_DOWN:
	  s = "VOL_DOWN";
	 break;  

	case KeyEvent.KEYCODE_CAMERA:
	  s = "CAMERA";
	  break; 
	  
	case KeyEvent.KEYCODE_PERIOD:
	  s = ".";
	  break; 
	  
	case KeyEvent.KEYCODE_DPAD_UP:
	  s = "UPARROW";
	  break;
	  
	case KeyEvent.KEYCODE_DPAD_DOWN:
	  s = "DOWNARROW";
	  break;	
	  
	case KeyEvent.KEYCODE_SEARCH:
	  s = "SEARCH";
	  break;  
	  
	case KeyEvent.KEYCODE_SPACE:
	  s = "SPACE";
	  break;
	  
	case KeyEvent.KEYCODE_DPAD_LEFT:
	  s = "LEFTARROW";
	  break;
	  
	case KeyEvent.KEYCODE_DPAD_RIGHT:
  	  s = "RIGHTARROW";	   
	  break;
	  
	case KeyEvent.KEYCODE_ENTER:
	case KeyEvent.KEYCODE_DPAD_CENTER:
  	  s = "ENTER";	   
	  break;	  
	
	default:	
	 // Every key not listed, e.g. TAB or SHIFT, is reported as "CTRL".
	 s = "CTRL";
      }
    }
     
   return s;
   }
   
   public static void dumpHashMap( HashMap<?,? > hm ){
    // HashMap iteration order is unspecified, so the log lines come out in no fixed order.
    Set<?> s = hm.keySet();
    Iterator<?> itr = s.iterator();
    Object key;
     while(itr.hasNext()){
       key = itr.next();
       Log.d( "Hash", ( key + "=" +  hm.get(key) ) );
     }   
   }
   
   // Gets the free space at a directory.
   // Returns 0 if folder doesn't exist
   public static long  getFreeSpaceInBytes( String folder ){
     long free;
     Log.d( TAG, "[free_space] Checking for space @ " + folder );
     // A missing folder yields 0 instead of reaching StatFs.
     if ( new File( folder ).exists() == false ){	   
	Log.e( TAG, "[free_space] Folder " + folder + "does not exist." );
	free = 0;
     }else{	 
       StatFs stat = new StatFs( folder );
       long available  = stat.getAvailableBlocks();
       long bsize = stat.getBlockSize();
       // Both factors are long, so the product is computed in 64 bits; e.g. 250,000 blocks of 4096
       // bytes give 1,024,000,000.
       free = ( available*bsize );	  
       Log.d( TAG, ( "Free space @ " + folder + " Avail:" + available + " Block Size:" + bsize + " Free:" + free ) );    
     }    
    return free;
   }
   
    // (1024*1024 = 1048576)
   public static long getFreeSpaceInMB( String folder ){
     // Integer division truncates, e.g. 5,000,000 bytes gives 4 MB.
     return getFreeSpaceInBytes( folder )/(1048576L);
   }   
    
    
    public static boolean isWifiEnabled( Context activity ){
           WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE); 
           // Reports whether the WiFi radio is switched on, not whether it is connected.
           return  wifi.isWifiEnabled();
    } 

}
