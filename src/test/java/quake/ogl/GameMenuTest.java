/*
 * Drives a running game's touch menu under Robolectric and checks the exact command lines each
 * choice hands the engine. Each test starts a GameRun, opens the menu with the menu key, clicks
 * menu buttons or dialog controls, then reads and empties run.engine through sent(). Calling
 * run.idle() after each click lets queued UI work finish before the next view is looked up. Tests
 * whose choices publish or unpublish games first point zarena.master.url at a MasterServer on a
 * free local port. tearDown closes the run, stops that server and calls GameRun.allowExit, which
 * pairs with the refuseExit that one test calls.
 */
package quake.ogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import game.taldetro.zarena.GameRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.master.MasterServer;

/**
 * The touch menu of a running game, as a user works it: what each choice sends to the engine
 * stand-in, the toolbars it shows and what a restart keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	/**
	 * Null until a test starts a game, so tearDown must check it.
	 */
	private GameRun run;
	private HttpServer master;

	@After
	public void tearDown() {
		// A test that fails before GameRun.play leaves run null, hence the check.
		if (run != null)
			run.close();
		if (master != null)
			master.stop(0);
		// Called every time because refuseExit is static and would otherwise carry into later
		// tests.
		GameRun.allowExit();
	}

	/** The game server list on this machine, for the choices that publish or unpublish games. */
	private void localMaster() throws Exception {
		// Port 0 lets the system pick a free port; the URL below uses the port actually bound and
		// must be set before GameRun.play so the app reads it.
		master = MasterServer.start(0);
		System.setProperty("zarena.master.url", "http://127.0.0.1:" + master.getAddress().getPort() + "/");
	}

	/** What the engine received since the last call. */
	private List<String> sent() throws InterruptedException {
		// Settling first lets queued commands reach run.engine before the copy. The copy and clear
		// run under the list's lock, so each call returns only the lines since the previous call;
		// a call whose result is dropped just discards earlier output.
		run.settle();
		synchronized (run.engine) {
			List<String> lines = new ArrayList<String>(run.engine);
			run.engine.clear();
			return lines;
		}
	}

	private void menuKey() {
		// The menu opens on key up, so no key-down event is sent.
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.idle();
	}

	private void click(int... ids) {
		for (int id : ids) {
			// The assert fails the test at once if the view is not clickable. The idle after each
			// click matters because the next id is often a button in the submenu this click
			// opened.
			assertTrue(run.activity.findViewById(id).performClick());
			run.idle();
		}
	}

	private boolean shown(int id) {
		return run.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the newest dialog is already closed, so a dialog left over from an earlier step
		// cannot be mistaken for the expected one.
		assertTrue(d.isShowing());
		return d;
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		run.idle();
	}

	@Test
	public void singlePlayerNewLoadAndSave() throws Exception {
		run = GameRun.play();
		// Drops the start-up output so the first assertion sees only what the menu key sends.
		sent();
		menuKey();
		assertTrue(shown(R.id.layout_menu));
		assertEquals(Arrays.asList("pause"), sent());
		run.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(!shown(R.id.layout_menu));
		// Back closes the menu, and one more pause reaches the engine.
		assertEquals(Arrays.asList("pause"), sent());

		menuKey();
		click(R.id.btn_mnu_main_sp, R.id.btn_mnu_sp_newgame);
		// List equality checks order as well as content, so the two pauses must come before the
		// new-game commands, and these must come in exactly this sequence.
		assertEquals(Arrays.asList("pause", "pause", "disconnect", "maxplayers 1", "skill 0", "map start"), sent());

		menuKey();
		click(R.id.btn_mnu_main_sp, R.id.btn_mnu_sp_load);
		assertEquals(Arrays.asList("pause", "pause", "menu_load"), sent());
		assertTrue(shown(R.id.layout_actions));
		// The up, down and enter buttons send key numbers 128, 129 and 13, each as a press and
		// then a release; keyMapping in QuakeKeyEventsTest expects the same numbers for the arrow
		// and enter keys.
		click(R.id.ib_up, R.id.ib_down, R.id.ib_enter);
		assertEquals(Arrays.asList("keyPress: 128", "keyRelease: 128", "keyPress: 129", "keyRelease: 129",
				"keyPress: 13", "keyRelease: 13"), sent());
		// Pressing enter on the toolbar hides it again.
		assertTrue(!shown(R.id.layout_actions));

		menuKey();
		click(R.id.btn_mnu_main_sp, R.id.btn_mnu_sp_save);
		assertEquals(Arrays.asList("pause", "pause", "menu_save"), sent());
		assertTrue(shown(R.id.layout_actions));
		click(R.id.ib_enter);
		sent();
	}

	@Test
	public void multiplayerNewGameAndJoin() throws Exception {
		localMaster();
		run = GameRun.play();
		menuKey();
		click(R.id.btn_mnu_main_mp, R.id.btn_mnu_mp_new);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.et_mp_maxplayers)).setText("4");
		((Spinner) d.findViewById(R.id.s_mp_gametype)).setSelection(1);
		// Clears the pause from opening the menu so that only the OK button's output is compared.
		sent();
		d.findViewById(R.id.btn_mp_ok).performClick();
		// The typed 4 comes back as maxplayers 4, and spinner position 1 shows up as coop 1.
		assertEquals(Arrays.asList("pause", "disconnect", "listen 0", "maxplayers 4", "coop 1", "map start"), sent());

		menuKey();
		click(R.id.btn_mnu_main_mp, R.id.btn_mnu_mp_join);
		d = dialog();
		((EditText) d.findViewById(R.id.et_mp_joinserver)).setText("127.0.0.1:26000");
		sent();
		press(d, AlertDialog.BUTTON_POSITIVE);
		// The positive button sends a pause and then the typed address unchanged after "connect ".
		assertEquals(Arrays.asList("pause", "connect 127.0.0.1:26000"), sent());

		// An empty address starts nothing.
		menuKey();
		click(R.id.btn_mnu_main_mp, R.id.btn_mnu_mp_join);
		d = dialog();
		((EditText) d.findViewById(R.id.et_mp_joinserver)).setText("");
		sent();
		press(d, AlertDialog.BUTTON_POSITIVE);
		// With an empty field, only the pause is sent and no connect line follows it.
		assertEquals(Arrays.asList("pause"), sent());
	}

	@Test
	public void controlsAreSentSavedAndShowTheCheatsToolbar() throws Exception {
		run = GameRun.play();
		menuKey();
		click(R.id.btn_mnu_main_opts, R.id.btn_mnu_opt_ctls);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.et_opts_name)).setText("Ranger");
		((CheckBox) d.findViewById(R.id.cb_opts_cheats)).setChecked(true);
		((CheckBox) d.findViewById(R.id.cb_opts_run)).setChecked(true);
		sent();
		((SeekBar) d.findViewById(R.id.sb_gamma)).setProgress(50);
		// The seek bar sends gamma as soon as it moves, before OK; progress 50 gives 0.5.
		assertEquals(Arrays.asList("gamma 0.5"), sent());
		press(d, AlertDialog.BUTTON_POSITIVE);
		// Checking the run box yields both speed lines at 400, while the cheats box adds no
		// command here and shows the toolbar instead.
		assertEquals(Arrays.asList("pause", "name Ranger", "cl_forwardspeed 400", "cl_backspeed 400"), sent());

		assertTrue(shown(R.id.layout_cheats));
		click(R.id.ib_god, R.id.ib_fly, R.id.ib_gethealth, R.id.ib_getguns, R.id.ib_help, R.id.ib_inventory);
		// Each toolbar button sends one command, in the order the buttons were clicked.
		assertEquals(Arrays.asList("god", "fly", "give h 100", "impulse 9", "help", "inven"), sent());

		// A restart keeps them.
		run.close();
		// Closing and launching again builds fresh views, so the values checked below can only
		// come from saved settings.
		run = GameRun.launch();
		menuKey();
		click(R.id.btn_mnu_main_opts, R.id.btn_mnu_opt_ctls);
		d = dialog();
		assertEquals("Ranger", ((EditText) d.findViewById(R.id.et_opts_name)).getText().toString());
		assertTrue(((CheckBox) d.findViewById(R.id.cb_opts_cheats)).isChecked());
		assertTrue(((CheckBox) d.findViewById(R.id.cb_opts_run)).isChecked());
	}

	@Test
	public void quitAsksAndYesQuitsThroughTheEngine() throws Exception {
		// The master is needed because quitting also involves the server list.
		localMaster();
		// Must come before play, so the engine's exit request is recorded in GameRun.exits, which
		// the assertions read.
		GameRun.refuseExit();
		run = GameRun.play();
		menuKey();
		click(R.id.btn_mnu_main_quit);
		sent();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("pause"), sent());
		// Pressing No sends only the pause and leaves the game running.
		assertTrue(GameRun.exits.isEmpty());

		menuKey();
		click(R.id.btn_mnu_main_quit);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The exit arrives on another thread, so this polls at most 200 times 10 ms, about 2 s,
		// and stops early once something is recorded; the expected code is 0.
		for (int i = 0; i < 200 && GameRun.exits.isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(Arrays.asList(0), GameRun.exits);
	}

	@Test
	public void mapPickersCycleMapsAndHandThemToTheSelectors() throws Exception {
		run = GameRun.play();
		// The two arrays are parallel: picture i belongs to map i.
		final int[] pictures = { R.drawable.a_left, R.drawable.a_up, R.drawable.a_rite };
		final String[] maps = { "q3dm1", "q3dm2", "q3dm3" };
		// The game type list stands for the skill list too: only its positions count.
		QuakeDialog.SinglePlayerDialog(run.activity, pictures, maps, R.array.GameType, R.array.GameType,
				new QuakeDialog.DefaultQ3SinglePlayerMapSelector(run.activity));
		AlertDialog d = dialog();
		// The picker starts at index 0 (q3dm1) and right moves to 1 (q3dm2). Two lefts go 1 to 0,
		// then wrap to 2 (q3dm3), and the picture follows index 2 (a_rite).
		d.findViewById(R.id.iv_rite).performClick();
		assertEquals("q3dm2", ((TextView) d.findViewById(R.id.tv_map)).getText().toString());
		d.findViewById(R.id.iv_left).performClick();
		d.findViewById(R.id.iv_left).performClick();
		assertEquals("q3dm3", ((TextView) d.findViewById(R.id.tv_map)).getText().toString());
		assertEquals(R.drawable.a_rite, shadowOf(((ImageView) d.findViewById(R.id.iv_sp_map)).getDrawable()).getCreatedFromResId());
		((Spinner) d.findViewById(R.id.s_skill)).setSelection(1);
		sent();
		d.findViewById(R.id.btn_sp_ok).performClick();
		// The selector sends one line joining game type 2, skill position 1 and the chosen map.
		assertEquals(Arrays.asList("g_gametype 2;g_spSkill 1;spmap q3dm3"), sent());

		QuakeDialog.MultiPlayerDialog(run.activity, pictures, maps, R.array.GameType, true, false,
				new QuakeDialog.DefaultQ3MultiPlayerMapSelector(run.activity));
		d = dialog();
		d.findViewById(R.id.iv_left).performClick();
		// From index 0, left wraps to the last map; the index label is one-based with a leading
		// space.
		assertEquals(" (3/3)", ((TextView) d.findViewById(R.id.tv_map_idx)).getText().toString());
		// Two rights go 2 to 0, then 1, so q3dm2 is chosen.
		d.findViewById(R.id.iv_rite).performClick();
		d.findViewById(R.id.iv_rite).performClick();
		((EditText) d.findViewById(R.id.et_mp_fraglimit)).setText("");
		// An empty frag limit keeps the dialog open and shows a toast instead of sending anything.
		d.findViewById(R.id.btn_mp_ok).performClick();
		assertTrue(d.isShowing());
		assertEquals("Please enter a frag limit.", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_mp_fraglimit)).setText("15");
		d.findViewById(R.id.btn_mp_ok).performClick();
		// With 15 entered, two lines are sent and the dialog closes.
		assertEquals(Arrays.asList("g_gametype 2;fraglimit 15; map q3dm2", "samelevel 0"), sent());
		assertTrue(!d.isShowing());
	}
}
