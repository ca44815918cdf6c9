/*
 * Runs the wizard page that pairs a Wiimote over Bluetooth and lets the user finish once it is
 * connected. show() either builds the layout through init() or, when already connected, just
 * refreshes the buttons. The connect button starts wiiConnect(), which reuses or creates the
 * controller, attaches a listener and starts the Bluetooth connection. Listener callbacks update
 * mConnected and call refresh(), which posts all view changes through mHandler. Next calls the
 * wizard's done() and Cancel calls its cancel().
 */
package game.engine.wiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import core.util.DialogTool;

import game.engine.controller.IController;
import game.engine.controller.Wiimote;
import game.engine.controls.R;
import game.engine.util.BTUtil;

/** Wiimote: Wizard Controller Connectivity Page */
public class WizPageWiiCn implements IWizPage
{
	/**
	 * Used both as the log tag and as the page key passed to mWizard.onPage.
	 */
	public static final String ID = "WizPageWiiCn";
	private final Activity mActivity;
	/**
	 * Set by the listener callbacks and read by show() and refresh(); it decides whether show()
	 * rebuilds the layout.
	 */
	private boolean mConnected = false;
	private final IWiz mWizard;
	/**
	 * Bound to the activity's main looper, so runnables posted from controller callbacks change
	 * views on the UI thread.
	 */
	private final Handler mHandler;	
	/**
	 * Null until the first connect press; later presses reuse the same instance.
	 */
	IController mController;
	
	/** Default ctor
	 * @param act*/
	public WizPageWiiCn(final Activity act, final IWiz wiz)
	{
		this.mActivity = act;
		this.mWizard = wiz;
		this.mHandler = new Handler(mActivity.getMainLooper());
	}
	
	private void init()
	{
		this.mActivity.setContentView(R.layout.wiz_ctls_wii_cn);
		// Disabling the button first stops a second press from starting another attempt; a
		// disconnect re-enables it through refresh(false, true). The click passes false, so
		// nunchuk mode is turned on only later, from onExtensionInserted.
		this.mActivity.findViewById(R.id.b_wiiconnect).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) { v.setEnabled(false); wiiConnect(false); }});

		mActivity.findViewById(R.id.b_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) { mWizard.done(); } });
		
		mActivity.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) { mWizard.cancel(); } });
		
		this.mWizard.onPage(ID);
		// With Bluetooth off, refresh(false, false) hides and disables both Next and connect,
		// leaving Cancel as the remaining action.
		if (!BTUtil.checkBlueToothEnabled(mActivity, false))
		{
			DialogTool.PostToast(mHandler, this.mActivity, "Please ENABLE Bluetooth first.");
			this.refresh(false, false);
		}
	}

	public void show() 
	{ 
		if (!this.mConnected)
		{
			Log.d(ID, "ZeeCnWizShow: Not connected. Initializing GUI.");
			this.init();
		}
		else 
		{
			Log.d(ID, "ZeeCnWizShow: Already Connected to Zeemote");
			// When connected, the layout is not rebuilt; Next is shown and the connect button is
			// removed.
			this.refresh(true, false);
		}
	}

	/**
	 * Each flag sets both the enabled state and the visibility (VISIBLE or GONE) of its button.
	 * For example, refresh(true, false) after connecting shows Next and removes connect. The
	 * status text changes only while mConnected is set.
	 */
	public void refresh(final boolean btnNextEnabled, final boolean btnWiiEnabled) 
	{ 
		this.mHandler.post(new Runnable() {
			public void run()
			{
				if (mConnected)
				{
					setStatusMsg("Connected to controller. Press Finish to continue.", Color.BLUE);
				}
				
				mActivity.findViewById(R.id.b_next).setEnabled(btnNextEnabled);
				if (btnNextEnabled) mActivity.findViewById(R.id.b_next).setVisibility(View.VISIBLE);
				else                mActivity.findViewById(R.id.b_next).setVisibility(View.GONE);
				
				mActivity.findViewById(R.id.b_wiiconnect).setEnabled(btnWiiEnabled);
				if (btnWiiEnabled)  mActivity.findViewById(R.id.b_wiiconnect).setVisibility(View.VISIBLE);
				else                mActivity.findViewById(R.id.b_wiiconnect).setVisibility(View.GONE);

				
			}
		});
	}

	public void setTitle(final String title){}

	/** @return the controller or NULL of none. */
	public IController getWiiController(){ return this.mController; }

	/**
	 * Touches views directly, so it must run on the UI thread; here it is called from refresh()'s
	 * posted runnable.
	 */
	private void setStatusMsg(final String sub, final int color)
	{
		final TextView t1 = (TextView)mActivity.findViewById(R.id.tv_wiz_hdr1);
		t1.setText(sub);
		t1.setTextColor(color);
	}
	
	private void wiiConnect(final boolean Nunchuck)
	{
		if (this.mController == null)
		{
			Log.w(ID, "Creating a Wiimote instance Nunchuk=" + Nunchuck);
			// The Wiimote casts below rely on this being the only place mController is assigned.
			this.mController = new Wiimote(mActivity);
		}
		
		if (Nunchuck)
		{
			((Wiimote)this.mController).enableNunchuck();
		}

		// Each call replaces the listener on the reused controller. UI work from these callbacks
		// goes through mHandler, by way of PostToast and refresh().
		this.mController.setListener(new IController.IControllerListener() {
			public void onMessage(final String msg) {}
			public void disconnected(final String msg) 
			{ 
				Log.e(ID, "Disconnected from wiimote");				
				// Clearing the flag makes the next show() run init() again.
				mConnected = false;
				if (msg != null)
				{
					DialogTool.PostToast(mHandler, mActivity, msg);
				}
				else
				{
					DialogTool.PostToast(mHandler, mActivity, "Disconnected from wiimote.");
				}
				refresh(false, true); /* Re-enable ze begin button.*/ 
			}
			public void connected() 
			{ 
				Log.d(ID, "Connected to wiimote");
				mConnected = true;
				String msg;
				// Which hold instruction is shown depends on whether nunchuk mode was enabled, for
				// example by an earlier onExtensionInserted.
				if (((Wiimote)mController).isNunchukEnabled()) msg = " Hold it vertically in one hand and the Nunchuk in the other.";
				else								  msg = " Hold it sideways.";
				DialogTool.PostToast(mHandler, mActivity, "Wiimote ready." + msg);
				
				refresh(true, false);			
			}
			@Override public void onMotionEvent(MotionEvent event) {}
			@Override public void onButtonEvent(final String code, final boolean pressed, final int key, final int scanCode) {}
			@Override public void onJoystickEvent(final IController.JoystickEvent evt) {}			
			@Override 
			public void onExtensionInserted(final int channel, final String extensionName)
			{	
				Log.d(ID, "Extension inserted:" + extensionName);
				// Matching is by the enum's string form, and a null name is ignored.
				if (extensionName != null && extensionName.equals(Wiimote.Extensions.NUNCHUK.toString()))
				{
					Log.d(ID, "Nunchuck detected.");
					((Wiimote)mController).setNunchukEnabled(true);
					/* Show the Nunchuk mapping image */
					mHandler.post(new Runnable() {
						public void run()
						{
							((ImageView)mActivity.findViewById(R.id.iv_wiz_wiibg)).setImageResource(R.drawable.input_wiimote_nunchuk);
						}
					});
				}
				return; 
			}

		});
		// The prompt is posted before connectWithBlueTooth starts, so it shows while pairing runs.
		if (Nunchuck) DialogTool.PostToast(this.mHandler, this.mActivity, "Press and hold 1&2 until it rumbles.");
		else          DialogTool.PostToast(this.mHandler, this.mActivity, "Please wait for rumble.");
		this.mController.connectWithBlueTooth();
	}

}
