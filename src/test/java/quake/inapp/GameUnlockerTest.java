package quake.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import game.taldetro.zarena.GameRun;
import game.taldetro.zarena.R;

import inapp.purchase.InAppHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The unlock purchase as a user meets it through the launcher: Google with no key reaches no store,
 * the Amazon stand-in answers unpaid, and a paid Amazon answer unlocks the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameUnlockerTest {
	static final String SKU = "game.taldetro.zarena.unlock";

	private GameRun run;
	private View unlockButton;

	@Before
	public void setUp() {
		// GameUnlocker and InAppHelper are static: each test registers anew.
		InAppHelper.unregisterPurchaseManager();
	}

	@After
	public void tearDown() {
		if (run != null)
			run.close();
	}

	private static void kindleFire() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "Kindle Fire");
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Menu key: the main menu on screen, with its Unlock button. */
	private void menu() {
		run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run.idle();
		unlockButton = run.activity.findViewById(R.id.btn_mnu_main_inapp);
	}

	/** Menu, Unlock: the question the user answers. */
	private AlertDialog unlock() {
		menu();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		touch(unlockButton);
		run.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(msg))
				return true;
		return false;
	}

	/** A store answer for the registered Amazon observer, made here as the SDK would make it. */
	private static void answer(PurchaseResponse.PurchaseRequestStatus status, Receipt receipt) {
		BasePurchasingObserver observer = ReflectionHelpers.getStaticField(PurchasingManager.class, "sObserver");
		observer.onPurchaseResponse(new PurchaseResponse("request-paid", "sandbox-user", status, receipt));
	}

	@Test
	public void googleWithoutKeyReachesNoStore() throws Exception {
		run = GameRun.play();
		assertTrue(logged("A public key is required for IAP in store Google"));
		AlertDialog dialog = unlock();
		assertEquals("Would you like to buy: Unlock ZArena?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertTrue(logged("No store available for purchase!"));
	}

	@Test
	public void unlockAsksAgainAfterNoAndBackKeepsTheQuestion() throws Exception {
		run = GameRun.play();
		unlock().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run.idle();
		AlertDialog dialog = unlock();
		dialog.onBackPressed();
		run.idle();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void kindleFireGetsUnpaidAnswer() throws Exception {
		kindleFire();
		run = GameRun.play();
		unlock().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameRun.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Purchase failed for sandbox-user", ShadowToast.getTextOfLatestToast());
		assertFalse(InAppHelper.isEntitled(run.activity, SKU));
		assertEquals(View.VISIBLE, unlockButton.getVisibility());
	}

	@Test
	public void paidAmazonAnswerUnlocks() throws Exception {
		kindleFire();
		run = GameRun.play();
		menu();
		// The store pays while the menu is on screen, as the SDK would tell the registered observer.
		answer(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(SKU, Item.ItemType.ENTITLED, "token-1", null));
		GameRun.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
		assertTrue(InAppHelper.isEntitled(run.activity, SKU));
		assertEquals(View.GONE, unlockButton.getVisibility());
		// Started again: the launcher keeps Unlock hidden.
		run.close();
		run = GameRun.play();
		menu();
		assertEquals(View.GONE, unlockButton.getVisibility());
	}

	@Test
	public void alreadyEntitledAmazonAnswerSavesTheCatalogSku() throws Exception {
		kindleFire();
		run = GameRun.play();
		// Amazon names no sku for ALREADY_ENTITLED: the unlock item's is saved.
		final AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		answer(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
		GameRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != tips);
		assertEquals("You are already entitled to ZArena", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(InAppHelper.isEntitled(run.activity, SKU));
	}
}
