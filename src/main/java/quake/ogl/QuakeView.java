/*
 * Hosts the native engine inside a GL surface view, feeding it input and game commands and
 * receiving its callbacks. startRenderer stores the startup arguments and installs a renderer;
 * that renderer starts the engine's main routine when the surface is created and then draws a
 * native frame on each pass. Keys, joystick values and game actions are turned into native calls
 * or console command strings, and each one is queued onto the GL thread with queueEvent, so they
 * run there in the order they were sent. The engine calls back through the listener methods to
 * close, report video setup or errors to the hosting QuakeActivity, start audio and swap buffers.
 * Engine messages tagged for social gaming raise the leaderboard score.
 */
package quake.ogl;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.torletor.gaming.SocialGamingHelper;

import core.install.ModInstaller;
import core.util.DialogTool;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import quake.audio.NativeAudio;
import quake.jni.Natives;

public class QuakeView extends GLSurfaceView implements Natives.EventListener {

	private static final String TAG = "QuakeView";
	/**
	 * Must be a QuakeActivity: key handling, pause, the menu calls and the native callbacks all
	 * cast it.
	 */
	private Context mContext = null;
	private String[] mArgs = null;
	private SocialGamingHelper.LeaderBoard mLeaderBoard;
	/**
	 * Set by setSocialGamingEnabled; controls both the leaderboard caching in quitGame and score
	 * submission.
	 */
	boolean mSocialGaminEnabled;
	
	/**
	 * Flipped only by gameTogglePause; it records what this view asked for and is never read back
	 * from the engine.
	 */
	private boolean mEnginePaused = false;
	private boolean mDisablePause = false; // used by menu to not permit manual pause
	
	/**
	 * Replaced by the constructor argument; any value above 1 requests that client version in
	 * startRenderer.
	 */
	private int mGLESVersion    = 1; // engine starts up with OGL ES 1.x and will upgrade based on passed properties

	public QuakeView(final Context context, int glesSupport) { 
		super(context);
		init(context);
		mContext = context;
		mGLESVersion = glesSupport;
	}

	public QuakeView(final Context context, final AttributeSet attrs, int glesSupport) {
		super(context, attrs);
		init(context);
		mContext = context;
		mGLESVersion = glesSupport;
	}

	/** 
	 * Give focus to the game view.
	 */
	void setFocus() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	/**
	 * Disable focus for the menu dialogs.
	 */
	void setUnFocus() {
		setFocusable(false);
		setFocusableInTouchMode(false);
		
	}
	
	private void init(Context context) {
		setFocus();
		Log.d(TAG, "QuakeView init");
		// Registering here sends the engine's callbacks (quit, video, audio, messages, swaps,
		// errors) to this view.
		Natives.setListener(this);
	}
	
	public void disablePause() {
		mDisablePause = true;
	}
	
	public void enablePause() {
		mDisablePause = false;
	}

	/**
	 * Starts the renderer thread.
	 * @param args start arguments
	 */
	void startRenderer(String[] args) {
		// The arguments must be stored before setRenderer, because the GL thread reads them in
		// onSurfaceCreated once the surface exists.
		mArgs = args;
		Log.d(TAG, "Setting startup args. Trying ES version " + mGLESVersion);
		if (mGLESVersion > 1 ) {
			Log.w(TAG, "Using GLES Version " + mGLESVersion);
			// GLSurfaceView takes the client version only before setRenderer, so this step has to
			// come first.
			setEGLContextClientVersion(mGLESVersion);
		}
		setRenderer(new QuakeRenderer());
	}

	/**
	 * Handle key down events.
	 */
	public boolean keyDown(final int keyCode, final KeyEvent event) {
		QuakeActivity act = (QuakeActivity) mContext;
		// Returning false leaves the key to Android. With the native menu only volume keys are
		// passed on; otherwise every key that isDeviceKey accepts is passed on. Any other key is
		// consumed and queued for the engine.
		if ( act.mUseNativeMenu ) {
			if ( QuakeKeyEvents.isVolumeKey(keyCode) ) 
				return false;
		} else {
			if ( QuakeKeyEvents.isDeviceKey(keyCode) ) 
				return false;
		}
		queueEvent(new Runnable() {
			public void run() {
				QuakeKeyEvents.onKeyDown(keyCode, event);
			}
		});
		return true;
	}
	
	/**
	 * Handle key up events.
	 */
	public boolean keyUp(final int keyCode, final KeyEvent event) {
		QuakeActivity act = (QuakeActivity) mContext;
		
		if ( act.mUseNativeMenu ) {
			if ( QuakeKeyEvents.isVolumeKey(keyCode) ) 
				return false;
		} else {
			if ( QuakeKeyEvents.isDeviceKey(keyCode) ) 
				return false;
		}
		// Releasing Enter also resets the activity's menu, and the key is still forwarded to the
		// engine.
		if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
			act.resetMenu();
		}
		queueEvent(new Runnable() {
			public void run() {
				QuakeKeyEvents.onKeyUp(keyCode, event);
			}
		});
		return true;
	}

	/**
	 * Send delta mouse coordinates for camera rotation.
	 */
	public void mouseLook(final int x, final int y) {
		// Native calls are queued to run on the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				Natives.mouseLook(x, y);
			}
		});
	}
	
	/**
	 * Send delta mouse coordinates for XY forward/sideward movement.
	 */
	public void mouseMove(final int x, final int y) {
		// Native calls are queued to run on the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				Natives.mouseMove(x, y);
			}
		});
	}

	/**
	 * Executes a console command.
	 */
	public boolean sendConsoleCommand(final String txt) {

		// Always returns true once the command is queued, because the engine's outcome is not
		// reported. A missing native library is logged instead of ending the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				try {
					Natives.sendCommand(txt);
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		return true;
	}
	
	/**
	 * Sends a key press AND release.
	 */
	public void sendKey(final int ascii) {
		
		queueEvent(new Runnable() {
			public void run() {
				try {
					// Press and release run in one queued task, so the engine gets both on the
					// same GL-thread turn.
					Natives.keyPress(ascii);
					Natives.keyRelease(ascii);
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	/**
	 * Sends a key press or a key release.
	 * @param pressed true for press, false for release
	 */
	public void sendKey(final boolean pressed, final int ascii) {
		
		queueEvent(new Runnable() {
			public void run() {
				try {
					if ( pressed ) {
						Natives.keyPress(ascii);
					} else {
						Natives.keyRelease(ascii);
					}
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	// ---- Game controls ---------
	public void giveHealth() {
		sendConsoleCommand("give h 100");
	}

	public void impulse(int cmd) {
		sendConsoleCommand("impulse " + cmd);
	}

	public void toggleFly() {
		sendConsoleCommand("fly");
	}

	public void quitGame() {
		// The quit is queued for the GL thread, but the leaderboard below is cached right away on
		// the caller's thread, so caching does not wait for the engine to stop.
		queueEvent(new Runnable() {
			public void run() {
				Natives.SysQuit();
			}
		});
		
		// cache leader board
		if (mSocialGaminEnabled) {
			SocialGamingHelper.cacheLeaderBoard((Activity) mContext, mLeaderBoard);
		} else {
			Log.w(TAG ,"Social Gaming disabled");
		}
	}
	
	public void newGame(final int skill, boolean isRandomMap) {
		core.install.Module md = ModInstaller.mods.get(QuakeActivity.MOD_CURRENT);
		// The map is chosen as follows: a random map when one is asked for and a module is found;
		// the module's first map when it has single-player maps and no random map is asked for;
		// otherwise "start". Example: isRandomMap false and a module without single-player maps
		// gives "start".
		String map = "start";
		
		if (md != null && isRandomMap) {
			map = md.randomMap();
		}

		if (md != null && md.hasSPMaps() && ! isRandomMap) {
			map = md.getFirstMap();
		}

		Log.d(TAG ,"New Game map:" + map + " skill:" + skill + " rand map:" + isRandomMap);
		newGame(map, skill);
	}
	
	public void newGame(final String map, final int skill) {

		// Disconnect comes first and the map command last, so maxplayers and skill are already set
		// when the map loads.
		sendConsoleCommand("disconnect");
		sendConsoleCommand("maxplayers 1");
		sendConsoleCommand("skill " + skill);
		sendConsoleCommand("map " + map);
	}
	
	public void gameTogglePause() {
		if ( ! mDisablePause )  {
			mEnginePaused = ! mEnginePaused;
			// Quake III gets an explicit cl_paused value taken from the flag, for example 1 after
			// the first toggle. Other engines get the toggling "pause" command.
			if ( ((QuakeActivity)mContext).mQuakeLevel == QuakeActivity.EngineType.QuakeIII) {
				sendConsoleCommand("cl_paused " + (mEnginePaused ? 1 : 0));
			} else {
				sendConsoleCommand("pause");
			}
		}
	}
	
	public boolean isEnginePaused() {
		return mEnginePaused;
	}

	public void setPlayerName(final String name) {
		sendConsoleCommand("name " + name);
	}
	
	public void setQ1MoveSpeed(final int val) {
		sendConsoleCommand("cl_forwardspeed " + val); 
		sendConsoleCommand("cl_backspeed " + val);
	}
	
	
	// listen = true hosts with the given number of players, otherwise "listen 0" is sent.
	public void newMultiPlayerGame(final String map, int players, boolean listen, int skill) {

		sendConsoleCommand("disconnect");
		// Example: listen true with 4 players sends "listen 4" and "maxplayers 4"; listen false
		// sends "listen 0".
		sendConsoleCommand("listen " + (listen ? players : "0"));
		sendConsoleCommand("maxplayers " + players);
		sendConsoleCommand("skill " + skill);
		sendConsoleCommand("map " + map);
	}
	
	/** 
	 * Starts a server provided a map and a coop type.
	 * @param type value passed to the coop console variable
	 */
	public void newMultiPlayerGame(final String map, int type, int players) {

		sendConsoleCommand("disconnect");
		sendConsoleCommand("listen 0");
		sendConsoleCommand("maxplayers " + players);
		sendConsoleCommand("coop " + type);
		sendConsoleCommand("map " + map);
	}
	
	public void joinGame(final String ip) {
		sendConsoleCommand( "connect " + ip );
	}
	
	public void menuLoad() {
		int enginever = 2;
		QuakeActivity.EngineType t = ((QuakeActivity)mContext).mQuakeLevel;
		if (t == QuakeActivity.EngineType.QuakeI ||
			t == QuakeActivity.EngineType.HexenII) {
			enginever = 1;
		}
		
		if ( enginever < 2) {
			sendConsoleCommand("menu_load");
		} else {
			sendConsoleCommand("menu_loadgame");
		}
	}
	
	public void menuSave() {
		int enginever = 2;
		QuakeActivity.EngineType t = ((QuakeActivity)mContext).mQuakeLevel;
		if (t == QuakeActivity.EngineType.QuakeI ||
			t == QuakeActivity.EngineType.HexenII) {
			enginever = 1;
		}
		
		if ( enginever < 2) {
			sendConsoleCommand("menu_save");
		} else {
			sendConsoleCommand("menu_savegame");
		}
	}

	/**
	 * Runs on the GL thread that GLSurfaceView owns, which is also where every queued event runs.
	 */
	private class QuakeRenderer implements Renderer {

		public void onDrawFrame(GL10 gl) {

			// In when-dirty mode no native frame is drawn.
			if (getRenderMode() != RENDERMODE_WHEN_DIRTY) {
				// Render a frame.
				Natives.RenderFrame();

			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.d(TAG, "onSurfaceChanged w=" + width + " h=" + height);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// If startRenderer never stored arguments, the engine's main routine is never called.
			if (mArgs == null) {
				Log.e(TAG, "onSurfaceCreated: Invalid (NULL program arguments!!");
				return;
			}
			Log.d(TAG, "onSurfaceCreated: Calling main sub.");
			Natives.QuakeMain(mArgs);
		}
	}
	
	@Override
	public void OnSysQuit() {
		Log.d(TAG,"GameView OnSysQuit().");
		((QuakeActivity)mContext).abortGame();
	}

	@Override
	public void OnInitVideo(int w, int h) {
		Log.d(TAG,"OnInitVideo called by JNI: " + w + "x" + h);
		((QuakeActivity)mContext).onVideoInitialized(w, h);
	
	}

	@Override
	public void OnInitAudio(int playSpeed, int nchannels, int nbits, int nsamples) {
		Log.d(TAG,"OnInitAudio called by JNI speed="+playSpeed+" ch="+nchannels+" bits="+nbits+" samples="+nsamples);
		NativeAudio.start(playSpeed, nchannels, nbits);
		
	}

	@Override
	public void OnMessage(String txt) {
		// Only messages that contain the social tag are acted on; all others are dropped.
		if ( txt != null && txt.contains("JNI:SOCIAL:") ) { 
			handleSocialgaming(txt);
		
		}
	}
	
	@Override // called via JNI
	public void OnSwapBuffers() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		// Swaps the surface that is current on the calling thread, so this must run on the thread
		// that holds the engine's EGL context.
		egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_READ));
	}
	
	@Override // called via JNI
	public void OnSysError(String txt) {
		((QuakeActivity) mContext).onSysError(txt);
	}
	
	private void handleSocialgaming(String txt) {
		String playerName = ((QuakeActivity) mContext).mPlayerName;
		if ( mLeaderBoard == null ) {
			Log.e(TAG,"SocialGaming: No leaderboard available.");
		} else if ( playerName == null) {
			Log.e(TAG,"SocialGaming: Invalid player name.");
		} else if ( txt.contains(playerName) ) {
			mLeaderBoard.score += 1;
			submitLeaderBoardScore();
		}
	}

	public void setLeaderBoard(SocialGamingHelper.LeaderBoard lb) {
		mLeaderBoard = lb;
		// leader board score might have been cached; add it to the current score
		long cachedScore = SocialGamingHelper.getCachedScore((Activity) mContext, mLeaderBoard);
		if ( cachedScore > 0 ) {
			mLeaderBoard.score += cachedScore;
			Log.d(TAG, "Got cached score:" + cachedScore + " LB:" + mLeaderBoard);
		}
	}
	
	private void submitLeaderBoardScore() {
		// Submitting needs both a leaderboard and social gaming turned on; otherwise the failure
		// is only logged.
		if ( mLeaderBoard == null ) {
			Log.e(TAG,"SocialGaming: No leaderboard available.");
		} else if (!mSocialGaminEnabled) {
			Log.e(TAG,"Social gaming disabled!");
		} else {
			Log.d(TAG,"Submitting leaderboard:" + mLeaderBoard);
			SocialGamingHelper.submitScore(mLeaderBoard);
		}
	}

	void showLeaderBoard() {
		// If the overlay cannot be shown, the helper's last error is shown as a toast.
		if ( ! SocialGamingHelper.showLeaderboardsOverlay()) {
			DialogTool.Toast(mContext, SocialGamingHelper.getLastError() );
		}
	}

	void setSocialGamingEnabled(boolean b) {
		mSocialGaminEnabled = b;
	}
	
	// ------------------------------------------------------------------------------------------
	// Joystick methods
	// ------------------------------------------------------------------------------------------
	public void normalizedLeftStickMove(float nx, float ny) {
		normalizedLeftStickMove(nx, ny,250);
	}

	public void normalizedLeftStickMove(float nx, float ny, int multiplier) {
		// The cast truncates toward zero. With the default multiplier 250, nx 0.5 gives 125, and
		// nx 0.003 gives 0.75, which becomes 0.
		int Dx = (int)(multiplier * nx);
		int Dy = (int)(multiplier * ny);
		mouseMove( Dx, Dy);
	}
	
	public void normalizedLeftStickIdle() {
		mouseMove(0, 0);
	}
	
	public void normalizedRightStickLook(float nx, float ny) {
		normalizedRightStickLook(nx, ny, 250, false);
	}
	
	public void normalizedRightStickLook(float nx, float ny, int multiplier, boolean invertY) {
		int Dx = (int)(multiplier * nx);
		int Dy = (int)(multiplier * ny);
		// By default Y is negated: ny 0.4 gives 100, and -100 is sent. invertY keeps the sign as
		// it is.
		if ( invertY ) {
			
		} else {
			Dy *= -1;
		}
		mouseLook( Dx, Dy );
	}

	// --------------------------------------------------------------------------------------------------
	// Full d pad implementation using look commands
	// --------------------------------------------------------------------------------------------------

	private boolean[] mArrowState = new boolean[4]; // up down left right

	/**
	 * An axis counts only when its size reaches the threshold: 0.35 on the vertical axis and 0.2
	 * on the horizontal axis.
	 */
	final float VERTICAL_BOXY_THRESHOLD = 0.35f;
	final float HORIZONTAL_BOXY_THRESHOLD = 0.2f;
	
	/**
	 * A positive ny holds lookdown and a negative ny holds lookup. Example: ny 0.5 sends
	 * "+lookdown".
	 */
	public void normalizedRightStickLookWithCommand(float nx, float ny) {
		
		// up down
		processAxis( ny, VERTICAL_BOXY_THRESHOLD, 0,1, "lookup","lookdown");

		// right left
		processAxis( nx, HORIZONTAL_BOXY_THRESHOLD, 2,3, "left", "right");
	}

	public void normalizedRightStickLookWithCommandIdle() {

		// Releases every held direction once and clears its slot, so no look command stays held
		// after the stick goes idle.
		if (mArrowState[0]) {
			sendConsoleCommand("-lookup");
			mArrowState[0] = false;
		}
		if (mArrowState[1]) {
			sendConsoleCommand("-lookdown");
			mArrowState[1] = false;
		}
		if (mArrowState[2]) {
			sendConsoleCommand("-left");
			mArrowState[2] = false;
		}
		if (mArrowState[3]) {
			sendConsoleCommand("-right");
			mArrowState[3] = false;
		}

	}

	/**
	 * Helper method for Box Joystick
	 * @param axis normalized axis value
	 * @param threshold value that activates a direction
	 * @param idx1 arrow state index of the negative direction
	 * @param idx2 arrow state index of the positive direction
	 * @param dpad1 command for the negative direction
	 * @param dpad2 command for the positive direction
	 */
	private void processAxis(float axis, float threshold, int idx1, int idx2, String dpad1, String dpad2) {
		// Example: axis 0.5 while lookup is held sends "-lookup" and then "+lookdown". A later 0.6
		// sends nothing, because lookdown is already held.
		if( axis >= threshold) {
			if( mArrowState[idx1] == true) {
				sendConsoleCommand("-" + dpad1);
				mArrowState[idx1] = false;
			}
			if ( mArrowState[idx2] == false) {
				sendConsoleCommand("+" + dpad2);
			}
			mArrowState[idx2] = true;
		} else if ( axis <= -threshold ) {
			if( mArrowState[idx2] == true) {
				sendConsoleCommand("-" + dpad2);
				mArrowState[idx2] = false;
			}
			if ( mArrowState[idx1] == false) {
				sendConsoleCommand("+" + dpad1);
			}
			mArrowState[idx1] = true;
		} else {
			// Inside the dead zone, only the directions still held get a release command.
			if( mArrowState[idx1] == true){ 
				sendConsoleCommand("-" + dpad1); 
			}
			if ( mArrowState[idx2] == true) {
				sendConsoleCommand("-" + dpad2); 
			}
			mArrowState[idx2] = mArrowState[idx1] = false;
		}
	}

	
}
