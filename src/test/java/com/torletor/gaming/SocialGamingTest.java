package com.torletor.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Build;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.master.MasterServer;

/**
 * The leaderboard on a Kindle Fire: the engine's frag messages reach the game service, and a
 * score not sent when the game quits comes back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialGamingTest {
	private GameRun run;
	private HttpServer master;

	@After
	public void tearDown() {
		run.close();
		master.stop(0);
		GameRun.allowExit();
	}

	/** What the game service (the stand-in) was asked. */
	private static List<String> service() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameCircle"))
			lines.add(item.msg);
		return lines;
	}

	private void frag(String message) throws InterruptedException {
		run.activity.sendConsoleCommand(message); // the stand-in echoes it as the engine's message
		run.settle();
	}

	private void menu(int... ids) {
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		for (int id : ids)
			run.activity.findViewById(id).performClick();
		run.idle();
	}

	@Test
	public void fragsAreSubmittedAndAScoreCachedOnQuitComesBack() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "Kindle Fire");
		master = MasterServer.start(0);
		System.setProperty("zarena.master.url", "http://127.0.0.1:" + master.getAddress().getPort() + "/");
		GameRun.refuseExit();

		run = GameRun.play();
		frag("JNI:SOCIAL: Ogre"); // another player's frag
		assertFalse(service().toString().contains("submitScore"));
		frag("JNI:SOCIAL: Kindle Fire"); // the player's name: the default, the device model
		assertTrue(service().contains("submitScore zarena_frags score:1 best:1"));

		menu(R.id.btn_mnu_main_quit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		for (int i = 0; i < 200 && GameRun.exits.isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(0, (int) GameRun.exits.get(0));

		run.close();
		run = GameRun.play();
		frag("JNI:SOCIAL: Kindle Fire");
		assertTrue(service().contains("submitScore zarena_frags score:2 best:2"));
		menu(R.id.btn_mnu_main_mp, R.id.btn_mnu_mp_social_gaming);
		assertTrue(service().contains("showLeaderboardsOverlay scores:{zarena_frags=2}"));
	}
}
