/*
 * Checks hosting a network game and joining one from the server list against a master server on a
 * free local port. setUp wraps MasterServer's handler in an HttpServer that holds unpublish
 * requests for 300 ms, and a cached thread pool keeps other requests from waiting behind them, so
 * a quit that outruns its unpublish would still find the game listed. Tests publish entries
 * directly with master(), work the app through the menu, and then poll either the master's list or
 * the engine's received lines. Entries are comma-separated lines: address, map, port, max players,
 * two numbers, then a name.
 */
package quake.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

import core.util.GameTools;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.master.MasterServer;

/**
 * Hosting a network game and joining one from the server list, against the master server
 * stand-in on 127.0.0.1 (zarena.master.url).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	private HttpServer master;
	private GameRun run;

	@Before
	public void setUp() throws Exception {
		// Set before any game starts, so the exit requested on quit is recorded rather than acted
		// on.
		GameRun.refuseExit();
		master = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final MasterServer games = new MasterServer();
		// Unpublishing answers late and other requests don't wait for it, so a quit that goes on
		// before the unpublish is done finds the game still listed.
		master.createContext("/", ex -> {
			// Any query containing a=u counts as an unpublish and is delayed by 300 ms.
			if (ex.getRequestURI().getQuery().contains("a=u"))
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			games.handle(ex);
		});
		// A cached pool serves each request on its own thread, so a delayed unpublish does not
		// block list requests.
		master.setExecutor(Executors.newCachedThreadPool());
		master.start();
		// The app and master() both read this URL, so it has to be set before GameRun.play.
		System.setProperty("zarena.master.url", "http://127.0.0.1:" + master.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		master.stop(0);
		if (run != null)
			run.close();
		GameRun.allowExit();
	}

	/** Asks the master server directly, as another device would. */
	private static String master(String query) throws Exception {
		// The same URL the app uses, with game=quake added before the test's own query.
		URL u = new URL(System.getProperty("zarena.master.url") + "?game=quake&" + query);
		try (InputStream in = u.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static void publish(String line) throws Exception {
		// Commas and semicolons in the line are URL-encoded so they reach the master intact; the
		// master answers OK.
		assertEquals("OK", master("a=p&i=" + URLEncoder.encode(line, "UTF-8")));
	}

	/** Waits until the master lists exactly these games. */
	private boolean listed(String... lines) throws Exception {
		// The expected body has every line ending in a newline and is empty when no games are
		// expected; for example, lines x and y give "x\ny\n".
		String want = lines.length == 0 ? "" : String.join("\n", lines) + "\n";
		// Polls up to 1000 times, 10 ms apart plus request time, idling the app between tries so
		// its main-thread work can proceed. It returns false on timeout so that the caller's
		// assert fails.
		for (int i = 0; i < 1000; i++) {
			if (master("a=g").equals(want))
				return true;
			run.idle();
			Thread.sleep(10);
		}
		return false;
	}

	/** Menu > Multiplayer > the given button. */
	private void multiplayer(int button) {
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.activity.findViewById(R.id.btn_mnu_main_mp).performClick();
		run.activity.findViewById(button).performClick();
		run.idle();
	}

	private void hostGame(String players) {
		multiplayer(R.id.btn_mnu_mp_new);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_mp_maxplayers)).setText(players);
		d.findViewById(R.id.btn_mp_ok).performClick();
		run.idle();
	}

	/** Opens the server list and returns its entries. */
	private RadioGroup serverList() {
		multiplayer(R.id.btn_mnu_mp_server);
		// The dialog's view is a ScrollView, and its first child is the RadioGroup of entries.
		return (RadioGroup) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
	}

	private static List<String> texts(RadioGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++)
			texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
		return texts;
	}

	/** Chooses entry i and presses Connect. */
	private void connect(RadioGroup group, int i) throws Exception {
		// Clicking selects the entry; Connect is the dialog's positive button.
		group.getChildAt(i).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.settle();
	}

	private boolean connectSent() {
		// The engine list is read under its lock, and any line starting with "connect " counts.
		synchronized (run.engine) {
			for (String line : run.engine)
				if (line.startsWith("connect "))
					return true;
		}
		return false;
	}

	@Test
	public void hostedGameIsListedUntilTheHostQuits() throws Exception {
		ShadowBuild.setModel("Pixel 7");
		run = GameRun.play();
		// The app publishes its game under this address.
		String me = GameTools.getHostIPAddress();
		hostGame("8");
		// The entry holds the device address, map start, port 26000, the 8 typed, two zeros and
		// the device model set above.
		assertTrue(listed(me + ",start,26000,8,0,0,Pixel 7"));
		assertTrue(run.await("map start"));

		// hosting again replaces the earlier game
		hostGame("4");
		// The list holds exactly one entry, now with 4 players, so the earlier one was replaced,
		// not added to.
		assertTrue(listed(me + ",start,26000,4,0,0,Pixel 7"));

		// the game is gone from the list before the engine ends the app
		GameRun.refuseExit(() -> master("a=g"));
		// Each exit records what the master lists at that moment in GameRun.seenAtExit. The empty
		// body asserted below means the game was gone before exit, despite the 300 ms unpublish
		// delay.
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.activity.findViewById(R.id.btn_mnu_main_quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(GameRun.until(() -> { synchronized (GameRun.exits) { return !GameRun.exits.isEmpty(); } }));
		assertEquals(Arrays.asList(""), GameRun.seenAtExit);
	}

	@Test
	public void serverListConnectsToTheChosenGame() throws Exception {
		publish("10.0.0.7,start,26000,8,0,0,alice");
		publish("10.0.0.8,e1m1,27500,4,1,2,bob");
		run = GameRun.play();
		RadioGroup list = serverList();
		// Entries are shown as name@address, in published order.
		assertEquals(Arrays.asList("alice@10.0.0.7", "bob@10.0.0.8"), texts(list));
		connect(list, 1);
		// Connecting uses the chosen entry's address and port.
		assertTrue(run.await("connect 10.0.0.8:27500"));
	}

	@Test
	public void ownGameIsRefusedAndOnlyIt() throws Exception {
		String me = GameTools.getHostIPAddress();
		publish(me + ",start,26000,8,0,0,me");
		// This address starts with the device's own address but is not equal to it, so the refusal
		// must compare whole addresses rather than prefixes.
		publish(me + "0,start,26000,8,0,0,neighbour");
		run = GameRun.play();
		connect(serverList(), 0);
		assertEquals("Can't join your own game.", ShadowToast.getTextOfLatestToast());
		// The refused entry sends no connect line to the engine.
		assertFalse(connectSent());

		connect(serverList(), 1);
		assertTrue(run.await("connect " + me + "0:26000"));
	}

	@Test
	public void serverListListsOnlyGamesItCanConnectTo() throws Exception {
		publish("10.0.0.5,start,26000");
		publish("10.0.0.9;quit,start,26000,8,0,0,mallory");
		publish("10.0.0.6,start,26000,8,1,2");
		run = GameRun.play();
		// The first entry has too few fields, and the second has a semicolon in its address; both
		// are left out. The third lacks a name, so it is shown as Unknown.
		assertEquals(Arrays.asList("Unknown@10.0.0.6"), texts(serverList()));
	}

	@Test
	public void serverListSaysWhyItShowsNoGames() throws Exception {
		run = GameRun.play();
		multiplayer(R.id.btn_mnu_mp_server);
		// An empty list gives this toast rather than an empty dialog.
		assertEquals("No server games found", ShadowToast.getTextOfLatestToast());

		publish("10.0.0.7,start,26000,8,0,0,alice");
		((WifiManager) run.activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		multiplayer(R.id.btn_mnu_mp_server);
		// With wifi off, the wifi message appears even though a game is published, so wifi is
		// checked before the list.
		assertEquals("Please enable WIFI first.", ShadowToast.getTextOfLatestToast());
	}
}
