/*
 * Configures one Quake-engine module on top of QuakeActivity. onInitializeMod sets the app name,
 * mod, download source and feature flags, registers the unlock purchase, and only then runs the
 * base initialization. buildArgs builds the engine command line, and onInitUI and
 * onInitCheatsToolbar wire menu items and buttons to console commands on mQuakeView. The
 * multiplayer dialog publishes a server game through GameServerManager, and onQuitSelected
 * withdraws it. Leaderboard support is set up only when Device.isKindleFire() is true, and the
 * same flag gates the leaderboard in loadView.
 */
package game.taldetro.zarena;

import android.view.View;
import android.widget.ImageButton;

import core.install.ModInstaller;
import core.util.Device;
import core.util.GameTools;

import inapp.purchase.InAppHelper;
import inapp.purchase.InAppItem;
import inapp.purchase.messages.InAppPurchaseParams;

import quake.inapp.GameUnlocker;
import quake.ogl.QuakeActivity;
import quake.ogl.QuakeMenu;
import quake.tools.GameServerDialog;
import quake.tools.GameServerManager;

import com.torletor.gaming.SocialGamingHelper;

/**
 * The launcher: sets up the base module and hands the game to QuakeActivity.
 */
public class ZArenaActivity extends QuakeActivity {

	/** Where the game data is downloaded from (system property zarena.download.url). */
	static final String DOWNLOAD_URL = System.getProperty("zarena.download.url", "http://downloads.example/zarena");
	static final String UNLOCK_SKU = "game.taldetro.zarena.unlock";
	static final String LEADERBOARD_ID = "zarena_frags";
	/**
	 * Port published with the server game in onMultiplayerGame.
	 */
	static final int ENGINE_PORT = 26000;

	/**
	 * Fields are set before super.onInitializeMod() so the base class sees APP_NAME, MOD_CURRENT
	 * and the flags; APP_NAME is read first because initPurchase uses it.
	 */
	@Override
	protected void onInitializeMod() {
		APP_NAME = getString(R.string.app_name);
		MOD_CURRENT = ModInstaller.MOD_QUAKE;
		ModInstaller.initQuakeSW(DOWNLOAD_URL);
		mSupportsGamma = true;
		GameServerManager.enabled = true;
		mSocialGaminEnabled = Device.isKindleFire();
		if (mSocialGaminEnabled)
			SocialGamingHelper.initialize(this, LEADERBOARD_ID);
		initPurchase();
		super.onInitializeMod();
	}

	/**
	 * Gives GameUnlocker the context and the single managed unlock item, registers a purchase
	 * manager that reports to GameUnlocker's own listener, and only then starts the unlocker's
	 * repeated task.
	 */
	private void initPurchase() {
		GameUnlocker unlocker = GameUnlocker.getInstance();
		unlocker.setContext(this, APP_NAME);
		unlocker.setPurchasable(new InAppItem(UNLOCK_SKU, APP_NAME, "Unlock " + APP_NAME, InAppItem.ItemType.MANAGED));
		InAppPurchaseParams params = new InAppPurchaseParams();
		params.listener = new GameUnlocker.QuakeIAPPurchaseListener(this);
		InAppHelper.registerCustomPurchaseManager(this, params);
		unlocker.startRepeatedPurchaseTask();
	}

	@Override
	protected String[] buildArgs(int width, int height, String baseDir, String gameDir) {
		// For the base game the -game switch is left out; any other gameDir adds it. Example:
		// gameDir "mymod" at 800x480 gives quake -basedir baseDir -game mymod -width 800 -height
		// 480.
		if (ModInstaller.MOD_QUAKE.equals(gameDir))
			return new String[] { "quake", "-basedir", baseDir, "-width", "" + width, "-height", "" + height };
		return new String[] { "quake", "-basedir", baseDir, "-game", gameDir, "-width", "" + width, "-height", "" + height };
	}

	@Override
	protected void onInitUI() {
		// The module has no map lists: no random maps.
		mGameMenu = new QuakeMenu(this, false);
		mGameMenu.addMenuHandler(R.id.btn_mnu_mp_server, new QuakeMenu.MenuOptionHandler() {
			@Override
			public void onItemSelected(int menuId, String tag) {
				GameServerDialog.show(ZArenaActivity.this, GameServerManager.GAME_QUAKE);
			}
		});
		mGameMenu.addMenuHandler(R.id.btn_mnu_main_inapp, new QuakeMenu.MenuOptionHandler() {
			@Override
			public void onItemSelected(int menuId, String tag) {
				// The menu is closed and resumed before the purchase dialog is posted.
				mGameMenu.dismiss();
				mGameMenu.resume();
				GameUnlocker.getInstance().postShowPurchaseDialog(true);
			}
		});
		// Once the unlock SKU is owned, the buy item is hidden from the main menu.
		if (InAppHelper.isEntitled(this, UNLOCK_SKU))
			mGameMenu.hideItem(R.layout.menu_main, R.id.btn_mnu_main_inapp);
		initHelpToolbar();
		ImageButton gun = (ImageButton) findViewById(R.id.iv_gun);
		gun.setAlpha(BTN_ALPHA);
		gun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// impulse 10 is the same command the key bindings send for change weapon.
				mQuakeView.impulse(10);
			}
		});
	}

	@Override
	protected void onInitCheatsToolbar() {
		// Each cheat button sends its string to the console unchanged, e.g. "give h 100".
		setCheatButton(R.id.ib_god, "god");
		setCheatButton(R.id.ib_fly, "fly");
		setCheatButton(R.id.ib_gethealth, "give h 100");
		setCheatButton(R.id.ib_getguns, "impulse 9");
	}

	private void setCheatButton(int id, final String command) {
		ImageButton ib = (ImageButton) findViewById(id);
		ib.setAlpha(BTN_ALPHA);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuakeView.sendConsoleCommand(command);
			}
		});
	}

	@Override
	public boolean onSinglePlayerGame() {
		return false;
	}

	@Override
	protected void loadView(String[] args) {
		super.loadView(args);
		// Runs after super.loadView, using the flag set in onInitializeMod.
		if (mSocialGaminEnabled)
			mQuakeView.setLeaderBoard(new SocialGamingHelper.LeaderBoard(LEADERBOARD_ID));
	}

	@Override
	protected void onMultiplayerGame() {
		mGameMenu.showDefaultMultiPlayerGameDlg(new QuakeMenu.MultiPlayerClickListener() {
			@Override
			public boolean onMultiPlayerDialogOkClicked(View view) {
				// Integer.parseInt throws NumberFormatException if the max players field is empty
				// or not a number.
				int players = Integer.parseInt(((android.widget.EditText) view.findViewById(R.id.et_mp_maxplayers)).getText().toString());
				// Only the game type spinner's second entry (position 1) means coop; any other
				// choice publishes a non-coop game.
				boolean coop = ((android.widget.Spinner) view.findViewById(R.id.s_mp_gametype)).getSelectedItemPosition() == 1;
				// The module has no map lists, so the menu starts "start".
				GameServerManager.postPublish(GameServerManager.GAME_QUAKE, new GameServerManager.ServerGame(
						GameTools.getHostIPAddress(), "start", ENGINE_PORT, players, coop, 0, mPlayerName), true);
				return false;
			}
		});
	}

	@Override
	protected void onQuitSelected() {
		// Withdraws the games published for this host's address, pairing with postPublish in
		// onMultiplayerGame.
		GameServerManager.unpublishAll(GameServerManager.GAME_QUAKE, GameTools.getHostIPAddress());
	}
}
