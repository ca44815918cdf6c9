/*
 * Helpers for Android UI feedback: an install screen that checks storage space and starts a mod
 * install, spinner loaders, alert dialogs, toasts and a browser launcher. The Post-prefixed
 * methods wrap the same calls in a Runnable handed to a Handler, either the caller's or a new one
 * on the context's main looper, so the dialog or toast is built on that looper's thread rather
 * than the caller's. The fatal dialog's Ok button and the install screen's cancel button end the
 * whole process through GameTools.hardExit.
 */
package core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import core.install.ModInstaller;

import game.engine.core.R;

import java.io.File;

public class DialogTool {
    
    public static final String TAG = "DialogTool";          
           
    // Shows a standard install dialog 
    public static void showInstallPakDialog( 
	    final Activity ctx, 
	    final ModInstaller.InstallListener listener,
	    final Handler handler, 
	    final String MOD_NAME,    
	    final String ROOT_FOLDER, 
            final String INSTALL_MSG 
	){		
		
	 // Replaces the activity's whole content with the install layout; the views looked up below by
	 // id exist only after this call.
	 ctx.setContentView( R.layout.install );	       
	 ((TextView)ctx.findViewById(R.id.tv_install)).setText( INSTALL_MSG );	
	 
	 // Final so the click listener below can disable it.
	 final Button b =  (Button)ctx.findViewById(R.id.ib_install);
	 
	// Assigned only in the low-space branch, the one place the warning is built.
	final String text ;
	
	File root = new File( ROOT_FOLDER );
	// A missing root only logs a warning; the space check below is then skipped and the install
	// button stays enabled.
	if ( root.exists() == false ){
	   Log.w( TAG, root + " does not exist!" );
	}
			
	// Make sure TARGET platform (internal or SDCARD)
	// Has free space for install
	if ( root.exists() && ModInstaller.hasFreeSpace( MOD_NAME, ROOT_FOLDER ) == false ){
	  // Shows the current free megabytes, e.g. "[3 MB]", and the button is then disabled so no
	  // install can start from this screen.
	  text =    "WARNING: Not enough free space on storage [" + GameTools.getFreeSpaceInMB( ROOT_FOLDER ) + " MB]."+
                    " You need to free something up.";
	  ((TextView)ctx.findViewById(R.id.tv_install1)).setText( text ); 		
	  
	  ((TextView)ctx.findViewById(R.id.tv_install1)).setTextColor(Color.YELLOW);
	  
	  b.setEnabled(false);	  
	}
	
	// A tap checks the license, disables the button, then hands the single mod name to
	// ModInstaller with the handler and listener it reports to.
	b.setOnClickListener( new View.OnClickListener() {
					
	   public void onClick(View arg0) {

		// The install is requested with force set to false here.
		boolean force = false;
		if (  listener.isLicensed() == false ){
                   Log.e( TAG, "App not licensed. Abort!");
		   // hardExit calls System.exit, so for an unlicensed app the install call below is never
		   // reached.
		   GameTools.hardExit( 0 );	
		}				
		
		// Disabled before starting so a second tap cannot start another install of the same mod.
		b.setEnabled(false);
		
		Log.d( TAG, "Install MODS:" + MOD_NAME  + " force:" + force );
		
		ModInstaller.installGame( 
		  ROOT_FOLDER, 
		  ctx, 
		  new String[] { MOD_NAME }, 									       
		  force, 
		  handler, 
		  listener );				
	   }                
      });
      
      // Cancel removes temporary install files under the root first; nothing runs after hardExit,
      // so the cleanup must come before it.
      ctx.findViewById(R.id.ib_cancel).setOnClickListener( new View.OnClickListener() {                
	  public void onClick(View arg0) {
	      Log.d( TAG, "Install Canceled. Hard exit!" );
	      ModInstaller.CleanUpTempFiles( ROOT_FOLDER );	      	       
	      GameTools.hardExit( 0 );     
	   }          
      });	
 }
     
    
  // Loads a fixed spinner into a view
    public static void loadSpinner( Context ctx, Spinner spinner, int resID, int idx ){		
	// The string array resource becomes the spinner's items; idx is the initially selected
	// position within that array.
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( ctx, 
	      resID,
	      android.R.layout.simple_spinner_item
        );
	
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
	spinner.setSelection( idx );
    }

  // Loads a fixed spinner into a view
    public static void loadSpinner( 
	Context ctx, 
	Spinner spinner, 
	String[] items, 
	int idx ){		
	    
	// Same as the resource version but with the items passed in directly.
	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( 
				ctx, 
				android.R.layout.simple_spinner_item, 
				items 
			);
				
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
	spinner.setSelection( idx );
    }    
    
 /**
  * Informational dialog; the Dismiss listener is empty because an AlertDialog button closes the
  * dialog by itself after the click.
  */
 public static void MessageBox( final Context ctx, String title , String text ){
      AlertDialog d =  createAlertDialog( ctx, title, text );                  
      d.setButton("Dismiss", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {	           
        }
      });                
      d.show();	 
 }
 
 public static void SysErrorMessageBox( final Context ctx, String title , String text ){
      AlertDialog d =  createAlertDialog( ctx, title, text );  
      // Not cancelable, so the back key or an outside touch cannot close it; Ok is the only way
      // out, and it dismisses and then exits the process.
      d.setCancelable(false);      
      d.setButton("Ok", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int whichButton) {	        
	  dialog.dismiss();	  
	  GameTools.hardExit(0);	           
        }
      });           
      d.show();	 
 }
 
 public static void PostMessageBox(
	 final Handler handler , 
	 final Context ctx, 
	 final String title , 
	 final String text ){
   
        // Runs MessageBox on the handler's thread, so a background thread can show a dialog by
        // passing a handler bound to the UI looper.
        handler.post( 
                new Runnable(){             
                     public void run() {                        
                        DialogTool.MessageBox( ctx, title, text );
                    }
             });
  }
 
 public static void PostMessageBox(
	 final Context ctx, 
	 final String title , 
	 final String text ){
   
        // A new Handler on the context's main looper lets this variant be called from any thread
        // without the caller supplying a handler.
        Handler handler = new Handler( ctx.getMainLooper() );                       
        handler.post( 
                new Runnable(){             
                     public void run() {                        
                        DialogTool.MessageBox( ctx, title, text );
                    }
                });               
 }
 
 public static void PostSysErrorMessageBox(
	 final Handler handler , 	 
	 final Context ctx, 
	 final String text ){
   
        // Same as the titled variant below with the title fixed to "Fatal Error".
        handler.post( 
                new Runnable(){             
                     public void run() {                        
                        DialogTool.SysErrorMessageBox( ctx, "Fatal Error", text );
                    }
                });               
 }
 
 public static void PostSysErrorMessageBox(
	 final Handler handler , 	 
	 final Context ctx, 
	 final String title,	 
	 final String text ){
   
        handler.post( 
                new Runnable(){             
                     public void run() {                        
                        DialogTool.SysErrorMessageBox( ctx, title, text );
                    }
                });               
 }
       
    // Creates a alert dialog
    public static AlertDialog createAlertDialog(    
		    Context ctx,
		    String title, 
		    String message )
    {
	// Built but not shown; callers add buttons and call show themselves, as MessageBox does.
	return new AlertDialog.Builder(ctx)
	            .setTitle(title) 	          
	            .setMessage(message) 	         
	            .create();
    }   
    
    // Creates a alert dialog
    public static AlertDialog createAlertDialog(    
		    Context ctx,
		    String title, 
		    String message,
		    View view )
    {
	// Carries both a custom view and a message text.
	return new AlertDialog.Builder(ctx)
	            .setTitle(title)
		    .setView( view )		
	            .setMessage(message) 	         
	            .create();
    }
    
        // Creates a alert dialog
    public static AlertDialog createAlertDialog(    
		    Context ctx,
		    String title, 
		    View view 
		    )
    {
	// Custom view only, with no message text.
	return new AlertDialog.Builder(ctx)
	            .setTitle(title) 	        
		    .setView( view )		    
	            .create();
    }
    
     // Launches the browser
    public static  void launchBrowser(  Context ctx, String url ){ 
      // Opens the URL in whichever app handles ACTION_VIEW for it; if none does, startActivity
      // throws ActivityNotFoundException.
      ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( url )));
    }
    
    public static void Toast( Context ctx, String text ){
      // Toast.makeText needs a thread with a looper, which is why the Post variants hand the same
      // call to a Handler.
      Toast.makeText( ctx, text, Toast.LENGTH_LONG).show();
    } 
    
    public static void PostToast(
            final Handler handler,              
            final Context ctx, 
            final String text 
          ){
            // Long toast shown on the handler's thread.
            handler.post( 
                new Runnable(){
                     public void run() {
                      Toast.makeText( ctx, text, Toast.LENGTH_LONG).show();
                    }
                });
    }
    
    public static void PostToastDelayed(              
           final Context ctx, 
           final String text,
           long delay
          ){
            // delay is in milliseconds; the toast is queued on the main looper and appears no
            // earlier than that.
            final Handler handler = new Handler( ctx.getMainLooper() ); 
            handler.postDelayed( 
                new Runnable(){
                     public void run() {
                      Toast.makeText( ctx, text, Toast.LENGTH_LONG).show();
                    }
                },delay );
    }   
    
    public static void PostToast(              
           final Context ctx, 
           final String text 
         ){
            // Like the handler variant but always uses the context's main looper.
            final Handler handler = new Handler( ctx.getMainLooper() ); 
            handler.post( 
                new Runnable(){
                     public void run() {
                      Toast.makeText( ctx, text, Toast.LENGTH_LONG).show();
                    }
                });
    }
    
    public static void PostToastShort(
            final Handler handler,              
            final Context ctx, 
            final String text 
          ){
            // Same as PostToast with a handler, but with the short duration.
            handler.post( 
                new Runnable(){
                     public void run() {
                      Toast.makeText( ctx, text, Toast.LENGTH_SHORT).show();
                    }
            });
    }
    
    
}
