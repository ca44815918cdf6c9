/*
 * Wizard controller that builds every page up front in a map keyed by string ID and tracks which
 * page is current. Pages reach each other through getPage, which also makes the requested page
 * current, so refresh can redraw it later. Cancel and completion go to the status listener when
 * one is set; without one, cancel finishes the activity and completion only clears the active
 * flag.
 */
package game.engine.wiz;

import android.app.Activity;
import android.util.Log;

import game.engine.controller.IController;

import java.util.HashMap;

public class WizControls implements IWiz {

	public static final String TAG="WizControls";
	/**
	 * Keys must match the strings the pages pass to getPage, and the casts in the accessors below
	 * rely on each key holding that page's class.
	 */
	private HashMap<String, IWizPage> pages = new HashMap<String, IWizPage>();
	private Activity mActivity;
	private IWizStatus listener;
	/**
	 * Null until show or getPage runs; while it is null, refresh only logs.
	 */
	private String mCurrentId;
	private eTargetApp mTargetApp = eTargetApp.SNES;
	private boolean mIsActive=false;
	
	public WizControls(Activity activity, String title, eTargetApp target){
		mActivity=activity;
		mTargetApp=target;
		
		IWizPage p = new WizPageMain(activity, this);
		p.setTitle(title);
		pages.put(WizPageMain.ID, p);
		pages.put(WizPageKbdMaps.ID, new WizPageKbdMaps(activity, this));
		pages.put(WizPageZeeCn.ID, new WizPageZeeCn(activity, this));
		pages.put(WizPageZeeMaps.ID, new WizPageZeeMaps(activity, this));
		pages.put(WizPageWiiCn.ID, new WizPageWiiCn(activity, this));
		
	}
	
	public boolean isActive(){
		return mIsActive;
	}
	
	public eTargetApp getTargetApp(){
		return mTargetApp;
	}
	
	public void setTargetApp(eTargetApp target){
		mTargetApp = target;
	}
	
	public void show() {
		mIsActive=true;
		mCurrentId = WizPageMain.ID;
		pages.get(mCurrentId).show();
	}
	
	public void setStatusListener(IWizStatus listener){
		this.listener = listener;
	}

	public void enableLogo() {
		((WizPageMain)pages.get(WizPageMain.ID)).enableLogo();
	}
	
	// Wizard
	public int getInputMethod() {
		return ((WizPageMain)pages.get(WizPageMain.ID)).getInputMethod();
	}
	
	public IController getZeeController() {
		return ((WizPageZeeCn)pages.get(WizPageZeeCn.ID)).getZeeController();
	}
	
	public IController getWiiController() {
		return ((WizPageWiiCn)pages.get(WizPageWiiCn.ID)).getWiiController();
	}
	
	public void invokeKeyMappings(IController.IDialogClickListener l) {
		Log.d(TAG, "Invoking key mappings for target "+mTargetApp);
		WizPageKbdMaps ui = (WizPageKbdMaps)pages.get(WizPageKbdMaps.ID);
		ui.showAsDialog(l);
	}
	
	// IWiz
	@Override
	public IWizPage getPage(String ID){
		
		// Lookup and current-page update happen together, so an unknown ID still becomes
		// mCurrentId and null is returned.
		mCurrentId=ID;
		return pages.get(mCurrentId);
		
	}
	
	public void refresh(){
		if(mCurrentId != null){		
			mIsActive=true;
			pages.get(mCurrentId).show();
		}else
			Log.e(TAG, "Wiz Refresh: No current page ID");
		
	}
	@Override
	public void cancel() {
		mIsActive=false;
		if(listener != null)
			listener.onCanceled();
		else
			mActivity.finish();
	}

	@Override
	public void done() {
		mIsActive=false;
		if(listener != null)
			listener.onComplete();
	}
	
	@Override
	public void onPage(String ID) {
		if(listener != null)
			listener.onPage(ID);
	}
	
	
	
}
