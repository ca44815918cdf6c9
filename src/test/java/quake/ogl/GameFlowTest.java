package quake.ogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.VideoView;

import game.taldetro.zarena.GameRun;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVideoView;

import quake.jni.Natives;

/**
 * The game's life through the launcher with the engine stand-in: start, intro, welcome dialog,
 * pause, resume, destroy and a fatal engine error.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
	private GameRun run;

	@After
	public void tearDown() {
		// run stays null in the intro test, which keeps its runs in a local variable.
		if (run != null)
			run.close();
		// refuseExit installs a process-wide security manager, so it is removed here after every
		// test.
		GameRun.allowExit();
	}

	private boolean gameScreen(GameRun r) {
		ViewGroup screen = (ViewGroup) r.activity.findViewById(R.id.layout_quake);
		// The game screen means the render view is the first child of layout_quake; a missing
		// layout counts as false.
		return screen != null && screen.getChildAt(0) == r.activity.getRenderView();
	}

	@Test
	public void startSetsUpTheGameScreenAndGivesTheEngineItsCommandLine() throws Exception {
		run = GameRun.play();
		assertTrue(gameScreen(run));
		Display display = run.activity.getWindowManager().getDefaultDisplay();
		// The first engine line is the command line, made of the base directory under storage and
		// the display's width and height.
		assertEquals("QuakeMain: quake -basedir " + GameRun.storage() + " -width " + display.getWidth()
				+ " -height " + display.getHeight(), run.engine.get(0));
	}

	@Test
	public void introPlaysFirstAndTapKeyEndOrErrorGoOnToTheGame() throws Exception {
		GameRun.gameData();
		// intro.mp4 only needs to exist under base for the launcher to play it before the game.
		File intro = new File(GameRun.storage(), "base/intro.mp4");
		try (FileOutputStream out = new FileOutputStream(intro)) {
			out.write(new byte[64]);
		}
		for (String way : new String[] { "tap", "key", "end", "error" }) {
			// launch rather than play, so no surface is created and the render view stays null
			// while the intro plays.
			GameRun r = GameRun.launch();
			VideoView video = (VideoView) r.activity.findViewById(R.id.vw_intro);
			ShadowVideoView shadow = shadowOf(video);
			assertEquals(intro.getAbsolutePath(), shadow.getVideoPath());
			assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
			assertNull(r.activity.getRenderView());

			if (way.equals("tap")) {
				video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
				video.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
			} else if (way.equals("key")) {
				r.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
				r.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
			} else if (way.equals("end")) {
				// The listeners taken from the shadow stand in for the player reaching its end or
				// failing.
				shadow.getOnCompletionListener().onCompletion(null);
			} else {
				shadow.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			// idle lets the switch to the game screen run before the check.
			r.idle();
			assertTrue(way, gameScreen(r));
		}
	}

	@Test
	public void welcomeDialogShowsOnceAndItsChoicesStay() throws Exception {
		// Ticking no help and the accelerometer, then pressing OK, sets ACC; neither a second
		// video set-up nor a restart builds another dialog, and ACC is still chosen after the
		// restart.
		run = GameRun.play();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		((CheckBox) welcome.findViewById(R.id.cb_nohelp)).setChecked(true);
		((CheckBox) welcome.findViewById(R.id.cb_useaccel)).setChecked(true);
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertFalse(welcome.isShowing());
		assertEquals(QuakeActivity.eNavMethod.ACC, run.activity.getNavigationMethod());

		// Video set up again: no second dialog.
		Natives.OnInitVideo(640, 480);
		run.idle();
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(welcome.isShowing());

		// Tips off: the next start shows none; the accelerometer stays chosen.
		run.close();
		run = GameRun.play();
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(QuakeActivity.eNavMethod.ACC, run.activity.getNavigationMethod());
	}

	@Test
	public void pauseAndResumeTheEngineAndSoundThenDestroyQuitsTheEngine() throws Exception {
		// One-element arrays let the listener, which runs on the sound thread, update values that
		// the test reads under the writes lock.
		final int[] writes = { 0 };
		final AudioTrack[] track = { null };
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack t, byte[] data, AudioFormat format) {
				synchronized (writes) { writes[0]++; track[0] = t; }
			}
		});
		// Called before play so that the exit at destroy is caught.
		GameRun.refuseExit();
		run = GameRun.play();
		// Waits until sound is being written before pausing.
		assertTrue(GameRun.until(() -> { synchronized (writes) { return writes[0] > 0; } }));
		run.engine.clear();

		run.controller.pause();
		run.settle();
		// Pause adds one "pause" line and pauses the track; the sleeps below check that no writes
		// arrive while paused.
		assertEquals(Arrays.asList("pause"), run.engine);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track[0].getPlayState());
		Thread.sleep(300); // a write already under way ends
		int paused;
		synchronized (writes) { paused = writes[0]; }
		// No new writes in these 200 ms means the sound is paused.
		Thread.sleep(200);
		synchronized (writes) { assertEquals(paused, writes[0]); }

		run.controller.resume();
		run.settle();
		// Resume also adds a "pause" line, so the list now holds two.
		assertEquals(Arrays.asList("pause", "pause"), run.engine);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
		assertTrue(GameRun.until(() -> { synchronized (writes) { return writes[0] > paused; } }));

		// Paused and resumed with the touch menu open: the engine stays paused, the sound comes back.
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// With the menu open, pause and resume add only one line, so the engine stays paused while
		// the track plays again.
		run.controller.pause();
		run.controller.resume();
		run.settle();
		assertEquals(Arrays.asList("pause", "pause", "pause"), run.engine);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());

		// Destroy: SysQuit, and the engine's OnSysQuit ends the app.
		run.controller.pause().stop().destroy();
		// The quit ends in exit code 0.
		assertTrue(GameRun.until(() -> { synchronized (GameRun.exits) { return GameRun.exits.contains(0); } }));
	}

	@Test
	public void fatalEngineErrorShowsTheErrorAndExits() throws Exception {
		GameRun.refuseExit();
		run = GameRun.play();
		// Queued on the GL thread, where the engine's calls come from.
		run.activity.getRenderView().queueEvent(new Runnable() {
			public void run() {
				Natives.OnSysError("x");
			}
		});
		// idle inside the condition lets the error dialog that was posted to the main thread
		// appear.
		assertTrue(GameRun.until(() -> {
			run.idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "Fatal Error".equals(shadowOf(d).getTitle().toString());
		}));
		assertEquals("x - Please report this error.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(GameRun.until(() -> { synchronized (GameRun.exits) { return GameRun.exits.contains(-1); } }));
		// The error leads to exactly one exit, with code -1.
		assertEquals(Arrays.asList(-1), GameRun.exits);
	}
}
