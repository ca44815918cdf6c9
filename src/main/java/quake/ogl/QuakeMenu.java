/*
 * Runs the game's Android overlay menu: four inflated menu layouts (main, single player,
 * multiplayer, options) are swapped in and out of one container view, and a counter tracks how
 * deep the stack is. Showing the menu pauses the engine, and closing it resumes the engine. Every
 * menu button's touch, click or select key goes to processMenu. processMenu first tries a handler
 * registered for the button id, then matches the button's tag to a built-in action. Those actions
 * open dialogs for joining or starting games, controls, key bindings, touch sensitivity, the
 * accelerometer and external controllers. mDepth, mGamePaused and the static flags mLoadActive and
 * mCaptureKey are shared by all these paths. setGameView must be called before the menu is used,
 * because the pause, resume and menu actions all go through mQuakeView.
 */
package quake.ogl;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torletor.gaming.SocialGamingHelper;

import core.controls.MultiTouchGesture;
import core.controls.MultiTouchScreen;
import core.install.ModInstaller;
import core.util.Device;
import core.util.DialogTool;
import core.util.GameTools;

import game.engine.controller.Bindings;
import game.engine.controller.IController;
import game.engine.controller.Wiimote;
import game.engine.controller.XBoxGamePad;
import game.engine.controller.Zeemote;
import game.engine.util.BTUtil;
import game.engine.util.ZeeUtil;
import game.engine.wiz.IWiz;

import java.util.HashMap;

import quake.controller.QuakeAccelerometer;
import quake.controller.QuakeMultiTouchAction;
import quake.tools.CustomAlertDialog;
import quake.tools.GenericMotionEventHandler;

public class QuakeMenu {

	/**
	 * ARGB colour strings read by Color.parseColor: DOWN_COLOR is a semi-transparent highlight for
	 * pressed or focused items, and UP_COLOR has zero alpha, so it clears the highlight.
	 */
	static final String DOWN_COLOR = "#99112244";
	static final String UP_COLOR = "#00000000";
	private static final String TAG = "QuakeMenu";

	private QuakeActivity mActivity;
	private LinearLayout mMenuMain;
	private View mMenuSP;
	private View mMenuMP;
	private View mMenuOPT;
	private LinearLayout mMenuContainer;
	/**
	 * Counts menu views added by showMenu; 0 means the menu is closed, and isVisible and show()
	 * rely on that.
	 */
	private int mDepth = 0;
	/**
	 * Guards gameTogglePause. The engine call toggles, so without this flag a second pause request
	 * would unpause the game.
	 */
	private boolean mGamePaused = false;
	private boolean mMultiPlayer = false;
	private QuakeView mQuakeView;
	private String mJoinServer;
	private boolean mShowLoadSaveTip = true;
	/**
	 * Static, so it is shared by every instance. It is true while the engine's own load or save
	 * menu is open after handleLoadGame or handleSaveGame, and it is cleared only by resumeEvents.
	 */
	private static boolean mLoadActive = false;
	private boolean mRndMap = false;
	private boolean mSkipSinglePlayerSubmenu = false;
	/**
	 * Static capture flag for the key-bindings dialog. Focus on a binding field sets it, and the
	 * next key-up on that field is recorded as the binding and clears it.
	 */
	private static boolean mCaptureKey = false;
	/**
	 * Action-button visibility applied by the public resume() when the menu closes.
	 */
	private boolean mActionBtnsVisibleOnClose = true;
	private MenuStateListener mMenuStateListener;
	/**
	 * Handlers keyed by view id. A registered handler takes priority over the built-in tag actions
	 * in processMenu.
	 */
	private HashMap<Integer, MenuOptionHandler> mMenuHandlers = new HashMap<Integer, MenuOptionHandler>();
	/**
	 * Controller instances are created lazily on the first connect and reused by later connects.
	 */
	private IController mZeemote;
	private IController mWiimote;
	private IController mGamePad;
	/**
	 * Server string the current gamepad was built for; gamePadConnect compares it to decide
	 * whether to drop the old connection.
	 */
	private String mGamePadServer;
	/**
	 * -1 means the gamma slider has not been moved by this instance, so the options dialog keeps
	 * the layout's default progress.
	 */
	private int mGammaProgress = -1;
	/**
	 * Passed to the Zeemote constructor and used in the controller log lines.
	 */
	private IWiz.eTargetApp mTarget = IWiz.eTargetApp.QUAKE;

	/**
	 * Returns true when the listener has started the game itself; false lets
	 * showDefaultMultiPlayerGameDlg start it through mQuakeView.
	 */
	public static interface MultiPlayerClickListener {
		public boolean onMultiPlayerDialogOkClicked(View view);
	}

	/**
	 * onMenuOpened fires from show() when the menu opens from closed; onMenuClosed fires only from
	 * pop() at depth 1, not from dismiss().
	 */
	public static interface MenuStateListener {
		public void onMenuOpened();

		public void onMenuClosed();
	}

	/**
	 * Receives the clicked view's id and tag, in place of the built-in handling for that button.
	 */
	public static interface MenuOptionHandler {
		public void onItemSelected(int menuId, String tag);
	}

	/**
	 * The four menu views are inflated with no parent and only attached when showMenu adds them.
	 * The container is looked up in the activity, so the activity's layout must already be set, or
	 * findViewById returns null.
	 */
	public QuakeMenu(QuakeActivity ctx, boolean randMap) {
		mActivity = ctx;
		LayoutInflater factory = LayoutInflater.from(ctx);
		mMenuMain = (LinearLayout) factory.inflate(R.layout.menu_main, null);
		mMenuSP = factory.inflate(R.layout.menu_sp, null);
		mMenuMP = factory.inflate(R.layout.menu_mp, null);
		mMenuOPT = factory.inflate(R.layout.menu_opt, null);
		mMenuContainer = (LinearLayout) ctx.findViewById(R.id.layout_menu);
		mRndMap = randMap;
		init();
		Bindings.initQuake();
	}

	public void setShowActionBtnsOnClose(boolean show) {
		mActionBtnsVisibleOnClose = show;
	}

	public void setMenuStateListener(MenuStateListener listener) {
		mMenuStateListener = listener;
	}

	/**
	 * A second registration for the same id replaces the first handler.
	 */
	public void addMenuHandler(int menuID, MenuOptionHandler handler) {
		mMenuHandlers.put(menuID, handler);
	}

	/**
	 * Returns null when no handler is registered for the id, which sends processMenu on to the tag
	 * matching.
	 */
	private MenuOptionHandler findHandler(int menuId) {
		Integer key = Integer.valueOf(menuId);
		if (mMenuHandlers.containsKey(key)) {
			return mMenuHandlers.get(key);
		}
		return null;
	}

	public void hideItem(int mnuLayoutID, int mnuItemID) {
		setItemVisivility(mnuLayoutID, mnuItemID, View.GONE);
	}

	public void showItem(int mnuLayoutID, int mnuItemID) {
		setItemVisivility(mnuLayoutID, mnuItemID, View.VISIBLE);
	}

	/**
	 * Picks the inflated layout by its resource id and changes the item inside it; an unknown
	 * layout id is only logged.
	 */
	private void setItemVisivility(int mnuLayoutID, int mnuItemID, int visibility) {
		if (mnuLayoutID == R.layout.menu_main)
			mMenuMain.findViewById(mnuItemID).setVisibility(visibility);
		else if (mnuLayoutID == R.layout.menu_sp)
			mMenuSP.findViewById(mnuItemID).setVisibility(visibility);
		else if (mnuLayoutID == R.layout.menu_mp)
			mMenuMP.findViewById(mnuItemID).setVisibility(visibility);
		else if (mnuLayoutID == R.layout.menu_opt)
			mMenuOPT.findViewById(mnuItemID).setVisibility(visibility);
		else
			Log.e(TAG, "Cannot set visibility menu " + mnuLayoutID + " item " + mnuItemID);
	}

	/**
	 * Same dispatch as setItemVisivility, but it toggles whether the item reacts to clicks.
	 */
	public void setClickable(int mnuLayoutID, int mnuItemID, boolean clickable) {
		if (mnuLayoutID == R.layout.menu_main)
			mMenuMain.findViewById(mnuItemID).setClickable(clickable);
		else if (mnuLayoutID == R.layout.menu_sp)
			mMenuSP.findViewById(mnuItemID).setClickable(clickable);
		else if (mnuLayoutID == R.layout.menu_mp)
			mMenuMP.findViewById(mnuItemID).setClickable(clickable);
		else if (mnuLayoutID == R.layout.menu_opt)
			mMenuOPT.findViewById(mnuItemID).setClickable(clickable);
		else
			Log.e(TAG, "Cannot set clickkability to menu " + mnuLayoutID + " item " + mnuItemID);
	}

	/**
	 * Only the main, single-player and multiplayer layouts are handled; text for an options item
	 * falls through to the log branch.
	 */
	public void setItemText(int mnuLayoutID, int mnuItemID, String text) {
		if (mnuLayoutID == R.layout.menu_main)
			((TextView) mMenuMain.findViewById(mnuItemID)).setText(text);
		else if (mnuLayoutID == R.layout.menu_sp)
			((TextView) mMenuSP.findViewById(mnuItemID)).setText(text);
		else if (mnuLayoutID == R.layout.menu_mp)
			((TextView) mMenuMP.findViewById(mnuItemID)).setText(text);
		else
			Log.e(TAG, "Cannot set text for menu " + mnuLayoutID + " item " + mnuItemID);
	}

	/**
	 * processMenu returns early while this is null, and the pause and resume paths call it
	 * directly.
	 */
	public void setGameView(QuakeView view) {
		mQuakeView = view;
	}

	/**
	 * Acts only when the menu is closed (mDepth <= 0), so repeated calls while open don't pause
	 * again or notify the listener twice.
	 */
	public void show() {
		if (mDepth <= 0) {
			pauseEngine();
			showMenu(mMenuMain, "main");
			if (mMenuStateListener != null)
				mMenuStateListener.onMenuOpened();

			// If the engine's load or save menu is still open, three escape keys are sent to force
			// it closed. resumeEvents then clears the flag and re-enables the accelerometer.
			if (mLoadActive) {
				// force unload
				mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
				mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
				mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
				resumeEvents();
			}
			// The game's on-screen action buttons stay hidden while the menu is shown; resume
			// restores them.
			mActivity.setActionButtonsVisibility(false);
		}
	}

	/**
	 * Pauses only if this class has not already paused the engine, keeping the toggle in step with
	 * mGamePaused.
	 */
	private void pauseEngine() {
		if (!mGamePaused) {
			mQuakeView.gameTogglePause();
			mGamePaused = true;
		}
	}

	/**
	 * Does nothing unless this class paused the engine. Dialogs can therefore call it from several
	 * buttons, or twice on an error path, without re-pausing the game. It also restores the action
	 * buttons and gives focus back to the game view.
	 */
	public void resume() {
		if (mGamePaused) {
			mQuakeView.gameTogglePause();
			mGamePaused = false;
			mActivity.setActionButtonsVisibility(mActionBtnsVisibleOnClose);
			mQuakeView.setFocus();
		}
	}

	/**
	 * Same as resume() but with explicit action-button visibility and no focus change; a new
	 * single-player game uses it to keep the buttons hidden.
	 */
	private void resume(boolean actionButtonVisible) {
		if (mGamePaused) {
			mQuakeView.gameTogglePause();
			mGamePaused = false;
			mActivity.setActionButtonsVisibility(actionButtonVisible);
		}
	}

	/**
	 * findViewWithTag searches the container and its children, so the view is added and mDepth
	 * raised only when nothing with that tag is attached. This only prevents duplicates if the
	 * inflated menu view carries the given tag.
	 */
	private void showMenu(View menu, String tag) {
		View v = mMenuContainer.findViewWithTag(tag);
		if (v == null) {
			mMenuContainer.addView(menu);
			mDepth++;
		}
		mQuakeView.setUnFocus();
		mMenuContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Example at depth 2 (main menu was removed, single-player submenu added): the submenus are
	 * removed and showMenu re-adds main, raising mDepth to 3. The decrement in the case gives 2,
	 * and the one after the switch leaves 1. At depth 1 the menu closes and the game resumes,
	 * ending at 0.
	 */
	public void pop() {
		switch (mDepth) {
		case 1:
			hideMenu(mMenuMain);
			if (mMenuStateListener != null)
				mMenuStateListener.onMenuClosed();
			resume();
			break;
		case 2:
			hideMenu(mMenuOPT);
			hideMenu(mMenuMP);
			hideMenu(mMenuSP);
			showMenu(mMenuMain, "main");
			mDepth--;
			break;
		}

		// Shared decrement for every depth, clamped so extra pops on a closed menu keep mDepth at
		// 0.
		mDepth--;
		if (mDepth < 0) {
			mDepth = 0;
		}

		// Backs out of an open engine load or save menu, in the same way as show().
		if (mLoadActive) {
			// force unload
			mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
			mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
			mQuakeView.sendKey(QuakeKeyEvents.K_ESCAPE);
			resumeEvents();
		}
	}

	public boolean isVisible() {
		return mDepth > 0;
	}

	/**
	 * Ends the native-menu state started by handleLoadGame or handleSaveGame, and turns back on
	 * the accelerometer those methods disabled.
	 */
	public void resumeEvents() {
		mLoadActive = false;
		mActivity.setAccelerometerEnabled(true);
	}

	/**
	 * Removes every menu view and zeroes the depth, but does not resume or notify the state
	 * listener; callers or their dialog buttons resume. Removing a view that is not attached has
	 * no effect.
	 */
	public void dismiss() {
		hideMenu(mMenuOPT);
		hideMenu(mMenuMP);
		hideMenu(mMenuSP);
		hideMenu(mMenuMain);
		mDepth = 0;
	}

	/**
	 * Hides the whole container each time, which is why showMenu sets it visible again after
	 * adding a view.
	 */
	private void hideMenu(View view) {
		mMenuContainer.removeView(view);
		mMenuContainer.setVisibility(View.GONE);
	}

	/**
	 * Wires every id in IDS with touch, click, focus and key listeners that all lead to
	 * processMenu. Each view must carry a non-null tag, because getTag().toString() is called on
	 * it.
	 */
	private void initListeners(View v, int[] IDS) {

		for (int i = 0; i < IDS.length; i++) {

			// Returning true consumes every touch event, so a touch release, not the click
			// listener, triggers processMenu. The click listener covers clicks that arrive without
			// a touch sequence.
			v.findViewById(IDS[i]).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// The pressed highlight is only applied to Button views, while the focus
					// listener below colours any view.
					if (action == MotionEvent.ACTION_DOWN) {
						if (v instanceof Button) {
							v.setBackgroundColor(Color.parseColor(DOWN_COLOR));
						}
					} else if (action == MotionEvent.ACTION_UP) {
						if (v instanceof Button) {
							v.setBackgroundColor(Color.parseColor(UP_COLOR));
						}
						processMenu(v.getId(), v.getTag().toString());
					}
					return true;
				}
			});

			v.findViewById(IDS[i]).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					processMenu(v.getId(), v.getTag().toString());
				}
			});

			v.findViewById(IDS[i]).setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						v.setBackgroundColor(Color.parseColor(DOWN_COLOR));
					else
						v.setBackgroundColor(Color.parseColor(UP_COLOR));
				}
			});

			v.findViewById(IDS[i]).setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only a select key's key-up runs the item. Other keys return false so focus
					// navigation between items still works.
					if (QuakeKeyEvents.isSelectKey(keyCode)) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							processMenu(v.getId(), v.getTag().toString());
							return true;
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * When set, choosing single player in the main menu starts a new game directly instead of
	 * opening the single-player submenu.
	 */
	public void setSkipSinglePlayerSubMenu(boolean skip) {
		mSkipSinglePlayerSubmenu = skip;
	}

	/**
	 * Closes the menu and resumes with action buttons hidden. onSinglePlayerGame returning true
	 * means the activity started the game; otherwise a new game is started here with mRndMap.
	 */
	private void handleSinglePlayerNew() {
		dismiss();
		resume(false);
		mMultiPlayer = false;
		if (!mActivity.onSinglePlayerGame()) {
			mQuakeView.newGame(0, mRndMap);
		} else {
			// Only for Quake II, and only when the activity started the game: shows the action
			// buttons, passing 4000L.
			if (mActivity.mQuakeLevel == QuakeActivity.EngineType.QuakeII) {
				mActivity.setActionButtonsVisibility(true, 4000L);
			}
		}
	}

	/**
	 * Only in single player. mLoadActive makes the next show() or pop() send escapes to close the
	 * engine's load menu. The accelerometer stays off until resumeEvents.
	 */
	private void handleLoadGame() {
		dismiss();
		resume();
		if (!mMultiPlayer) {
			mLoadActive = true;
			mQuakeView.menuLoad();
			if (mShowLoadSaveTip) {
				mShowLoadSaveTip = false;
			}
			mActivity.onRefreshNavUI();
			mActivity.setAccelerometerEnabled(false); // pause accelerometer
			mActivity.showActionsToolbar();
		}
	}

	/**
	 * Same flow as handleLoadGame but opens the engine's save menu and does not refresh the
	 * navigation UI.
	 */
	private void handleSaveGame() {
		dismiss();
		resume();
		if (!mMultiPlayer) {
			mLoadActive = true;
			mQuakeView.menuSave();
			if (mShowLoadSaveTip) {
				mShowLoadSaveTip = false;
			}
			mActivity.setAccelerometerEnabled(false); // pause accelerometer
			mActivity.showActionsToolbar();
		}
	}

	/**
	 * Called from every menu listener. With no game view it logs and leaves the menu untouched.
	 */
	private void processMenu(int id, String tag) {
		if (mQuakeView == null) {
			Log.e(TAG, "Error: Game View is NULL!");
			return;
		}
		// A registered handler replaces all built-in handling for that id, including closing or
		// resuming.
		MenuOptionHandler handler = findHandler(id);
		if (handler != null) {
			handler.onItemSelected(id, tag);
		}
		/* Main Menu */
		else if (tag.equals("main_sp")) {
			if (mSkipSinglePlayerSubmenu) {
				handleSinglePlayerNew();
			} else {
				hideMenu(mMenuMain);
				showMenu(mMenuSP, "single");
			}
		} else if (tag.equals("main_mp")) {
			hideMenu(mMenuMain);
			if (!Device.isKindleFire()) {
				if (mQuakeView.mSocialGaminEnabled) {
					Log.e(TAG, "Social gaming NOT available:" + SocialGamingHelper.getLastError());
				}
				hideItem(R.layout.menu_mp, R.id.btn_mnu_mp_social_gaming);
			}
			showMenu(mMenuMP, "multi");
		} else if (tag.equals("main_quit")) {
			dismiss();
			showQuitDlg();
		} else
		/* Single Player */
		if (tag.equals("sp_new")) {
			handleSinglePlayerNew();
		} else if (tag.equals("sp_load")) {
			// onLoadGame returning true means the activity handled loading, so the menu only
			// closes and the game resumes.
			if (!mActivity.onLoadGame()) {
				handleLoadGame();
			} else {
				dismiss();
				resume();
			}
		} else if (tag.equals("sp_save")) {
			if (!mActivity.onSaveGame()) {
				handleSaveGame();
			} else {
				dismiss();
				resume();
			}
		} else
		/* Multiplayer */
		if (tag.equals("mp_new")) {
			dismiss();
			mActivity.onMultiplayerGame();
		} else if (tag.equals("mp_join")) {
			dismiss();
			showMultiPlayerJoinDlg();
		} else if (tag.equals("mp_social")) {
			mQuakeView.showLeaderBoard();
		} else

		/* Options */
		if (tag.equals("main_opts")) {
			hideMenu(mMenuMain);
			showMenu(mMenuOPT, "options");
		} else if (tag.equals("opt_ctls")) {
			dismiss();
			showOptionsDlg();
		} else if (tag.equals("opt_kb")) {
			dismiss();
			showKeyBindingsDialog();
		} else if (tag.equals("opt_ts")) {
			dismiss();
			showTouchScreenDialog();
		} else if (tag.equals("opt_ac")) {
			dismiss();
			showAccelerometerDialog();
		} else if (tag.equals("opt_ec")) {
			dismiss();
			showExternalControllerDialog();
		} else {
			Log.e(TAG, "Invalid button tag: " + tag);
			resume();
		}
	}

	/**
	 * Every listed id gets listeners. Buttons whose tags processMenu does not match need a handler
	 * from addMenuHandler, or they reach the invalid-tag branch.
	 */
	private void init() {
		final int[] IDSMAIN = { R.id.btn_mnu_main_sp, R.id.btn_mnu_main_mp, R.id.btn_mnu_main_inapp, R.id.btn_mnu_main_opts, R.id.btn_mnu_main_quit };
		final int[] IDSSP = { R.id.btn_mnu_sp_newgame, R.id.btn_mnu_sp_load, R.id.btn_mnu_sp_save };
		final int[] IDSMP = { R.id.btn_mnu_mp_new, R.id.btn_mnu_mp_join, R.id.btn_mnu_mp_bots, R.id.btn_mnu_mp_server, R.id.btn_mnu_mp_social_gaming };
		final int[] IDSOPT = { R.id.btn_mnu_opt_ctls, R.id.btn_mnu_opt_kb, R.id.btn_mnu_opt_ts, R.id.btn_mnu_opt_ac, R.id.btn_mnu_opt_ec };

		initListeners(mMenuMain, IDSMAIN);
		initListeners(mMenuSP, IDSSP);
		initListeners(mMenuMP, IDSMP);
		initListeners(mMenuOPT, IDSOPT);
	}

	/**
	 * Pre-fills the last server entered. OK resumes before anything else, so the game runs again
	 * even if joining fails.
	 */
	private void showMultiPlayerJoinDlg() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_mpjoin, null);
		final EditText tvServer = (EditText) view.findViewById(R.id.et_mp_joinserver);
		if (mJoinServer != null) {
			tvServer.setText(mJoinServer);
		}
		final AlertDialog d = DialogTool.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_mp_join1), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					resume();
					// The text is kept in mJoinServer even when empty, and pre-fills the next join
					// dialog.
					mJoinServer = tvServer.getText().toString();
					// An empty entry is only logged; no join is attempted.
					if (mJoinServer == null || mJoinServer.length() <= 0) {
						Log.e(TAG, "No Server IP");
					} else {
						Log.d(TAG, "Join game " + mJoinServer);
						mMultiPlayer = true;
						// The activity hook may handle the join; joinGame runs only when it
						// returns false.
						if (!mActivity.onMultiPlayerJoinDialogOkClicked(view, mJoinServer)) {
							mQuakeView.joinGame(mJoinServer);
						}
					}
				} catch (Exception e) {
					// After an exception, resume() is a no-op because the earlier call already
					// cleared mGamePaused.
					Log.e(TAG, e.toString());
					resume();
				}
			}
		});
		d.setButton2(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resume();
			}
		});
		d.show();
	}

	/**
	 * Public entry point; listener must be non-null because it is called directly. The shown
	 * address is the first entry from GameTools.getHostAddress(), or "localhost" when that throws.
	 */
	public void showDefaultMultiPlayerGameDlg(final MultiPlayerClickListener listener) {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_mpnew_nomap, null);
		Spinner sGameType = (Spinner) view.findViewById(R.id.s_mp_gametype);
		DialogTool.loadSpinner(mActivity, sGameType, R.array.GameType, 0);

		String host;
		try {
			host = GameTools.getHostAddress()[0];
		} catch (Exception e) {
			host = "localhost";
			Log.e(TAG, "Error getting host IP: " + e.toString());
		}
		TextView tvAddr = (TextView) view.findViewById(R.id.tv_mp_addr);
		tvAddr.setText(host);
		final AlertDialog d = DialogTool.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_mp_new4) + " - " + host, view);
		d.setCancelable(false);
		view.findViewById(R.id.btn_mp_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					resume();
					String map = null;
					// A deathmatch map is chosen at random when the current mod lists deathmatch
					// maps; otherwise "start" is used.
					core.install.Module m = ModInstaller.mods.get(QuakeActivity.MOD_CURRENT);
					if (m != null && m.dmmaps != null) {
						map = m.randomDMMap();
					} else {
						map = "start";
					}
					String s = ((EditText) view.findViewById(R.id.et_mp_maxplayers)).getText().toString();
					// A non-numeric or empty max-players entry throws NumberFormatException, which
					// the catch turns into the toast below.
					int maxplayers = Integer.parseInt(s);
					int type = ((Spinner) view.findViewById(R.id.s_mp_gametype)).getSelectedItemPosition();
					// Spinner position 1 is the co-op type, e.g. a mod with single-player maps
					// starts on getFirstMap() instead of the random deathmatch map.
					if (type == 1) {
						// Co-op game: start on the first single player map
						if (m != null && m.hasSPMaps())
							map = m.getFirstMap();
						else
							map = "start";

						Log.d(TAG, "Coop multiplayer game. Using 1st single player map: " + map);
					}

					if (!listener.onMultiPlayerDialogOkClicked(view)) {
						Log.d(TAG, "New  game map=" + map + " max players=" + maxplayers + " type=" + type);
						mMultiPlayer = true;
						mQuakeView.newMultiPlayerGame(map, type, maxplayers);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					DialogTool.Toast(mActivity, "Unable to start the game: check the max players.");
					resume();
				}
				// The dialog closes after both success and failure.
				d.dismiss();
			}
		});
		view.findViewById(R.id.btn_mp_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resume();
				d.dismiss();
			}
		});
		d.show();
	}

	private void showOptionsDlg() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_controls, null);
		final EditText etName = (EditText) view.findViewById(R.id.et_opts_name);
		final CheckBox cbSensor = (CheckBox) view.findViewById(R.id.cb_opts_sensor);
		final Spinner sNavModes = (Spinner) view.findViewById(R.id.s_opts_accel_navmode);
		final CheckBox cbCheats = (CheckBox) view.findViewById(R.id.cb_opts_cheats);
		final CheckBox cbRun = (CheckBox) view.findViewById(R.id.cb_opts_run);
		// The gamma row is shown only when supported; the slider listener is attached anyway but
		// sends nothing when gamma is unsupported.
		final boolean gammaEnabled = mActivity.supportsGamma();
		SeekBar pbGamma = (SeekBar) view.findViewById(R.id.sb_gamma);
		if (gammaEnabled) {
			view.findViewById(R.id.tr_opts_gamma).setVisibility(View.VISIBLE);
			if (mGammaProgress != -1) {
				pbGamma.setProgress(mGammaProgress);
			}
		}

		pbGamma.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Progress is scaled by 0.01 and capped at 0.7, then inverted. Progress 50 sends
			// "gamma 0.5", and progress 90 is capped at 0.7, sending "gamma 0.3".
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mGammaProgress = progress;
				float gamma = progress * 0.01f;
				if (gamma > 0.7) {
					gamma = 0.7f;
				}
				if (gammaEnabled) {
					mQuakeView.sendConsoleCommand("gamma " + (1.0f - gamma));
				}
			}
		});

		etName.setText(mActivity.getPlayerName());
		cbSensor.setChecked(mActivity.getNavigationMethod() == QuakeActivity.eNavMethod.ACC);
		int i;
		QuakeAccelerometer acc = mActivity.getAccelerometer();
		// With no accelerometer the navigation-mode spinner starts at index 1; the accelerometer
		// dialog uses 0 in the same case.
		if (acc != null) {
			i = acc.getNavMode();
		} else {
			i = 1;
		}
		DialogTool.loadSpinner(mActivity, sNavModes, R.array.AccelNavMode, i);
		cbCheats.setChecked(mActivity.cheatsVisible());
		cbRun.setChecked(mActivity.getAlwaysRun());

		final AlertDialog d = CustomAlertDialog.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_ctls5), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resume();
				String name = etName.getText().toString();
				boolean sensor = cbSensor.isChecked();
				boolean cheats = cbCheats.isChecked();
				int pos = sNavModes.getSelectedItemPosition();
				Log.d(TAG, "Name=" + name + " Sensor=" + sensor + " mode=" + pos + " Cheats=" + cheats);
				// An empty name is not sent to the engine, but it is still passed to the
				// activity's setPlayerName below.
				if (name != null && name.length() > 0) {
					mQuakeView.setPlayerName(name);
				}
				mActivity.refreshNavUI(cheats, sensor, pos);
				mActivity.setPlayerName(name);
				// Always-run is saved only when its checkbox is visible in the layout.
				if (cbRun.getVisibility() == View.VISIBLE) {
					mActivity.setAlwaysRun(cbRun.isChecked());
				}
			}
		});
		d.setButton2(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resume();
			}
		});
		d.show();
	}

	/**
	 * The menu is already dismissed by processMenu; "No" only resumes the game.
	 */
	private void showQuitDlg() {
		String[] msgs = { mActivity.getString(R.string.quit1), mActivity.getString(R.string.quit2), mActivity.getString(R.string.quit3), mActivity.getString(R.string.quit4) };
		// Math.random() is in [0, 1), so multiplying by 4 and truncating gives an index 0 to 3.
		int idx = (int) (Math.random() * msgs.length);
		AlertDialog d = CustomAlertDialog.createAlertDialog(mActivity, null, msgs[idx]);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mActivity.onQuitSelected();
				mQuakeView.quitGame();
			}
		});
		d.setButton2(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resume();
			}
		});
		d.show();
	}

	/**
	 * Builds one row per binding in code. The EditText id is the binding index, which
	 * processKeyBinding reads back as the slot to change.
	 */
	private void showKeyBindingsDialog() {
		Context ctx = mActivity;
		ScrollView view = new ScrollView(ctx);
		TableLayout tl = new TableLayout(ctx);
		for (int i = 0; i < QuakeKeyEvents.getBindingsLen(); i++) {
			// break, not continue: rows stop at the first binding invalid for this engine, so
			// valid bindings are assumed contiguous from index 0.
			if (!QuakeKeyEvents.isValidBindingforEngine(mActivity.mQuakeLevel, i))
				break;

			TableRow tr = new TableRow(ctx);
			String bindingLabel = ctx.getString(QuakeKeyEvents.getBindingLabelID(i));
			String bindingName = QuakeKeyEvents.getBinding(i);
			TextView tv = new TextView(ctx);
			tv.setText(bindingLabel);
			tv.setPadding(10, 0, 5, 0);
			float scale = mActivity.getResources().getDisplayMetrics().density;
			EditText et = new EditText(ctx);
			// The width is in dp converted to pixels, e.g. 150 at density 2.0 gives 300 px.
			et.setWidth((int) (150 * scale));
			et.setId(i);
			et.setTag(bindingLabel);
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Arms capture on any focus change, gained or lost.
					mCaptureKey = true;
				}
			});

			et.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return processKeyBinding(v, keyCode, event);
				}
			});

			// Inventory bindings are only editable for Hexen II
			if (mActivity.mQuakeLevel != QuakeActivity.EngineType.HexenII && QuakeKeyEvents.getBindingCommand(i).contains("inv")) {
				et.setEnabled(false);
			}
			if (bindingName != null) {
				et.setText(bindingName);
			}

			tr.addView(tv);
			tr.addView(et);
			tl.addView(tr);
		}

		view.addView(tl);
		final AlertDialog d = CustomAlertDialog.createAlertDialog(ctx, mActivity.getString(R.string.dlg_kb1), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Bindings changed in the fields are written out when the dialog is dismissed,
				// then the game resumes.
				QuakeKeyEvents.saveBindings(mActivity);
				resume();
			}
		});
		d.show();
	}

	/**
	 * Consumes every key except MENU so the field does not type characters; a null event clears
	 * capture.
	 */
	private boolean processKeyBinding(View v, int keyCode, KeyEvent event) {

		// Important: key handled here is NOT propagated to DialogInterface

		if (event == null) {
			mCaptureKey = false;
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}

		int action = event.getAction();
		if (action == KeyEvent.ACTION_UP) {

			// Records the key only on key-up while capture is armed, then disarms. The user must
			// refocus a field to bind another key.
			if (mCaptureKey) {
				int cursor = v.getId();
				try {
					String keyName = QuakeKeyEvents.keyEventToString(event);
					QuakeKeyEvents.setBinding(cursor, keyName);
					DialogTool.Toast(v.getContext(), "Bound " + keyName + " to " + v.getTag());
					((EditText) v).setText(keyName);
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, e.toString());
				}
				mCaptureKey = false;
			}
		}
		return true;
	}

	/**
	 * Lets other code check whether the engine's own load or save menu is open.
	 */
	public static boolean isNativeMenuActive() {
		return mLoadActive;
	}

	private void showTouchScreenDialog() {

		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_touchscreen, null);
		final SeekBar sbLook = (SeekBar) view.findViewById(R.id.sb_look);
		final SeekBar sbAdvance = (SeekBar) view.findViewById(R.id.sb_advance);

		MultiTouchGesture look = mActivity.getMultiTouchScreen().getGesture(MultiTouchScreen.eGesture.LOOK);
		final MultiTouchGesture move = mActivity.getMultiTouchScreen().getGesture(MultiTouchScreen.eGesture.MOVE);
		// If the look gesture is missing, the method returns without showing a dialog.
		if (look == null) {
			Log.e(TAG, "LOOK gesture is NULL!!");
			return;
		}
		float advS = ((QuakeMultiTouchAction) move.getTouchAction()).getAdvanceSensitivity();
		final float sens = ((QuakeMultiTouchAction) look.getTouchAction()).getLookSensitivity();
		Log.d(TAG, "Got Touch Screen look sensitivity:" + sens + " Trackball:" + sens + " Advance:" + advS);
		// Stored look sensitivity is at least 1 on this scale: 1.5 shows as progress 50, and OK
		// computes 50 / 100 + 1 = 1.5 again.
		sbLook.setProgress(Math.round((sens - 1) * 100)); // the OK button adds the 1 back
		// Advance sensitivity maps straight to progress, truncated to an integer.
		sbAdvance.setProgress((int) advS);

		final AlertDialog d = CustomAlertDialog.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_ts1), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();
				float lookSens = (float) sbLook.getProgress() / 100;
				float advanceSens = sbAdvance.getProgress();
				lookSens += 1;
				Log.d(TAG, "Setting sensitivity look:" + lookSens + " Advance:" + advanceSens);
				((QuakeMultiTouchAction) look.getTouchAction()).setLookSensitivity(lookSens);
				((QuakeMultiTouchAction) move.getTouchAction()).setAdvanceSensitivity(advanceSens);

			}
		});
		d.setButton2(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();
			}
		});
		d.show();
	}

	private void showAccelerometerDialog() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_accelerometer, null);
		final Spinner sNavModes = (Spinner) view.findViewById(R.id.s_accel_navmode);
		final CheckBox cbSensor = (CheckBox) view.findViewById(R.id.cb_accel_enabled);
		int mode;
		QuakeAccelerometer acc = mActivity.getAccelerometer();
		// Falls back to navigation mode 0 when no accelerometer exists.
		if (acc != null) {
			mode = acc.getNavMode();
		} else {
			mode = 0;
		}
		cbSensor.setChecked(mActivity.getNavigationMethod() == QuakeActivity.eNavMethod.ACC);
		DialogTool.loadSpinner(mActivity, sNavModes, R.array.AccelNavMode, mode);
		final AlertDialog d = DialogTool.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_ac1), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();
				boolean enabled = cbSensor.isChecked();
				int pos = sNavModes.getSelectedItemPosition();
				Log.d(TAG, "Accelerometer enabled=" + enabled + " mode=" + pos);
				// Applies the checkbox and selected mode together through the activity.
				mActivity.refreshNavUI(enabled, pos);
			}
		});
		d.setButton2(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();
			}
		});
		d.show();
	}

	/**
	 * Show dialog with support for external controllers
	 */
	void showExternalControllerDialog() {
		// Spinner positions are 0 Wiimote, 1 Wiimote with Nunchuk, 2 Zeemote and 3 Xbox pad,
		// matching the icon and help arrays below. The last type and server are restored from the
		// activity's private preferences.
		LayoutInflater factory = LayoutInflater.from(mActivity);
		final View view = factory.inflate(R.layout.dlg_extcontroller, null);
		final ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_extcont_icon);
		final Spinner sController = (Spinner) view.findViewById(R.id.s_ec_controller);
		final TextView tvHelp = (TextView) view.findViewById(R.id.tv_ec_desc);
		final EditText edServer = (EditText) view.findViewById(R.id.et_xpad_server);
		final TextView tvServerLbl = (TextView) view.findViewById(R.id.tv_server_lbl);

		DialogTool.loadSpinner(mActivity, sController, R.array.ExternalController, 0);

		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		edServer.setText(prefs.getString("gamepad_server", ""));
		sController.setSelection(prefs.getInt("gamepad_type", 0));

		// The engine is paused here if it is not already paused, so the Connect and Cancel buttons
		// can resume it.
		if (!mGamePaused) {
			pauseEngine();
		}

		sController.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Indexed by spinner position, so these arrays must line up with
				// R.array.ExternalController entries.
				int imgs[] = { R.drawable.icon_wiimote, R.drawable.icon_wiimote_nunchuk, R.drawable.icon_zeemote, R.drawable.icon_xbox };
				int msgs[] = { R.string.dlg_ec4, R.string.dlg_ec5, R.string.dlg_ec3, R.string.dlg_ec6 };
				ivIcon.setImageResource(imgs[position]);
				tvHelp.setText(msgs[position]);

				// Bluetooth controllers (positions 0 to 2) only get warnings here; the Connect
				// button enforces the check.
				if (position < 3) {
					if (!BTUtil.supportsBlueTooth(mActivity)) {
						DialogTool.Toast(mActivity, "Device doesn't support bluetooth");
					}
					if (!BTUtil.checkBlueToothEnabled(mActivity, false)) {
						DialogTool.Toast(mActivity, "Please enable bluetooth first!");
					}
				}

				// Only the network pad needs a server, so its field and label appear just for
				// position 3.
				if (position == 3) {// XBox
					edServer.setVisibility(View.VISIBLE);
					tvServerLbl.setVisibility(View.VISIBLE);
				} else {
					edServer.setVisibility(View.GONE);
					tvServerLbl.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final AlertDialog d = DialogTool.createAlertDialog(mActivity, mActivity.getString(R.string.dlg_ec1), view);
		d.setCancelable(false);
		d.setButton(mActivity.getString(R.string.connect), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();

				int pos = sController.getSelectedItemPosition();
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
				// The chosen type is saved before the Bluetooth checks, so it persists even if
				// connecting is aborted.
				prefs.edit().putInt("gamepad_type", pos).commit();
				if (pos < 3) {
					if (!BTUtil.supportsBlueTooth(mActivity)) {
						DialogTool.Toast(mActivity, "Device doesn't support bluetooth");
						return;
					}
					if (!BTUtil.checkBlueToothEnabled(mActivity, false)) {
						DialogTool.Toast(mActivity, "Please enable bluetooth first!");
						return;
					}
				}
				// Positions 0 and 1 both use the Wiimote path, with the Nunchuk enabled only for
				// 1.
				if (pos < 2) {
					boolean nunChuk = false;
					if (pos == 1) {
						// wiimote +nunchuk
						nunChuk = true;
					}
					wiiConnect(nunChuk);
				} else if (pos == 2) {
					Log.d(TAG, "Zeemote connect Pos=" + pos);
					zeeAutoConnect(true);
				} else {
					String server = edServer.getText().toString();
					Log.d(TAG, "XBox connect to " + server);
					// The server is saved only when non-empty, so the previous saved value
					// survives an empty entry.
					if (server == null || server.length() == 0) {
						DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "An XPad server is required.");
					} else {
						prefs.edit().putString("gamepad_server", server).commit();
						gamePadConnect(server);
					}
				}

			}
		});
		d.setButton2(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				resume();
			}
		});
		d.show();
	}

	/**
	 * Reuses one Wiimote instance and installs a fresh listener on each connect; button events go
	 * to the engine as keys.
	 */
	private void wiiConnect(boolean nunChuck) {
		if (mWiimote == null) {
			Log.w(TAG, "Creating a Wiimote instance for target " + mTarget + " Nunchuk=" + nunChuck);
			mWiimote = new Wiimote(mActivity);
		}
		if (nunChuck) {
			((Wiimote) mWiimote).enableNunchuck();
		}
		mWiimote.setListener(new IController.IControllerListener() {
			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onButtonEvent(String label, boolean pressed, int ascii, int scanCode) {
				zeeSendNativeKey(pressed, ascii, scanCode);
			}

			@Override
			public void onJoystickEvent(IController.JoystickEvent e) {
				float[] deltaXY = new float[2];
				ZeeUtil.joyStickToTouchScreen(e.angleDeg, e.normalizedMagnitude, deltaXY);
				// convert normalized values to mouse
				int dx = (int) (deltaXY[0] * 20);
				int dy = (int) (deltaXY[1] * 20) * -1;
				mQuakeView.mouseLook(dx, dy);
			}

			@Override
			public void disconnected(String reason) {
				Log.e(TAG, "Wiimote error: " + reason);
				DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Wiimote Error: " + reason);
			}

			@Override
			public void connected() {
				Log.d(TAG, "Connected to wiimote");
				String suffix = "";
				if (((Wiimote) mWiimote).isNunchukEnabled()) {
					suffix = " Hold it vertically in one hand and the Nunchuk in the other.";
				} else {
					suffix = " Hold it sideways.";
				}
				DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Wiimote ready." + suffix);
			}

			@Override
			public void onExtensionInserted(int controller, String name) {
				Log.d(TAG, "Extension detected: " + name);
			}

			@Override
			public void onMotionEvent(MotionEvent event) {
			}
		});

		DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Please wait for rumble.");
		mWiimote.connectWithBlueTooth();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void gamePadConnect(String server) {
		// A pad built for another server is disconnected and dropped, so a new one is created; the
		// same server reuses the instance.
		if (mGamePad != null && !server.equals(mGamePadServer)) {
			mGamePad.disconnect();
			mGamePad = null;
		}
		if (mGamePad == null) {
			Log.w(TAG, "Creating an XPad instance for target " + mTarget + " Server:" + server);
			// "host:port" is split at the colon, e.g. "pad:9000" gives host "pad" and port 9000. A
			// non-numeric or missing port throws a RuntimeException, which is caught, so the
			// method returns and leaves mGamePad null.
			if (server.indexOf(":") != -1) {
				String servParm[] = server.split(":");
				try {
					mGamePad = new XBoxGamePad(servParm[0], Integer.parseInt(servParm[1]));
				} catch (RuntimeException e) {
					DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Invalid XPad server port: " + server);
					return;
				}

			} else {
				mGamePad = new XBoxGamePad(server);
			}
			mGamePadServer = server;
		}

		mGamePad.setListener(new IController.IControllerListener() {
			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onButtonEvent(String label, boolean pressed, int ascii, int scanCode) {
				zeeSendNativeKey(pressed, ascii, scanCode);
			}

			@Override
			public void onJoystickEvent(IController.JoystickEvent e) {
				// Stick events are handled here only below API 12. From that level on, sticks
				// arrive through onMotionEvent and the generic motion handler.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
					if (e.idx == 0) {
						mQuakeView.normalizedLeftStickMove(e.normalizedX, -e.normalizedY);
						// A centred left stick (both axes 0) also signals idle, so movement stops.
						if (e.normalizedX == 0f && e.normalizedY == 0f) {
							mQuakeView.normalizedLeftStickIdle();
						}
					} else {
						mQuakeView.normalizedRightStickLookWithCommand(e.normalizedX, e.normalizedY);
						if (e.normalizedX == 0f && e.normalizedY == 0f) {
							mQuakeView.normalizedRightStickLookWithCommandIdle();
						}
					}
				}
			}

			@Override
			public void disconnected(String reason) {
				if (reason != null) {
					DialogTool.PostToast(QuakeActivity.mHandler, mActivity, reason);
				} else {
					DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Disconnected from controller.");
				}
			}

			@Override
			public void connected() {
				Log.d(TAG, "Connected to XPad");
				DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Gamepad ready.");
			}

			@Override
			public void onExtensionInserted(int controller, String name) {
			}

			@Override
			public void onMotionEvent(MotionEvent event) {
				GenericMotionEventHandler.onGenericMotionEvent(event, mQuakeView, false);
			}

		});

		DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Connecting to " + server + ". Please wait.");
		mGamePad.connect();
	}

	/**
	 * Creates the Zeemote instance once, then sets the listener before starting the Bluetooth
	 * connection.
	 */
	private void zeeAutoConnect(final boolean showInfoDialog) {
		if (mZeemote == null) {
			Log.w(TAG, "Creating a Zeemote instance for target " + mTarget);
			mZeemote = new Zeemote(mActivity, 1, mTarget);
		}
		zeeSetListenerEvents(showInfoDialog);

		DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Please wait.");
		mZeemote.connectWithBlueTooth();

	}

	/**
	 * Only button events are forwarded to the engine; joystick events are ignored. With no
	 * instance the user is told it could not be loaded.
	 */
	protected void zeeSetListenerEvents(final boolean showInfoDialog) {
		if (mZeemote != null) {
			mZeemote.setListener(new IController.IControllerListener() {
				@Override
				public void onMessage(String message) {
				}

				@Override
				public void onButtonEvent(String label, boolean pressed, int ascii, int scanCode) {
					zeeSendNativeKey(pressed, ascii, scanCode);
				}

				@Override
				public void onJoystickEvent(IController.JoystickEvent e) {
				}

				@Override
				public void disconnected(String reason) {
					mZeemote.showDisconnectedInfoDlg("External Controller", reason);
				}

				@Override
				public void connected() {
					// The online toast is shown only when the caller asked for info;
					// zeeAutoConnect passes its flag through.
					if (showInfoDialog) {
						DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Zeemote online.");
					}
				}

				@Override
				public void onExtensionInserted(int controller, String name) {
				}

				@Override
				public void onMotionEvent(MotionEvent event) {
				}
			});
		} else {
			DialogTool.PostToast(QuakeActivity.mHandler, mActivity, "Unable to load Zeemote. Please contact support.");
		}

	}

	/**
	 * Shared by all three controller listeners: it sends the ASCII key with its press state, and
	 * scanCode only appears in the log.
	 */
	private void zeeSendNativeKey(boolean pressed, int ascii, int scanCode) {
		if (mQuakeView == null) {
			Log.e(TAG, "Ignoring ZeemoteKeyEvent (GLView is NULL) pressed=" + pressed + " ascii=" + ascii + " sc=" + scanCode);
		} else {
			mQuakeView.sendKey(pressed, ascii);
		}

	}
}
