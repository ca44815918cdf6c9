package com.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.ZArenaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An app that turns the licence check on: the licensing stand-in refuses (or, with no key, the
 * check cannot run), the app shows the refusal and locks, and a touch then ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

	/** An app that checks its licence, with no key of its own. */
	public static class CheckingApp extends ZArenaActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			mCheckLicense = true;
			super.onCreate(savedInstanceState);
		}
	}

	/** An app that checks its licence with its own key. */
	public static class KeyedApp extends ZArenaActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			mCheckLicense = true;
			mUseCutomPublicKey = true;
			CUSTOM_PUBLIC_KEY = "app-key";
			super.onCreate(savedInstanceState);
		}
	}

	@Before
	public void setUp() {
		GameRun.refuseExit();
	}

	@After
	public void tearDown() {
		GameRun.allowExit();
	}

	private static ZArenaActivity start(Class<? extends ZArenaActivity> app) {
		GameRun.storage();
		ZArenaActivity activity = Robolectric.buildActivity(app).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The refusal on screen, with its message; a touch on the app then aborts it (exit 0). */
	private static void assertRefusedAndAborts(ZArenaActivity activity, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(com.android.vending.licensing.R.string.lic1), shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isLicensed());
		try {
			activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		} catch (SecurityException refused) {
			// System.exit refused by the test
		}
		assertEquals(1, GameRun.exits.size());
		assertEquals(0, (int) GameRun.exits.get(0));
	}

	@Test
	public void withoutKeyTheCheckCannotRunAndLocks() {
		ZArenaActivity activity = start(CheckingApp.class);
		assertRefusedAndAborts(activity, activity.getString(com.android.vending.licensing.R.string.lic2));
	}

	@Test
	public void withKeyTheRefusalComesThroughTheHandler() {
		ZArenaActivity activity = start(KeyedApp.class);
		assertRefusedAndAborts(activity, "market://details?id=" + activity.getPackageName());
	}
}
