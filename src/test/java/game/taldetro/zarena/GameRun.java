package game.taldetro.zarena;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import quake.audio.NativeAudio;
import quake.jni.Natives;
import quake.ogl.QuakeView;

/**
 * Runs the launcher as a user would under Robolectric: the device's storage, the game data,
 * onCreate and on, and the GL system's part (Robolectric never creates the surface). Records
 * what the engine stand-in reports through OnMessage.
 */
public class GameRun {
	public static final long PAK0_SIZE = 18689235;

	public final ActivityController<ZArenaActivity> controller;
	public final ZArenaActivity activity;
	/** What the engine reported: its command line, commands echoed, keys and mouse deltas. */
	public final List<String> engine = new ArrayList<String>();
	/** Exit codes that System.exit was refused with. */
	public static final List<Integer> exits = new ArrayList<Integer>();
	/** What refuseExit's look answered at each exit. */
	public static final List<Object> seenAtExit = new ArrayList<Object>();

	private GameRun(ActivityController<ZArenaActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/** The SD card with 4 GB free, as a device has. */
	public static File storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(Environment.getExternalStorageDirectory(), "taldetro");
		root.mkdirs();
		ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
		return root;
	}

	/** The installed game data: base/pak0.pak of its exact size. */
	public static File gameData() throws Exception {
		File pak = new File(storage(), "base/pak0.pak");
		pak.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(pak, "rw")) {
			f.setLength(PAK0_SIZE);
		}
		return pak;
	}

	/** Starts the app on the current storage (no game data is added). */
	public static GameRun launch() {
		GameRun run = new GameRun(Robolectric.buildActivity(ZArenaActivity.class).setup());
		run.idle();
		return run;
	}

	/** Starts the app with its game data present, and the engine with the surface. */
	public static GameRun play() throws Exception {
		gameData();
		GameRun run = launch();
		run.surfaceCreated();
		return run;
	}

	/** What the GL surface does once created: the view's renderer starts the engine. */
	public void surfaceCreated() throws Exception {
		final QuakeView view = activity.getRenderView();
		Natives.setListener(new Natives.EventListener() {
			public void OnSysQuit() { view.OnSysQuit(); }
			public void OnInitVideo(int w, int h) { view.OnInitVideo(w, h); }
			public void OnInitAudio(int speed, int ch, int bits, int samples) { view.OnInitAudio(speed, ch, bits, samples); }
			public void OnMessage(String txt) {
				synchronized (engine) { engine.add(txt); }
				view.OnMessage(txt);
			}
			public void OnSwapBuffers() { }
			public void OnSysError(String txt) { view.OnSysError(txt); }
		});
		renderer().onSurfaceCreated(null, null);
		idle();
	}

	private GLSurfaceView.Renderer renderer() throws Exception {
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		return (GLSurfaceView.Renderer) f.get(activity.getRenderView());
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (idling the main looper) until the engine has reported the line; false if it never did. */
	public boolean await(final String line) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() { return reported(line); }
		});
	}

	/** Waits up to 10 s, idling the main looper, until the condition holds; false if it never did. */
	public static boolean until(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	public boolean reported(String line) {
		synchronized (engine) { return engine.contains(line); }
	}

	/** Lets everything queued for the engine so far run, then idles the main looper. */
	public void settle() throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = { false };
		activity.getRenderView().queueEvent(new Runnable() {
			public void run() {
				synchronized (done) { ran[0] = true; done.notifyAll(); }
			}
		});
		synchronized (done) {
			if (!ran[0])
				done.wait(2000);
		}
		idle();
	}

	/** Keeps System.exit (GameTools.hardExit) from ending the test JVM; the codes land in exits. */
	public static void refuseExit() {
		refuseExit(null);
	}

	/** As refuseExit(), and asks look at the moment of each exit; its answers land in seenAtExit. */
	@SuppressWarnings("removal")
	public static void refuseExit(final Callable<?> look) {
		exits.clear();
		seenAtExit.clear();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkExit(int status) {
				synchronized (exits) {
					try {
						if (look != null)
							seenAtExit.add(look.call());
					} catch (Exception e) {
						seenAtExit.add(e);
					}
					exits.add(status);
				}
				throw new SecurityException("exit " + status);
			}
		});
	}

	@SuppressWarnings("removal")
	public static void allowExit() {
		System.setSecurityManager(null);
	}

	/** Ends the engine's sound thread, so the next run opens its own track. */
	public void close() {
		NativeAudio.quit();
	}
}
