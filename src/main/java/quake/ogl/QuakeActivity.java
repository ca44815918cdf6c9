/*
 * Runs an Android activity base that boots a native Quake-family engine and connects it to touch,
 * key, sensor and dialog input. onCreate loads saved preferences, builds the welcome dialog,
 * resolves the root folder on external or internal storage, optionally starts a license check, and
 * then either shows the pak installer or calls loadUIAndStartGame. Starting may first play an
 * intro video; every way out of the intro calls initializeLayoutAndStartGame, which inflates the
 * layout, builds engine arguments through the subclass buildArgs, loads the native library,
 * creates QuakeView and inserts it under the overlays. After that, key, touch and generic motion
 * events become console commands or go to the view, while mNavMethod, mCheatsVisible and the touch
 * menu decide which overlays show. mLicenseCheckFailed is shared by the license listener,
 * purchaseCheck and onVideoInitialized, and the static paths and mod name are process-wide.
 */
package quake.ogl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.license.ILicenseService;
import com.license.ILicenseStatusListener;
import com.license.provider.GoogleLicense;

import core.controls.MultiTouchGesture;
import core.controls.MultiTouchScreen;
import core.install.ModInstaller;
import core.install.Module;
import core.util.DialogTool;
import core.util.GameTools;
import core.util.LibraryLoader;

import game.engine.util.BTUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import quake.audio.NativeAudio;
import quake.controller.QuakeAccelerometer;
import quake.controller.QuakeMultiTouchAction;
import quake.controller.SingleTouchController;
import quake.tools.GenericMotionEventHandler;

public abstract class QuakeActivity extends Activity implements ModInstaller.InstallListener {

	private static final String TAG = "Quake";
	/**
	 * Keys in the activity's private preferences. loadPreferences needs every key except PREF_RUN
	 * to be present before it accepts the stored values.
	 */
	private static final String PREF_NAME = "game.name";
	private static final String PREF_NAV = "game.nav";
	private static final String PREF_RUN = "game.run";
	private static final String PREF_CHEATS = "game.cheats";
	private static final String PREF_TIPS = "game.tips";
	
	/**
	 * KBD hides the on-screen movement images, ACC makes onRefreshAccelerometer create and
	 * register the tilt sensor, and SWIPE shows the images with no sensor.
	 */
	public enum eNavMethod { KBD, ACC, SWIPE }
	/**
	 * QuakeII and QuakeIII share the Q2-style key mapping (jump becomes +moveup, impulse becomes
	 * weapnext) and cl_run. QuakeI and HexenII use setQ1MoveSpeed for always-run.
	 */
	public enum EngineType { QuakeI, QuakeII, QuakeIII, HexenII }

	public static String MOD_SIZE_MB;
	/**
	 * Mod key into ModInstaller.mods and name of the internal fallback directory. It must be set
	 * before onCreate reaches initRootFolder, checkModInstalled and startGame, which all read it.
	 */
	public static String MOD_CURRENT;
	/**
	 * Written by initRootFolder. It is passed as the base dir to buildArgs and is used to locate
	 * the intro video.
	 */
	protected static String ROOT_PATH;
	/**
	 * Passed to the int setAlpha of the overlay buttons on a 0 to 255 scale, so 150 leaves them
	 * partly see-through.
	 */
	protected static final int	BTN_ALPHA		= 150;		
	/**
	 * Created once when the class loads. Dialogs, delayed nav refreshes, temporary views and
	 * toolbar visibility changes are all posted through it.
	 */
	public static final Handler mHandler = new Handler();
	
	/**
	 * Substring test on the release string. When true, initControllers skips both the multitouch
	 * layout and the key bindings.
	 */
	public static final Boolean IS_FIRMWARE_16 = Build.VERSION.RELEASE.indexOf("1.6") != -1;
	
	///////////////////////////////////////////////////////////////////////////
	// PHYSICAL LAYOUT OF APP ON SDCARD //////
	protected static String APP_NAME		= "Engine";
	/**
	 * Folder name under external storage. It is also passed to GameTools.hasSDCard to decide which
	 * storage to use.
	 */
	protected static String ROOT_NAME	= "taldetro";
	/**
	 * Native library that startGame loads just before the view creates its renderer.
	 */
	public static String QUAKE_LIB 			= "quakegl";
		
	protected String mPlayerName;
	/**
	 * Default only. loadPreferences, the welcome dialog, configurationChanged and refreshNavUI can
	 * all replace it.
	 */
	protected eNavMethod 			mNavMethod 			= eNavMethod.SWIPE;
	protected MultiTouchScreen 	mMultiTouchScreen;
	protected SingleTouchController mControllerLeft;
	protected int mPaddingH;
	protected int mPaddingV;
	
	/**
	 * Never assigned here. Most paths check it for null, and loadView hands it the game view once
	 * one exists.
	 */
	protected QuakeMenu 			mGameMenu;
	protected QuakeView  		mQuakeView;	
	protected QuakeAccelerometer	mNavSensor;
	protected AlertDialog mHelpDlg;
	
	protected boolean mShowTips 			= true;
	protected boolean mTipsOnce = true;
	/**
	 * When false, dismissing the welcome dialog and a skipped welcome in onVideoInitialized both
	 * trigger a nav UI refresh.
	 */
	protected boolean mModHasDemo = true;
	protected boolean mCheatsVisible = false;
	protected boolean mHelpTBVisible = false;
	protected boolean mToolBarLoadSaveVisible = true;
	protected boolean mAlwaysRun = false;
	protected EngineType	mQuakeLevel = EngineType.QuakeI;
	/**
	 * When true, the MENU and BACK keys go to the engine instead of the touch menu, and
	 * onRefreshNavUI leaves the movement images alone.
	 */
	protected boolean mUseNativeMenu = false;
	protected boolean mSupportsGamma = false;

	/**
	 * Handed to the QuakeView constructor in loadView.
	 */
	protected int mGLESVersion = 1; // Default GL to 1.0
	protected boolean mSocialGaminEnabled = false;
	
	//////////////////////////////////////////////////////////////////////////////
	// LICENSE VERIFICATION FIELDS ///
	//////////////////////////////////////////////////////////////////////////////
	protected boolean mCheckLicense = false;
	/** Where to get the license verification. 0=Google **/
	protected byte mLicenseProviver = 0;
	/** Whether or not the custom public key is used in the license check against Google Play */
	protected boolean mUseCutomPublicKey = false; 
	/** If mUseCustomPublicKey is true, this is the PK for the service **/
	protected String CUSTOM_PUBLIC_KEY = null;

	// This will be set to true when a failure with the license happens.
	// When true, the app locks up the UI
	protected boolean mLicenseCheckFailed = false;
	
	/////////////////////////////////////////////////////////////
	// REQUIRED TO BE OVERRIDEN BY CHILD APP/MOD IMPLEMENTAIONS
	/////////////////////////////////////////////////////////////
	protected abstract String[] buildArgs(int width, int height, String baseDir, String gameDir);
	/**
	 * Called from initializeLayout after setContentView and onInitUI, so its findViewById lookups
	 * see the inflated layout.
	 */
	protected abstract void onInitCheatsToolbar();
	protected abstract void onInitUI();
	public abstract boolean onSinglePlayerGame();
	/////////////////////////////////////////////////////////////
	
	protected boolean mAutoStart = true;
	/**
	 * Makes showIntro return false even if the intro file exists, so the game starts right away.
	 */
	protected boolean mSkipIntro = false;
	protected void onGameReadyManualStart()
	{
		// Subclass hook.
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate()");
		
		// Keeps the display awake for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dumpSysProps();		
		
		// Set default player name
		if (!loadPreferences())
		{
			// Used only when the stored preference set is incomplete, so the device model becomes
			// the default player name.
			mPlayerName = android.os.Build.MODEL;
			Log.d(TAG,"No Shared Preferences. Initializing player name to " + mPlayerName);
		}
		// Builds the welcome dialog before storage, license and install checks run.
		// onVideoInitialized later shows it.
		onInitializeMod();
		
		// Set up the root folder
		initRootFolder();
		
		// License check
		checkLicense();
		
		// Install paks if needed
		checkModInstalled();
		
	}

	private void dumpSysProps()
	{
		Log.d(TAG,"BRAND: " + Build.BRAND);
		Log.d(TAG,"DEVICE: " + Build.DEVICE);
		Log.d(TAG,"MODEL: " + Build.MODEL );
		Log.d(TAG,"PRODUCT: " + Build.PRODUCT );
		Log.d(TAG,"MANUFACTURER: " + Build.MANUFACTURER);
	}

	protected String getApplicationId()
	{
		return getPackageName();		
	}
	
	/**
	 * Skipped unless mCheckLicense is set. Provider 0 is the only case that creates a service.
	 */
	private void checkLicense()
	{
		if (!mCheckLicense)
			return;

		ILicenseService mLicenseService = null;
		// Device id passed to the license service
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String applicationId = getApplicationId();
		
		switch (mLicenseProviver) {
		case 0:
			// The custom key is used only when the flag is set and the key is non-null. If the
			// flag is set but the key is missing, an error is logged and the default constructor
			// is used.
			if (mUseCutomPublicKey && CUSTOM_PUBLIC_KEY != null)
			{
				mLicenseService = new GoogleLicense(CUSTOM_PUBLIC_KEY);
			}
			else
			{
				if (mUseCutomPublicKey){
					Log.e(TAG,"ERROR: Use custom PK is true but B64PK is NULL! (Using default)");
				}
				mLicenseService = new GoogleLicense();
			}
			break;
		default:
			Log.e(TAG,"NO license provider available.");
			break;
		}

		// A failure reported later by the service locks the app and shows the given message in a
		// dialog that can only end in abortGame.
		mLicenseService.setStatusListener( new ILicenseStatusListener() {			
			@Override
			public void OnLicenseFailure(String provider, int code, String uri) {
				Log.e(TAG,"License check failure:" + provider + " code:" + code + " " + uri + ". Locking up app!");
				mLicenseCheckFailed = true;
				showDialogAndAbort(uri);
			}
		});
		
		// start the service
		Log.d(TAG,"Runing license service w/ provider: " + mLicenseProviver);
		// A false return means the service could not start. The app is then locked right away with
		// the lic2 string as the message.
		if (!mLicenseService.runService(this, applicationId, deviceId, mHandler))
		{
			Log.e(TAG,"The service has failed to run. Abort.");
			showDialogAndAbort( getString( com.android.vending.licensing.R.string.lic2) );
			mLicenseCheckFailed = true;
		}
	}

	/**
	 * Builds a non-cancelable dialog whose only button calls abortGame, which ends the process.
	 * The user cannot continue past it.
	 */
	private void showDialogAndAbort(String message)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle( com.android.vending.licensing.R.string.lic1 )
		.setMessage( message )
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			// When clicking, quit the application.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				abortGame();
			}
		});
		
		final AlertDialog dialog = builder.create();
        // Showing is posted to mHandler instead of done inline, so the dialog appears from the
        // handler's looper whichever thread called this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        
	}

	///////////////////////////////////////////////////////////////
	//  ROOT FOLDER: define location on SDCARD
	// NOTE: Right now it is a fixed folder!!
	///////////////////////////////////////////////////////////////
	private void initRootFolder()
	{
	    // Without an SD card under ROOT_NAME, the root becomes an app-private directory named
	    // after MOD_CURRENT. Otherwise it is the external storage path plus a separator plus
	    // ROOT_NAME, for example E/taldetro for a storage path E.
	    if (!GameTools.hasSDCard(ROOT_NAME))
        {
	        Log.d(TAG,"No external storage (SDCard) detected. Trying internal");
	        File dir = getApplicationContext().getDir( MOD_CURRENT, Context.MODE_WORLD_READABLE);
	        ROOT_PATH = dir.toString();
        } 
        else
        {
		    ROOT_PATH = Environment.getExternalStorageDirectory().toString() + File.separator + ROOT_NAME; 
        }
		Log.d(TAG,"Root folder is:" + ROOT_PATH );
	}

	protected void onStartingInstaller()
	{
		// Abstract. Subclass to change if needed.
	}

	protected void checkModInstalled() {
		Log.d(TAG,"InstallCheck: " + MOD_CURRENT + "(" + APP_NAME + ") @  " + ROOT_PATH + " Dir:" +MOD_CURRENT);
		// When the mod is missing, the installer dialog is given this activity as its install
		// listener, so OnModInstalled later continues to loadUIAndStartGame.
		if (!ModInstaller.modInstalled(this, ROOT_PATH, MOD_CURRENT))
		{
			Log.d(TAG,"InstallCheck: " + MOD_CURRENT + " not installed. Launching installer.");
			String fmt = getString(game.engine.core.R.string.inst_msg_main);
			// Fills the main install message with the app name and the mod size, for example
			// APP_NAME "Engine" and a size of 12 give the pair ("Engine", "12 MB").
			String msg = String.format(fmt, APP_NAME, ModInstaller.getSizeinMB(MOD_CURRENT) + " MB");
			onStartingInstaller();
			DialogTool.showInstallPakDialog(this, this, mHandler, MOD_CURRENT, ROOT_PATH, msg);			
		}
		else
		{
			Log.d(TAG,MOD_CURRENT + " installed. Starting game.");
			loadUIAndStartGame();
		}
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		// A null view means the game never started, for example while the installer is still up,
		// so there is nothing to resume.
		if (mQuakeView != null)
		{
			if (mQuakeView.isEnginePaused())
			{
				// The engine is unpaused only when the touch menu exists and is hidden. With the
				// menu open the game stays paused and only the sound restarts.
				if (mGameMenu != null && mGameMenu.isVisible() == false)
				{	
					Log.d(TAG,"OnResume called when game active and engine PAUSED. Resuming...");
					NativeAudio.start();
					mQuakeView.gameTogglePause();
				}
				else
				{
					Log.d(TAG,"OnResume called when game active MENU VISIBLE. Resuming sound only.");
					NativeAudio.start();
				}
			}
			else
			{
				// user was playing game. Do nothing.
				Log.d(TAG,"OnResume called when game active & engine NOT paused. Do nothing.");
			}
		}
		else
		{	
			Log.d(TAG,"OnResume called with NULL game view. Download Resume?");
		}
	}

	protected void onPause()
	{
		super.onPause();
		if (mQuakeView != null)
		{
			Log.d(TAG,"OnPause called when game active");
			// The engine is paused only if it is running and the menu exists and is hidden. An
			// open menu is treated as already pausing it.
			if (!mQuakeView.isEnginePaused())
			{
				if (mGameMenu != null && mGameMenu.isVisible() == false)
				{
					Log.d(TAG,"Pausing Engine. MENU NOT VISIBLE");
					mQuakeView.gameTogglePause();
				}
				else
					Log.d(TAG,"Engine already paused. MENU VISIBLE");
			}
			else
				Log.d(TAG,"Engine already paused.");

			// Finally stop the sounds.
			NativeAudio.stop();
		}
		else
		{
			Log.d(TAG,"OnPause called while game INACTIVE. Do nothing");
		}
		// Sent on every pause, whether or not a game view exists.
		sendNotification(APP_NAME + " is running in the background");
	}
	
	protected void sendNotification(String msg)
	{
		// Empty by default.
	}
	
	/**
	 * While no game view exists, a select key on the focused install or cancel button clicks that
	 * button, so the install prompt can be used from a gamepad.
	 */
	private void installerHandleGamePadSelect(int keyCode)
	{
		// HACK: for installation prompt
		Button btInstall = (Button) findViewById(game.engine.core.R.id.ib_install);
		Button btCancel = (Button) findViewById(game.engine.core.R.id.ib_cancel);
		View view = getCurrentFocus();
		if (btInstall != null && btCancel != null && view != null && QuakeKeyEvents.isSelectKey(keyCode))
		{
			if (view == btInstall) btInstall.performClick();
			if (view == btCancel) btCancel.performClick();
		}
	}
	
	/**
	 * Fallback for key presses that onKeyDown did not map. MENU is ignored unless native menus are
	 * on, and result stays true, so the key is consumed whenever the view exists.
	 */
	public boolean keyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (mQuakeView != null && (keyCode != KeyEvent.KEYCODE_MENU || mUseNativeMenu) )
		{
			// User wants to move down.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (mGameMenu != null && mGameMenu.isVisible()==false) && (mQuakeView != null) && !mUseNativeMenu)
			{
				mQuakeView.sendConsoleCommand("+movedown");
			}
			else if (mQuakeView != null)
			{
				result = mQuakeView.keyDown(keyCode, event);
				// While the touch menu is open, D-pad and select keys also go to the framework, so
				// focus can move between the menu's views.
				if (mGameMenu != null && mGameMenu.isVisible())
				{
					if (QuakeKeyEvents.isDpadKey(keyCode) || QuakeKeyEvents.isSelectKey(keyCode))
					{
						result = super.onKeyDown(keyCode, event);
					}					
				}
			}
			else
			{
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	/**
	 * Fallback for key releases that onKeyUp did not map. It returns early for MENU and BACK
	 * unless native menus are on, so those keys never reach the engine in that case.
	 */
	public boolean keyUp(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (mQuakeView != null)
		{
			if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				// Menu key toggles the touch screen menu
				purchaseCheck();			
				if (mGameMenu != null && !mUseNativeMenu)
				{
					if (mGameMenu.isVisible())
						mGameMenu.pop();
					else
						mGameMenu.show();
				}
				// If native menus, we need to send the menu key. otherwise
				// we handle it by displaying our menu and not sending the key to the engine
				if (!mUseNativeMenu)
				{
					if (mGameMenu == null)
						Log.e(TAG,"Touch Screen Menu is NULL!");
					return result;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// BACK closes one menu level if the touch menu is open. Otherwise it ends the
				// downward movement started in keyDown.
				if (mGameMenu != null && mGameMenu.isVisible() && !mUseNativeMenu)
				{
					mGameMenu.pop();
				}
				else if (mQuakeView != null)
				{
					mQuakeView.sendConsoleCommand("-movedown");				
				}
				if (!mUseNativeMenu)
					return result;
			}
			
			if (mQuakeView != null)
			{			
				result = mQuakeView.keyUp(keyCode, event); 
				if (mGameMenu != null && mGameMenu.isVisible())
				{
					if (QuakeKeyEvents.isDpadKey(keyCode) || QuakeKeyEvents.isSelectKey(keyCode))
					{
						result = super.onKeyUp(keyCode, event);
					}
				}
			}
			else
			{
				result = super.onKeyUp(keyCode, event);
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
		// No game view yet means the installer or intro is showing, so the framework handles the
		// key.
		if (mQuakeView == null)
		{
			return super.onKeyDown(keyCode, event);
		}		
		// Map the key event to an engine command.
		String cmd = QuakeKeyEvents.androidKeyEventToEngineCmd(event);
		// Mapped commands go straight to the engine only when the touch menu is hidden and native
		// menus are off. Everything else goes through keyDown.
		if (cmd != null && !mUseNativeMenu && !mGameMenu.isVisible())
		{
		    // Impulse commands are not sent on press; onKeyUp sends them once on release, so
		    // holding a key never repeats a weapon switch.
		    if (!cmd.contains("impulse"))
		    {
	            if ((mQuakeLevel == EngineType.QuakeII || mQuakeLevel == EngineType.QuakeIII) && cmd.contains("jump"))
	                cmd = "+moveup";
	            mQuakeView.sendConsoleCommand(cmd);
		    }
		}
		else
			result = keyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

		if (mQuakeView == null)
		{
			installerHandleGamePadSelect(keyCode);			
			return super.onKeyUp(keyCode, event);
		}
		// Map the key event to an engine command.
		String cmd = QuakeKeyEvents.androidKeyEventToEngineCmd(event);
		if (cmd != null && !mUseNativeMenu && !mGameMenu.isVisible())
		{
		    // In Q2 and Q3, any impulse command becomes weapnext and jump becomes +moveup,
		    // mirroring onKeyDown.
		    if ( (mQuakeLevel == EngineType.QuakeII || mQuakeLevel==EngineType.QuakeIII) )
		    {
	            if (cmd.contains("impulse"))
	                cmd = "weapnext";
	            else if (cmd.contains("jump"))
	                cmd = "+moveup";	            
		    }
            // Turns a press command into its release, for example "+attack" becomes "-attack".
            // Commands without a leading plus, such as impulse or weapnext, are sent unchanged.
            if (cmd.startsWith("+"))
            {
                cmd = cmd.replace("+", "-");
            }
		    mQuakeView.sendConsoleCommand(cmd);
			result = true;
		}
		else
			result = keyUp(keyCode, event);
		return result;
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Every touch re-checks the license, so a failed check ends the app on the next touch.
		purchaseCheck();
		
		// Call into new multi touch controller
		if (mMultiTouchScreen != null)
			mMultiTouchScreen.onTouchEvent(event);
		// The touch is always reported as consumed, even before the multitouch layout exists.
		return true;
    }

    @Override 
    public void onConfigurationChanged( Configuration newConfig ) { 
    		super.onConfigurationChanged( newConfig ); 
    		configurationChanged( newConfig ); 
    }
    
    @Override
    public void OnModInstalled() {
    		loadUIAndStartGame();	
    }

	@Override
	public boolean isLicensed()
	{
		// True when checking is turned off or no failure has been recorded. lockApplication and
		// the license listener turn it false.
		return ( mCheckLicense == false || mLicenseCheckFailed != true );
	}
	
	protected void onInitializeMod() {	
		// default implementation
		if (mShowTips)
			initWelcomeDlg();
		else
			Log.d(TAG,"Welcome dialog not initialized (showTips is false)");
	}
	
	/**
	 * The dialog is only built here. onVideoInitialized shows it once the engine reports its video
	 * size.
	 */
	private void initWelcomeDlg()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.dlg_help, null);
		
		mHelpDlg = DialogTool.createAlertDialog(this, 
				String.format(getString(R.string.welcometo), APP_NAME),
				view);			
		
		mHelpDlg.setCancelable(false);
		mHelpDlg.setButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checking cb_nohelp turns tips off for later launches through savePreferences.
				// Checking cb_useaccel switches navigation to tilt right away.
				mShowTips = !((CheckBox) view.findViewById(R.id.cb_nohelp)).isChecked();
				boolean useAccel = ((CheckBox) view.findViewById(R.id.cb_useaccel)).isChecked();
				if (useAccel) { mNavMethod = eNavMethod.ACC; onRefreshAccelerometer(QuakeAccelerometer.NAVMODE_MOVE_STRAFE); }
				savePreferences();				
				if (!mModHasDemo) onRefreshNavUI();
				// Dropping the reference stops onVideoInitialized from showing the dialog again.
				if (!mShowTips) mHelpDlg = null;
			}
		});							
	}
		
	
	protected void savePreferences()
	{
		// commit writes synchronously, so the values are stored before this method returns.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_NAV, mNavMethod.toString());
			editor.putString(PREF_NAME, mPlayerName);
			editor.putBoolean(PREF_CHEATS, mCheatsVisible);
			editor.putBoolean(PREF_TIPS, mShowTips); // show welcome dialog
			editor.putBoolean(PREF_RUN, mAlwaysRun);			
			editor.commit();
		}
	}
	
	protected boolean loadPreferences()
	{
		boolean result = false;
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// All required keys must be present.
			if ( prefs.contains(PREF_NAV) && prefs.contains(PREF_NAME) &&
					prefs.contains(PREF_CHEATS) && prefs.contains(PREF_TIPS))
			{
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a KBD,
				// ACC or SWIPE name.
				mNavMethod = eNavMethod.valueOf(prefs.getString(PREF_NAV, mNavMethod.toString()));
				mPlayerName = prefs.getString(PREF_NAME, mPlayerName);
				mCheatsVisible = prefs.getBoolean(PREF_CHEATS,mCheatsVisible);
				mShowTips = prefs.getBoolean(PREF_TIPS,mCheatsVisible);
				// Always-run is optional among the stored keys, so it keeps the field default when
				// absent.
				mAlwaysRun = prefs.getBoolean(PREF_RUN,mAlwaysRun);
				Log.d(TAG,"Load Preferences Nav:" + mNavMethod + " Tips:" + mShowTips);
				Log.d(TAG,"Load Preferences Player:" + mPlayerName + " Cheats:" + mCheatsVisible);
				Log.d(TAG,"Load Preferences Always Run: " + mAlwaysRun);
				result = true;				
			}
			else
			{
				Log.e(TAG,"Load Preferences: Error loading prefs. Misiing keys");
				result = false;
			}
		}
		return result;
	}
	
	protected void MessageBox(final String title, final String text)
	{
		DialogTool.MessageBox(this, title, text);
	}	
	
	public QuakeView getRenderView() {
		return mQuakeView;
	}
	
	public QuakeAccelerometer getAccelerometer(){
		return mNavSensor;
	}
	
	/**
	 * Wires the enter and arrow buttons to raw engine key events. Enter also resumes menu events
	 * and hides the toolbar, since it ends a load or save choice.
	 */
	private void initializeLoadSaveToolbar()
	{
		Log.d(TAG,"Init actions toolbar.");
		// Set enter button
		ImageButton ib = (ImageButton) findViewById(R.id.ib_enter);
		ib.setAlpha(BTN_ALPHA);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendKey(QuakeKeyEvents.K_ENTER);
				QuakeActivity.this.resetMenu();
				QuakeActivity.this.hideActionsToolbar();
			}
		});
		
		// Set up arrow
		ImageButton ibUp = (ImageButton) findViewById(R.id.ib_up);
		ibUp.setAlpha(BTN_ALPHA);
		ibUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendKey(QuakeKeyEvents.K_UPARROW);
			}
		});

		// Set down arrow
		ImageButton ibDown = (ImageButton) findViewById(R.id.ib_down);
		ibDown.setAlpha(BTN_ALPHA);
		ibDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendKey(QuakeKeyEvents.K_DOWNARROW);
			}
		});		
	}

	protected void showActionsToolbar()
	{
		// The toolbar is shown only when the flag allows it; otherwise a warning is logged and the
		// call does nothing.
		if (mToolBarLoadSaveVisible)
			findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
		else
			Log.w(TAG,"Load/Save TB is not visible!");
	}

	protected void hideActionsToolbar()
	{
		findViewById(R.id.layout_actions).setVisibility(View.GONE);
	}
	
	private void initializeLayout()
	{
		Log.d(TAG,"Initialize layout: Loading MAIN CONTENT Layout");

		// Initialize main views
		setContentView(R.layout.quake);
		onInitUI(); //subclass initialization e.g. Quake I / II
		onInitCheatsToolbar();
		initializeLoadSaveToolbar();
	}
	
	/**
	 * Splits the screen into fixed gesture zones. On an 800x480 display: move (0,0,266,480) covers
	 * the left third, look (400,120,800,320) the right middle, fire (700,384,800,480) the
	 * bottom-right corner, jump (600,360,700,480) left of fire, and crouch (700,288,800,384) above
	 * fire.
	 */
	protected void onInitMultiTouchScreen()
	{
		ArrayList<MultiTouchGesture> items = new ArrayList<MultiTouchGesture>();
		
		final int w = getWindowManager().getDefaultDisplay().getWidth();
		final int h = getWindowManager().getDefaultDisplay().getHeight();
		Rect moveRect = new Rect(0,0,(int)(w*1.0f/3),h);
		Rect lookRect = new Rect(w/2,(int)(h*1.0f/4),w,(int)(h*2.0f/3));
		Rect fireRect = new Rect((int)(w*7.0f/8),(int)(h*4.0f/5),w,h);
		Rect jumpRect = new Rect((int)(w*6.0f/8),(int)(h*3.0f/4),(int)(w*7.0f/8),h);
		Rect crouchRect = new Rect((int)(w*7.0f/8),(int)(h*3.0f/5),w,(int)(h*4.0f/5));
		
		items.add(new MultiTouchGesture( moveRect, new QuakeMultiTouchAction(MultiTouchScreen.eGesture.MOVE,this) ) );
		items.add(new MultiTouchGesture( lookRect, new QuakeMultiTouchAction(MultiTouchScreen.eGesture.LOOK,this) ) );
		items.add(new MultiTouchGesture( fireRect, new QuakeMultiTouchAction(MultiTouchScreen.eGesture.FIRE,this) ) );

		// Jump and crouch take the Q2-style flag for QuakeII and QuakeIII, as the key handlers do.
		boolean q2Style = mQuakeLevel == EngineType.QuakeII || mQuakeLevel == EngineType.QuakeIII;
		items.add(new MultiTouchGesture( jumpRect, new QuakeMultiTouchAction(MultiTouchScreen.eGesture.JUMP, this, q2Style) ) );
		items.add(new MultiTouchGesture( crouchRect, new QuakeMultiTouchAction(MultiTouchScreen.eGesture.CROUCH, this, q2Style) ) );
		mMultiTouchScreen = new MultiTouchScreen(items);
	}
	
    protected void configurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig ); 
		// An open hardware keyboard forces KBD. Otherwise tilt is kept if a sensor exists, else
		// swipe.
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			mNavMethod = eNavMethod.KBD;
		} else {
			mNavMethod = (mNavSensor != null) ? eNavMethod.ACC : eNavMethod.SWIPE;
		}
		Log.d(TAG,"configurationChanged hardKeyboardHidden=" + newConfig.hardKeyboardHidden + " navmethod="+mNavMethod);
		onRefreshNavUI();
	}
    
	public void refreshNavUI(boolean showCheats, boolean hasAccelerometer, int navMode) {
		mCheatsVisible = showCheats;
		refreshNavUI(hasAccelerometer,navMode);
	}
    
	/**
	 * Accelerometer on forces ACC. Without it, any non-keyboard method becomes SWIPE while KBD is
	 * kept. onRefreshNavUI reapplies the sensor's current mode, then the second call sets the
	 * requested navMode.
	 */
	public void refreshNavUI(boolean hasAccelerometer, int navMode) {
		// Selects navigation method based on
		// user preferences and hardware availability
		if (hasAccelerometer) {
			mNavMethod = eNavMethod.ACC;
		}
		else if (mNavMethod != eNavMethod.KBD) {
			mNavMethod = eNavMethod.SWIPE;
		}
		onRefreshNavUI();				
		onRefreshAccelerometer(navMode);
	}

	public void refreshNavUI(boolean showCheats) {
		mCheatsVisible = showCheats;
		onRefreshNavUI();				
	}
	
	public boolean isAccelEnabled()
	{
		// True only when a sensor object exists and reports both registered and enabled.
		return mNavSensor != null && mNavSensor.registered() && mNavSensor.enabled();
	}
	
	public boolean getAlwaysRun()
	{
		return mAlwaysRun;
	}
	
	/**
	 * Sets the always run flag.
	 * For Quake I / Hexen II it sets the Q1 move speed.
	 * Otherwise it sets cl_run.
	 * @param run true if always run is set. False otherwise
	 */
	public void setAlwaysRun(boolean run)
	{
		mAlwaysRun = run;
		savePreferences();
		// Example: QuakeI or HexenII give level 1, so running sets a move speed of 400 and walking
		// 200. QuakeII or QuakeIII give level 2 and send cl_run 1 or 0.
		int level = mQuakeLevel == EngineType.QuakeI || mQuakeLevel == EngineType.HexenII ? 1 : 2;
		if (level == 1)
		{	
			Log.d(TAG,"Always run 4 Q1 " + run);
			if (run)
				mQuakeView.setQ1MoveSpeed(400);
			else
				mQuakeView.setQ1MoveSpeed(200);
		}
		else
		{	
			Log.d(TAG,"Always run 4 Q2/3 " + run);
			if (run)
				mQuakeView.sendConsoleCommand("cl_run 1");
			else
				mQuakeView.sendConsoleCommand("cl_run 0");
		}		
	}
	
	/**
	 * Factory kept separate so a subclass can supply its own sensor wrapper.
	 */
	protected QuakeAccelerometer loadAccelerometer()
	{
		return new QuakeAccelerometer((SensorManager) getSystemService(Context.SENSOR_SERVICE));
	}
	/**
	 * Owns the sensor lifecycle. It is created and registered only when the method is ACC and none
	 * exists, and it is unregistered and dropped whenever the method is not ACC. A failed register
	 * only shows a toast; the sensor stays.
	 */
	protected void onRefreshAccelerometer(int navMode)
	{
		if (mNavMethod == eNavMethod.ACC && mNavSensor == null)
		{
			Log.d(TAG,"Initializing Nav Sensor");
			mNavSensor = loadAccelerometer();
			mNavSensor.setActionView(mQuakeView);
			if (!mNavSensor.register())
				DialogTool.PostToast(QuakeActivity.mHandler,this,"Accelerometer error.");
		}
			
		if (mNavSensor != null) 
		{
			mNavSensor.setNavMode(navMode);
		}
		
		if (mNavMethod != eNavMethod.ACC && mNavSensor != null)
		{
			Log.d(TAG,"Unloading Nav Sensor");
			mNavSensor.unregister();
			mNavSensor = null;
		}		
	}
	
	// Refreshes the nav UI after a delay
	protected void onRefreshNavUI(long milliseconds)
	{
		// Posted through the shared handler, so the refresh runs later on that handler's looper,
		// not in the caller's stack.
		mHandler.postDelayed( new Runnable() {
			public void run() {
				QuakeActivity.this.onRefreshNavUI();
			}
		}, milliseconds);
	}
	
	protected void removeViewFromMainLayout(View v)
	{	
		RelativeLayout l = getMainLayout();
		if (l != null)
			l.removeView(v);	
		else
			Log.e(TAG,"Invalid main layout view.");
	}

	protected RelativeLayout getMainLayout()
	{
		return (RelativeLayout)findViewById(R.id.layout_quake);
	}
	
	/**
	 * v must already carry RelativeLayout.LayoutParams; the centering rules are added to those
	 * params before the view joins the main layout.
	 */
	protected void addTempViewAtCenter(View v)
	{
		RelativeLayout rl = getMainLayout();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.addView(v);
	}
	
	/**
	 * Both delays count from this call, so the view stays visible for about removeDelay minus
	 * addDelay, for example 500 and 3000 give 2.5 seconds. Alignment rules are applied right after
	 * the view is added.
	 */
	protected void addTempViewAtBottomCenter(final View v, long addDelay, long removeDelay)
	{
		final RelativeLayout rl = getMainLayout();
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				rl.addView(v);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
		}, addDelay);

		mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				rl.removeView(v);
			}
		}, removeDelay);
	}

	protected void setActionButtonsVisibility( final boolean visible )
	{
		// Showing restores the help and cheats toolbars only if their flags are set. Hiding always
		// hides all three groups.
		if( visible )
		{			
			if( mHelpTBVisible ) showHelpToolbar(); 
			if( mCheatsVisible ) showCheatsToolbar();				
			showMovementImages();
		}
		else
		{
			hideCheatsToolbar();
			hideHelpToolbar();
			hideMovementImages();
		}
	}

	protected void setActionButtonsVisibility( final boolean visible, final long delayMillis )
	{
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setActionButtonsVisibility( visible );
			}
		}, delayMillis);
	}
	
	/**
	 * Sub classes can refresh nav UI when events occur that
	 * require additional UI changes.
	 */
	protected void onRefreshNavUI() 
	{
		// Keeps the sensor's current tilt mode when one exists, so refreshing never resets it to
		// move-strafe.
		int tiltMode = QuakeAccelerometer.NAVMODE_MOVE_STRAFE;
		if (mNavSensor != null)
			tiltMode=mNavSensor.getNavMode();
		onRefreshAccelerometer(tiltMode);
		Log.d(TAG,"onRefreshNavUI navMode="+mNavMethod+ " Native menu:" + mUseNativeMenu + " Cheats Visible:" + mCheatsVisible);
		if (!mUseNativeMenu)
		{
			switch (mNavMethod) {
			case KBD:
				hideMovementImages();
				break;
			case ACC:
				showMovementImages();
				break;
			case SWIPE:
				showMovementImages();
				break;
			}
		}
		else
		{
			Log.w(TAG,"Native menus are active. No touch screen image updates");
		}
		
		// Only QuakeII forces the help toolbar on here.
		if (mQuakeLevel == EngineType.QuakeII)
		{
			findViewById(R.id.layout_help).setVisibility(View.VISIBLE);			
		}
		
		if (mCheatsVisible)
			showCheatsToolbar();
		else
			hideCheatsToolbar();
		
		// Every refresh saves preferences, so nav method and cheat visibility survive a restart.
		savePreferences();
	}	
	
	protected void showCheatsToolbar()
	{
		View v = findViewById(R.id.layout_cheats);
		if (v != null) v.setVisibility(View.VISIBLE);
	}

	protected void hideCheatsToolbar()
	{
		View v = findViewById(R.id.layout_cheats);
		if (v != null) v.setVisibility(View.GONE);
	}

	protected void showHelpToolbar()
	{
		View v = findViewById(R.id.layout_help);
		if (v != null) v.setVisibility(View.VISIBLE);
	}

	protected void hideHelpToolbar()
	{
		View v = findViewById(R.id.layout_help);
		if (v != null) v.setVisibility(View.GONE);
	}
	
	/**
	 * The help and inventory buttons send the engine's help and inven console commands.
	 */
	protected void initHelpToolbar()
	{
		ImageButton ib = (ImageButton) findViewById(R.id.ib_help);
		ib.setAlpha(BTN_ALPHA);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendConsoleCommand("help");
			}
		});
		ImageButton ibInventory = (ImageButton) findViewById(R.id.ib_inventory);
		ibInventory.setAlpha(BTN_ALPHA);
		ibInventory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendConsoleCommand("inven");
			}
		});		
	}
	
	protected void onGameStarting()
	{
		// nothing here. Subclass
	}
		
	protected void startGame(String basedir, String basegame)
	{
		Log.d(TAG, "Start game base dir: " + basedir + " game=" + basegame);
		// The current display size is what buildArgs receives as the engine resolution.
		final int w = getWindowManager().getDefaultDisplay().getWidth();
		final int h = getWindowManager().getDefaultDisplay().getHeight();
		String[] args = buildArgs(w, h, basedir, basegame);		
		// The native library is loaded before loadView creates the renderer that runs it.
		LibraryLoader.load(QUAKE_LIB);		
		onGameStarting();
		loadView(args);
		// Controllers come after loadView because the gesture actions and key bindings need the
		// view in place.
		initControllers();

		// Initialize the OpenGL View
		addGameViewToLayout();
	}
	
	private void initControllers()
	{
		// On a 1.6 release string neither multitouch zones nor key bindings are set up, so
		// mMultiTouchScreen stays null and touches are ignored.
		if (IS_FIRMWARE_16)
		{
			Log.e(TAG,"Firnmware 1.6 detected. No multitouch!");
			return;
		}
		onInitMultiTouchScreen();
		QuakeKeyEvents.loadBindings(this);
	}
	
	private void initSingleTouchControllers(HashMap<String,String> leftC)
	{
		mControllerLeft = new SingleTouchController( this, Integer.parseInt(leftC.get("id")), mQuakeView, 
				Boolean.parseBoolean(leftC.get("vert")), Boolean.parseBoolean(leftC.get("horiz")) );
	}
	
	protected void loadView(String[] args)
	{
		// Creates the view only once, so repeated start requests reuse the running renderer.
		if (mQuakeView == null)
		{
			mQuakeView = new QuakeView(this,mGLESVersion);
			mQuakeView.startRenderer(args);
			mQuakeView.setSocialGamingEnabled(mSocialGaminEnabled);
			if (mGameMenu != null)
				mGameMenu.setGameView(mQuakeView);
			else
				Log.w(TAG,"LoadGL View: Game menu is NULL!");
		}
	}

	protected void setGameViewPadding(int left, int top, int right, int bottom)
	{
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_quake);
	    rl.setPadding(left, top, right, bottom);
	}
	
	private void addGameViewToLayout()
	{
		// Initialize the OpenGL View
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.layout_quake);
		// Index 0 puts the GL view first among the layout's children, so the toolbars and buttons
		// added by the layout draw over it.
		rl.addView(mQuakeView, 0);
	}
	
	private void purchaseCheck() {
		// Ends the process only when checking is on and a failure has been recorded.
		if (mCheckLicense && mLicenseCheckFailed) {
			Log.e(TAG,"Purchase license check failed. Provider: " + mLicenseProviver + " Abort.");
			abortGame();
		}
	}
	
	protected void onVideoInitialized(int w, int h)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The welcome dialog appears at most once per activity through mTipsOnce, and
				// never after a license failure. Without tips, a mod with no demo gets a nav
				// refresh one second later.
				if (mShowTips && mTipsOnce) {
					if (!mLicenseCheckFailed)
					{
			            if (mHelpDlg != null && !mHelpDlg.isShowing())
			            	mHelpDlg.show();
			            mTipsOnce = false;
					}
					else
					{
						Log.e(TAG,"License verification failed. Skipping welcome dlg.");
					}
				}
				else if (!mModHasDemo)
				{
					// No demo. Refresh the touch screen UI.
					QuakeActivity.this.onRefreshNavUI(1000);
				}
			}
		});
	}
	
	protected void onSysError(final String text)
	{
		// Audio stops at once. The message is posted, then the calling thread waits four seconds
		// before the process exits with status -1.
		NativeAudio.stop();
		mHandler.post(new Runnable() {
            @Override
            public void run() {
				DialogTool.MessageBox(QuakeActivity.this,"Fatal Error", text + " - Please report this error.");		
			}
		});
		// sleep so we can show the error messagebox.
		GameTools.sleep(4000);
		GameTools.hardExit(-1);
	}
	
	protected void abortGame()
	{
		Log.i(TAG,"ABORTING GAME!");
		// Shuts native audio down before exiting the process with status 0.
		NativeAudio.quit();
		GameTools.hardExit(0);		
	}
	
	public void lockApplication()
	{
		// Only sets the flag. The next touch or MENU release then ends the app through
		// purchaseCheck.
		mLicenseCheckFailed = true;
	}
	
	public MultiTouchScreen getMultiTouchScreen()
	{
		return mMultiTouchScreen;
	}
	
	/**
	 * @return true if joined successfully, otherwise false. Default returns false.
	 */
	protected boolean onMultiPlayerJoinDialogOkClicked(final View view, String host)
	{
		return false;
	}

	protected CharSequence getPlayerName()
	{
		return mPlayerName;
	}
	
	protected void setPlayerName(String name)
	{
		mPlayerName = name;
		// update prefs for player name
		savePreferences();
	}
	
	public boolean cheatsVisible()
	{
		return mCheatsVisible;
	}	
	
	public void resetMenu()
	{
		// Lets the touch menu react to input again after an action button consumed the
		// interaction.
		mGameMenu.resumeEvents();
	}
	
	protected void setAccelerometerEnabled(boolean enabled)
	{
		// Nothing happens without a sensor. Otherwise events are paused or resumed without
		// unregistering the sensor.
		if (mNavSensor != null)
		{	
			if (enabled)
				mNavSensor.resumeEvents();
			else
				mNavSensor.ignoreEvents();
		}
	}
		
	private void loadUIAndStartGame()
	{
		if (mAutoStart)
		{
			Log.d(TAG,"Auto start is ON. Starting INTRO & game.");
			// showIntro returns false when there is no intro or it is skipped. The game then
			// starts right away; otherwise the intro's listeners start it.
			if (!showIntro("intro.mp4"))
				initializeLayoutAndStartGame();
		}
		else
		{
			Log.d(TAG,"Auto start is OFF. Game not started.");
			onGameReadyManualStart();			
		}
	}
	
	private void initializeLayoutAndStartGame()
	{
		Log.d(TAG,"Initializing layout & starting game...");
		initializeLayout();
		startGame();
	}

	private void startGame()
	{
		// Uses the installed module's dir as the game directory under ROOT_PATH.
		final String gameDir = ModInstaller.mods.get(MOD_CURRENT).dir;
		startGame(ROOT_PATH, gameDir);
	}
	
	protected boolean showIntro(String videoPath){
    	boolean result = false; 
    	final Module module = ModInstaller.mods.get(MOD_CURRENT);    	
    	// The intro path is ROOT_PATH, then the module dir, then the given file, for example
    	// ROOT_PATH/dir/intro.mp4.
    	final File intro = new File( ROOT_PATH + File.separator + module.dir + File.separator + videoPath );
    	Log.d(TAG,"Intro file:" + intro);
    	if (!intro.exists()) {
    		Log.e(TAG,"Intro " + intro + " not found. Abort intro.");
    	} else if (mSkipIntro) {
    		Log.w(TAG,"Skip intro is enabled!");    		
    	} else {
	    	setContentView(R.layout.intro);
	        final VideoView vw = (VideoView) findViewById(R.id.vw_intro);
	        vw.setVideoPath(intro.getAbsolutePath());
	        // Completion, click, touch release, playback error and key release each end the intro
	        // by starting the game.
	        vw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d(TAG,"Intro complete.");
					initializeLayoutAndStartGame();
				}
			});
	        vw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d(TAG,"Aborting intro.");
					initializeLayoutAndStartGame();					
				}
			});
	        vw.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Log.d(TAG,"Aborting intro.");
						initializeLayoutAndStartGame();
					}
					return true;
				}
			});
	        vw.setOnErrorListener(new MediaPlayer.OnErrorListener() {				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG,"Intro Error: " + intro + " code:" + what + " extra:" + extra);
					initializeLayoutAndStartGame();
					return true;
				}
			});
	        vw.setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						initializeLayoutAndStartGame();
					return true;
				}
			});
	        // Runs after the listeners are set and before playback, so a subclass can change the
	        // intro screen.
	        onIntroStarted();
            Log.d(TAG,"Playing Intro:" + intro);
            vw.start();
	        result = true;	        
    	}
    	return result;
    }
	
	/**
	 * Shows the app name on a title button; tapping it skips the intro and starts the game.
	 */
	protected void onIntroStarted()
	{
		// DEFAULT implementation. Modify in derived class if needed
		// Setup button to skip intro
		Button title = ((Button)findViewById(R.id.btn_intro_title));
		title.setText(APP_NAME);
		title.setVisibility(View.VISIBLE);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initializeLayoutAndStartGame();
			}
		});
	}
	
	// handle result of activities based on same request codes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG,"**onActivityResult requestCode=" + requestCode + " resultCode="+resultCode);
    	// Only a successful Bluetooth enable request is handled; it opens the external controller
    	// dialog.
    	if (requestCode == BTUtil.REQUEST_ENABLE_BT && resultCode == RESULT_OK)
    	{
    		Log.d(TAG,"onActivityResult: CONNECTING 2 external controller.");
    		mGameMenu.showExternalControllerDialog();
    	}
    }
    
    public boolean supportsGamma() {
    	return mSupportsGamma;
    }
    
	protected boolean onLoadGame() {
    	return false;
    }
    protected boolean onSaveGame() {
    	return false;
    }
	
	/**
	 * Sizes the attack image relative to the screen. On an 800x480 display it is 200x120 for
	 * Q1-style engines, and 160x160 with the Q2 image for QuakeII and QuakeIII.
	 */
	protected void showMovementImages() {
		ImageButton ib = (ImageButton) findViewById(R.id.iv_gun);
		ImageView attackView = (ImageView) findViewById(R.id.iv_attack);
		
		if (attackView != null && ib != null )
		{			
			ib.setVisibility(View.VISIBLE);
			final int width = getWindowManager().getDefaultDisplay().getWidth();
			final int height = getWindowManager().getDefaultDisplay().getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attackView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.width = width / 4;
			params.height = height / 5;
			attackView.setVisibility(View.VISIBLE);
			attackView.setAlpha(BTN_ALPHA);
			if (mQuakeLevel == EngineType.QuakeII || mQuakeLevel == EngineType.QuakeIII)
			{
				params.width = width/5;
				params.height = height/3;
				attackView.setImageResource(R.drawable.attack_q2);
			}
		}
		else
		{
			Log.e(TAG,"Invalid movement image views.");
		}
	}

	protected void hideAllToolbars()
    {
    	hideMovementImages();
    	hideHelpToolbar();
    	hideCheatsToolbar();
    }
    
	protected void hideMovementImages() {
		ImageButton ib = (ImageButton) findViewById(R.id.iv_gun);
		ImageView attackView = (ImageView) findViewById(R.id.iv_attack);
		
		if (ib != null) ib.setVisibility(View.GONE);
		if (attackView != null) attackView.setVisibility(View.GONE);
	}

	protected void hideMovementImages(long delayMillis) {
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				hideMovementImages();
			}
		}, delayMillis);
	}
	
	/**
	 * The listener returns false for every OK click, so the default dialog never reports a join.
	 */
	protected void onMultiplayerGame()
	{
		mGameMenu.showDefaultMultiPlayerGameDlg(
				new QuakeMenu.MultiPlayerClickListener() {
					@Override
					public boolean onMultiPlayerDialogOkClicked(View view) {
						return false;
					}
				});
	}
	
    public eNavMethod getNavigationMethod() {
    	return mNavMethod;
    }
    
    public QuakeMenu getMenu() {
    	return mGameMenu;
    }
    
    public String getPlayername() {
    	return mPlayerName;
    }
    
    protected void onQuitSelected() {
    	// Default implementation. Subclass may override
    }
    
    public void sendConsoleCommand(String command) {
    	mQuakeView.sendConsoleCommand(command);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG,"OnDestroy invoked. GameQuit");
    	// Stops the engine and releases the sensor when the activity goes away. Either may still
    	// be null if the game never started.
    	if (mQuakeView != null)
    		mQuakeView.quitGame();
    	if (mNavSensor != null)
    		mNavSensor.unregister();
    }
    	
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	// Gamepad and joystick motion is handed to the shared handler together with the current
    	// game view.
    	return GenericMotionEventHandler.onGenericMotionEvent(event, mQuakeView, false);
    }
}
