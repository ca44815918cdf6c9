/*
 * Lists the keyboard bindings from Bindings as label and text-field pairs, and rebinds one by
 * capturing the next key pressed in its field. The page can fill the whole activity as a wizard
 * step or sit inside a non-cancelable alert dialog. Bindings are reloaded before each build, and
 * every binding is written to preferences before the wizard or dialog listener is told.
 */
package game.engine.wiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import core.util.DialogTool;
import core.util.GameTools;

import game.engine.controller.Bindings;
import game.engine.controller.IController;
import game.engine.controls.R;

public class WizPageKbdMaps implements IWizPage {

	public static final String ID="WizPageKbdMaps";
	/**
	 * Static, so shared by all instances; set when any field's focus changes and cleared once a
	 * key has been bound.
	 */
	private static boolean mCaptureKey=false;
	private Activity mActivity;
	private IWiz mWizard; 

	public WizPageKbdMaps(Activity activity, IWiz wizard){
		mActivity=activity;
		mWizard = wizard;
	}
	
	private void init(View view){
		
		Bindings.loadKbdBindings(mActivity);
		LinearLayout root = (LinearLayout)view.findViewById(R.id.layout_wiz_kbd_km);
		ScrollView sv = new ScrollView(mActivity);
		TableLayout tl = new TableLayout(mActivity);
		int cols=2;
		int len = Bindings.getKbdMapsLen();
		// With two columns this rounds up: 5 bindings give 5/2+1 = 3 rows, covering indices 0 to
		// 5, and a cell is only added when getKbdLabel returns a non-null label.
		int rows=len/cols+(len%cols);
		float scale = mActivity.getResources().getDisplayMetrics().density;
		
		for(int i=0; i<rows; i++){
			TableRow tr = new TableRow(mActivity);
			for(int j=0; j<cols; j++){
			
				TextView tv = new TextView(mActivity);
				String label = Bindings.getKbdLabel(i*cols+j);
				if(label != null){
					tv.setText(label);
					tv.setPadding(10, 0, 5, 0);
					EditText et = new EditText(mActivity);
					et.setWidth(Math.round(150*scale));
					// The view ID is the binding index, which processKeyBinding reads back to know
					// which binding to change.
					et.setId(i*cols+j);
					et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							mCaptureKey=true;
						}
					});
					et.setOnKeyListener(new android.view.View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
							return processKeyBinding(v, keyCode, event);
						}
					});
					
					et.setText(Bindings.getKbdMapping(i*cols+j));
					tr.addView(tv);
					tr.addView(et);
				}
			}
			tl.addView(tr);
		}
		
		sv.addView(tl);
		root.addView(sv);
		
		// short lists use the buttons at the bottom right
		int[] bIDs={R.id.b_next,R.id.b_cancel};
		if( Bindings.getKbdMapsLen() < 8 ){
			bIDs[0]=R.id.b_next_br;
			bIDs[1]=R.id.b_cancel_br;
			view.findViewById(R.id.layout_wiz_buttons).setVisibility(View.GONE);
			view.findViewById(R.id.layout_wiz_buttons_botright).setVisibility(View.VISIBLE);
		}
		
		Button b = (Button) view.findViewById(bIDs[0]);
		// The next button is relabeled and acts as finish: it stores every binding, then completes
		// the wizard.
		b.setText("Finish");
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveSettings();
				mWizard.done();
			}
		});
		
		
		//buttons
		view.findViewById(bIDs[1]).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWizard.cancel();
			}
		});
		
	
	}
	
	private SharedPreferences getPrefs(){
		SharedPreferences sp=mActivity.getPreferences(Context.MODE_PRIVATE);
		if(sp==null){
			Log.e(ID, "No Shared preferences!");
		}
		
		return sp;
	}
	
	private void saveSettings(){
		SharedPreferences sp = getPrefs();
		if(sp == null){
			return;
		}
		SharedPreferences.Editor ed = sp.edit();
		for(int i=0; i<Bindings.getKbdMapsLen(); i++){
			// Each entry is stored under KBD_ plus its label, so a label Fire becomes KBD_Fire;
			// commit writes synchronously.
			String key = "KBD_"+Bindings.getKbdLabel(i);
			String val = Bindings.getKbdMapping(i);
			ed.putString(key, val);
		}
		ed.commit();
	}
	
	/**
	 * Returns true to consume the key and false to let the field or system handle it. A null event
	 * clears capture; BACK and MENU always pass through; up and down pass through when not
	 * capturing so focus can move between fields. While capturing, the down press is consumed and
	 * ignored, and the release does the binding.
	 */
	private boolean processKeyBinding(View v, int keyCode, KeyEvent event){
		
		
		if(event == null )
			mCaptureKey=false;
		
		
		else if(keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU){
			
			if( (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && !mCaptureKey)
				return false;
			
			if(event.getAction() == KeyEvent.ACTION_UP && mCaptureKey){
				int cursor = v.getId();
				
				try{
					// If the conversion throws UnsatisfiedLinkError, it is logged and the field
					// keeps its old text, but capture is still cleared below.
					String keyName = GameTools.keyEventToString(event);
					Bindings.setKbdMapping(cursor, keyName);
					DialogTool.Toast(v.getContext(), "Bound "+keyName+" to "+Bindings.getKbdLabel(cursor));
					((EditText)v).setText(keyName);
				}catch(UnsatisfiedLinkError e){
					Log.e(ID, e.toString());
				}
				
				mCaptureKey=false;
			}
			
			
		}else
			return false;

		return true;
	}
	
	@Override
	public void show() {
		// Inflated fresh on each show, so init adds a new table and rebinds every listener.
		View v = LayoutInflater.from(mActivity).inflate(R.layout.wiz_ctls_kbd_km, null);
		mActivity.setContentView(v);
		init(v);
		
	}

	@Override
	public void setTitle(String title) {
	}

	
	/**
	 * Header and both button rows are hidden, and setCancelable(false) leaves Dismiss as the only way
	 * out; it saves and, even if saving throws, still calls the listener in finally.
	 */
	public void showAsDialog(final IController.IDialogClickListener l){
		
		View v = LayoutInflater.from(mActivity).inflate(R.layout.wiz_ctls_kbd_km, null);
		v.findViewById(R.id.layout_wiz_hdr).setVisibility(View.GONE);
		v.findViewById(R.id.layout_wiz_buttons).setVisibility(View.GONE);
		v.findViewById(R.id.layout_wiz_kbd_km).setPadding(20, 10, 10, 10);
		init(v);
		v.findViewById(R.id.layout_wiz_buttons_botright).setVisibility(View.GONE);
		AlertDialog d = DialogTool.createAlertDialog(mActivity, "Keyboard Bindings", v);
		d.setCancelable(false);
		d.setButton("Dismiss", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					saveSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(l != null)
						l.onDialogDismissed();
				}
				
			}
		});
		d.show();
	}

}
