/*
 * Runs the wizard page that connects a Zeemote and then hands over to the key-mapping page. show()
 * builds the layout through init() when not connected, and otherwise only refreshes the button
 * states. Each connect press builds a new Zeemote for the wizard's target app and installs a
 * listener. The listener echoes button presses as status text and flips mConnected on connect and
 * disconnect. Next opens the page registered as WizPageZeeMaps.ID.
 */
package game.engine.wiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import core.util.DialogTool;

import game.engine.controller.IController;
import game.engine.controller.Zeemote;
import game.engine.controls.R;
import game.engine.util.BTUtil;

/** Zeemote: Wizard Controller Connectivity Page */
public class WizPageZeeCn implements IWizPage
{
	public static final String ID = "WizPageZeeCn";
	private final Activity mActivity;
	/**
	 * Read by refresh()'s runnable to decide which buttons are enabled, and by show() to decide
	 * whether to rebuild the layout.
	 */
	private boolean mConnected = false;
	private final IWiz mWizard;
	private final Handler mHandler;	
	IController mController;
	
	/** Default ctor
	 * @param act*/
	public WizPageZeeCn(final Activity act, final IWiz wiz)
	{
		this.mActivity = act;
		this.mWizard = wiz;
		// Bound to the main looper so that callbacks can post view updates to the UI thread.
		this.mHandler = new Handler(mActivity.getMainLooper());
	}
	
	private void init()
	{
		this.mActivity.setContentView(R.layout.wiz_ctls_zee_cn);
		this.mActivity.findViewById(R.id.b_zeeconnect).setOnClickListener(new View.OnClickListener() {
			// The connect button is disabled inside zeeConnect(), and only after connect() returns
			// without throwing.
			public void onClick(final View v) { zeeConnect(); }});

		mActivity.findViewById(R.id.b_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) 
			{ 
				if (mConnected)
				{	
					Log.d(ID, "Removing Zee listeners.");
				}
				// Whether connected or not, Next moves to the mapping page looked up from the
				// wizard by ID; the log line is the only extra step when connected.
				mWizard.getPage(WizPageZeeMaps.ID).show(); 
				} });
		mActivity.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) { mWizard.cancel(); } });
		
		this.mWizard.onPage(ID);
		BTUtil.checkBlueToothEnabled(mActivity);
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
			this.refresh();
		}
	}

	/**
	 * Both button states come from mConnected: Next is enabled only while connected, and connect
	 * only while disconnected. After a disconnect, Next turns off and connect turns back on.
	 */
	public void refresh() 
	{ 
		this.mHandler.post(new Runnable() {
			public void run()
			{
				if (mConnected)
				{
					setStatusMsg("Connected to controller. Press any button.", Color.YELLOW);
				}
				mActivity.findViewById(R.id.b_next).setEnabled(mConnected);
				mActivity.findViewById(R.id.b_zeeconnect).setEnabled(!mConnected);
			}
		});
	}

	public void setTitle(final String title){}

	/** @return the controller or NULL of none. */
	public IController getZeeController(){ return this.mController; }

	private void setStatusMsg(final String sub, final int color)
	{
		final TextView t1 = (TextView)mActivity.findViewById(R.id.tv_wiz_hdr1);
		t1.setText(sub);
		t1.setTextColor(color);
	}
	
	/**
	 * Listener callbacks use this instead of setStatusMsg, because setStatusMsg touches views
	 * directly.
	 */
	private void postStatusMsg(final String sub, final int color)
	{
		this.mHandler.post(new Runnable() { public void run() { setStatusMsg(sub, color); }});
	}
	
	private void zeeConnect()
	{
		try
		{
			// A new Zeemote replaces any earlier reference on every press.
			this.mController = new Zeemote(mActivity, 1, mWizard.getTargetApp());
			this.mController.setListener(new IController.IControllerListener(){
				public void onMessage(final String msg) { Log.d(ID, "Zee message:" + msg); }
				@Override public void onMotionEvent(MotionEvent event) {}
				@Override public void onJoystickEvent(final IController.JoystickEvent evt) {}
				@Override 
				public void onButtonEvent(final String code, final boolean pressed, final int key, final int scanCode)
				{
					// For example, code "A" with pressed=true shows "A pressed" in green.
					postStatusMsg(code + ((pressed) ? " pressed" : " released"), Color.GREEN);
				}
				@Override
				public void disconnected(final String msg)
				{ 
					mConnected = false;
					if (msg != null)
					{
						DialogTool.PostToast(mHandler, mActivity, msg);
					}
					else
					{
						DialogTool.PostToast(mHandler, mActivity, "Disconnected from Zeemote.");
					}
					refresh(); 
				}
				@Override 
				public void connected()
				{ 
					mConnected = true;
					refresh(); 
				}
				@Override public void onExtensionInserted(final int channel, final String extension) {}
			});
			this.mController.connect();
			// If the constructor or connect() throws, this line is skipped, so the button stays
			// enabled and the error box is shown instead.
			this.mActivity.findViewById(R.id.b_zeeconnect).setEnabled(false);
			DialogTool.Toast(this.mActivity, "Please wait.");
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			MessageBox("A Zeemote error has occured. Please check:\n\t* You have Android 2.x\n" +
						   "Error:" + e.toString() + "\nPlease contact support.");
			Log.e(ID, e.toString());
		}
	}
	
	/**
	 * Shows a dialog titled "Zeemote Wizard" on this activity.
	 */
	private void MessageBox(final String msg){ DialogTool.MessageBox(this.mActivity, "Zeemote Wizard", msg); }

}
