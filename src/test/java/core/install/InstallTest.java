/*
 * Drives the installer screen end to end against a local HttpServer that serves a gzip of zeros at
 * /f01_pak0.pak.gz, on the port fixed in zarena.download.url. serve can hold back the second half
 * of the body on the rest latch, so a test can inspect progress mid-download, or it can cut the
 * connection after the first half. The tests cover a full install through to the engine's start
 * line, four failing downloads that each show an error and leave no pak file, Cancel, the back key
 * and the low-space warning.
 */
package core.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.engine.core.R;
import game.taldetro.zarena.GameRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Installs the game data from a download server on 127.0.0.1 (zarena.download.url), as a user
 * does on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	/**
	 * Null whenever no server is bound; stop and tearDown rely on that.
	 */
	private HttpServer server;
	private GameRun run;
	/** Holds the second half of the download until the test has seen the progress. */
	private final CountDownLatch rest = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		GameRun.refuseExit();
		// The property outlives each test, so only the first test picks a port; try-with-resources
		// closes the probe socket before any server binds to that port.
		if (System.getProperty("zarena.download.url") == null) {
			// the launcher reads it once: one free port for the whole run
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				System.setProperty("zarena.download.url", "http://127.0.0.1:" + s.getLocalPort());
			}
		}
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting on the latch, so stopping the server does not leave
		// it blocked for up to 30 seconds.
		rest.countDown();
		stop();
		if (run != null)
			run.close();
		GameRun.allowExit();
	}

	private static int port() {
		String url = System.getProperty("zarena.download.url");
		return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
	}

	/** Serves the gzip of size zeros; the first half at once, the rest when released (or the connection drops). */
	private void serve(long size, final boolean drop) throws IOException {
		final byte[] gz = gzip(size);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		server.createContext("/f01_pak0.pak.gz", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Declares the full gzip length, so a client that receives only the first half can
				// tell the body was cut short.
				ex.sendResponseHeaders(200, gz.length);
				OutputStream out = ex.getResponseBody();
				// With an odd length such as 1001 bytes, 500 go now and 501 after the latch.
				out.write(gz, 0, gz.length / 2);
				out.flush();
				if (drop) {
					ex.close();
					return;
				}
				try {
					rest.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(gz, gz.length / 2, gz.length - gz.length / 2);
				out.close();
			}
		});
		server.start();
	}

	private void stop() {
		if (server != null)
			server.stop(0);
		// Clearing the field makes a second stop, as in tearDown after a test's own stop, do
		// nothing.
		server = null;
	}

	private static byte[] gzip(long size) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(b)) {
			byte[] zeros = new byte[64 * 1024];
			// Writes in 64 KiB chunks with the last one shortened: 70000 zeros go as 65536 then
			// 4464; a size of 0 writes no data but still yields a gzip header and trailer.
			for (long left = size; left > 0; left -= zeros.length)
				z.write(zeros, 0, (int) Math.min(left, zeros.length));
		}
		return b.toByteArray();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The pause lets the download thread move on between looper drains; the callers'
		// 1000-round loops therefore wait at least ten seconds.
		Thread.sleep(10);
	}

	private TextView text(int id) {
		return (TextView) run.activity.findViewById(id);
	}

	@Test
	public void installDownloadsUnpacksAndStartsTheGame() throws Exception {
		File pak = new File(GameRun.storage(), "base/pak0.pak");
		serve(GameRun.PAK0_SIZE, false);
		run = GameRun.launch();
		// The size label is checked before Install is pressed.
		assertTrue(text(R.id.tv_install).getText().toString().contains("(17 MB)"));

		ProgressBar bar = (ProgressBar) run.activity.findViewById(R.id.pb_install);
		TextView message = text(R.id.tv_install);
		run.activity.findViewById(R.id.ib_install).performClick();
		// The server holds back the second half, so the download stops midway, and the bar and the
		// estimated-size message are checked while it is still running.
		for (int i = 0; i < 1000 && !message.getText().toString().startsWith("Installing Core Engine [file 1/1] - "); i++)
			idle();
		assertTrue(bar.getProgress() > 0);
		assertTrue(message.getText().toString().endsWith("KB (est.)"));

		rest.countDown();
		// A render view appears only once the install has finished and the game starts.
		for (int i = 0; i < 1000 && run.activity.getRenderView() == null; i++)
			idle();
		assertEquals(GameRun.PAK0_SIZE, pak.length());
		run.surfaceCreated();
		synchronized (run.engine) {
			// The pak lies at storage/base/pak0.pak, so getParentFile().getParent() is the storage
			// directory, which must follow -basedir.
			assertTrue(run.engine.get(0).startsWith("QuakeMain: quake -basedir " + pak.getParentFile().getParent() + " -width "));
		}
	}

	/** Starts the app, presses Install and returns the message of the error shown. */
	private String installFails(AlertDialog before) throws Exception {
		run = GameRun.launch();
		run.activity.findViewById(R.id.ib_install).performClick();
		AlertDialog d = null;
		// The latest dialog stays the previous call's error until a new one shows, so the loop
		// waits for a dialog that differs from before.
		for (int i = 0; i < 1000 && (d == null || d == before); i++) {
			idle();
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(d != before && d.isShowing());
		assertEquals("Installer Error", shadowOf(d).getTitle().toString());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void failedInstallShowsTheErrorAndLeavesNoFile() throws Exception {
		File pak = new File(GameRun.storage(), "base/pak0.pak");
		// Opened at once so these servers send the whole body without waiting; drop still cuts it
		// after the first half.
		rest.countDown();

		// One byte short of the expected pak size.
		serve(GameRun.PAK0_SIZE - 1, false);
		assertTrue(installFails(null).contains("Invalid file size"));
		assertFalse(pak.exists());
		stop();

		// a server without the game data answers 404
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		server.start();
		assertTrue(installFails(ShadowAlertDialog.getLatestAlertDialog()).contains("HTTP 404"));
		assertFalse(pak.exists());
		stop();

		serve(GameRun.PAK0_SIZE, true);
		assertTrue(installFails(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Download failed for Core Engine"));
		assertFalse(pak.exists());
		stop();

		// nothing listens on the download port
		assertTrue(installFails(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Download failed for Core Engine"));
		assertFalse(pak.exists());
		// None of these failures ends the app.
		assertTrue(GameRun.exits.isEmpty());
	}

	@Test
	public void cancelRemovesTempFilesAndExits() throws Exception {
		File temp = new File(GameRun.storage(), "assets.zip");
		// A leftover assets.zip that Cancel must delete.
		assertTrue(temp.createNewFile());
		run = GameRun.launch();
		try {
			// Cancel calls System.exit, which the test refuses by throwing SecurityException; the
			// exit code 0 is still recorded.
			run.activity.findViewById(R.id.ib_cancel).performClick();
		} catch (SecurityException refused) {
		}
		assertFalse(temp.exists());
		assertEquals(Arrays.asList(0), GameRun.exits);
	}

	@Test
	public void backOnTheInstallScreenFinishes() throws Exception {
		GameRun.storage();
		run = GameRun.launch();
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(run.activity.isFinishing());
	}

	@Test
	public void tooLittleSpaceWarnsAndDisablesInstall() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(Environment.getExternalStorageDirectory(), "taldetro");
		root.mkdirs();
		// Only 100 of 1<<20 blocks are available under the taldetro directory, which the launcher
		// must treat as too little space.
		ShadowStatFs.registerStats(root, 1 << 20, 100, 100);
		run = GameRun.launch();
		assertTrue(text(R.id.tv_install1).getText().toString().startsWith("WARNING: Not enough free space"));
		assertFalse(run.activity.findViewById(R.id.ib_install).isEnabled());
	}
}
