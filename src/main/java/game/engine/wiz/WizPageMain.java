/*
 * First wizard page, where the player chooses a controller. Each show reinflates the layout into
 * the activity and rebinds the listeners, applying the stored title and logo flag. Choosing
 * Wiimote or Zeemote records the input method and opens that connection page, finish loads
 * keyboard bindings and completes the wizard, and cancel cancels it.
 */
package game.engine.wiz;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.util.DialogTool;

import game.engine.controller.Bindings;
import game.engine.controls.R;

public class WizPageMain implements IWizPage {

	public static final String ID="WizPageMain";
	
	private IWiz mWizard;
	/**
	 * Read by the wizard through getInputMethod; it stays IME_KBD unless the Zeemote row is
	 * chosen.
	 */
	private int ime=IWiz.IME_KBD;
	
	private String mTitle;
	private boolean mShowLogo=false;
	private Activity mActivity;
	
	public WizPageMain(Activity activity, IWiz wizard){
		mActivity = activity;
		mWizard = wizard;
	}

	@Override
	public void setTitle(String title) {
		mTitle=title;
		
	}
	
	public void enableLogo(){
		// Only takes effect at the next show, since init reads the flag when it builds the page.
		mShowLogo=true;
	}
	
	public int getInputMethod(){
		return ime;
	}

	private void init(){
		
		mActivity.setContentView(R.layout.wiz_ctls_p1);

		((TextView)mActivity.findViewById(R.id.tv_wiz_hdr)).setText(mTitle);
		
		LinearLayout llWii=(LinearLayout)mActivity.findViewById(R.id.ll_wiimote);
		LinearLayout llZee=(LinearLayout)mActivity.findViewById(R.id.ll_zeemote);
		llWii.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Wiimote selected
				ime=IWiz.IME_KBD;
				mWizard.getPage(WizPageWiiCn.ID).show();
			}
		});
		llZee.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// zeemote selected
				ime=IWiz.IME_ZEE;
				
				// The ID must match a key in the wizard's page map; in WizControls getPage also
				// makes it the current page.
				mWizard.getPage(WizPageZeeCn.ID).show();
			}
		});
		
		//buttons
		mActivity.findViewById(R.id.b_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bindings.loadKbdBindings(mActivity);
				mWizard.done();
				DialogTool.Toast(mActivity, "You need a keyboard Wiimote or Zeemote to play.");
			}
		});
		
		mActivity.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWizard.cancel();
			}
		});
		
		View v = mActivity.findViewById(R.id.iv_wiz_p1_logo);
		if(v != null){
			if(mShowLogo)
				v.setVisibility(View.VISIBLE);
		}else Log.e(ID, "Main Wiz Page: Invalid logo view!");

		
	}
	
	@Override
	public void show() {
		init();
		
	}
	
	
}
