/*
 * Runs the wizard page that maps each Zeemote control to a button of the target app using
 * spinners. init() fills every spinner with the target's button list, and loadBindings() then
 * preselects entries from saved preferences or, when none are saved, from the default bindings.
 * Finish calls saveBindings(), which updates the in-memory Bindings and stores each spinner
 * position under "ZEE_" plus the key name, and then calls done(). Spinner index i matches Bindings
 * index i throughout.
 */
package game.engine.wiz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import core.util.DialogTool;

import game.engine.controller.Bindings;
import game.engine.controls.R;

/** Zeemote: Wizard Controller Key Mappings Page */
public class WizPageZeeMaps implements IWizPage
{
	public static final String ID = "WizPageZeeMaps"; 
	/**
	 * The order is significant: entry i is the spinner for Bindings.getZeeKey(i), getZeeBinding(i)
	 * and setZeeBinding(i, ...).
	 */
	private int[] SP_IDS = 
		{ R.id.sp_zee_up, R.id.sp_zee_down, R.id.sp_zee_left, R.id.sp_zee_right, R.id.sp_zee_a, R.id.sp_zee_b, R.id.sp_zee_c, R.id.sp_zee_d };
	private final Activity mActivity;
	private final IWiz mWizard;
	

	/** Default ctor
	 * @param act*/
	public WizPageZeeMaps(final Activity act, final IWiz wiz){ this.mActivity = act; this.mWizard = wiz; }

	/**
	 * A missing view is logged rather than causing a failure.
	 */
	private void hideView(final int id)
	{
		final View v = this.mActivity.findViewById(id);
		if (v != null) v.setVisibility(View.GONE);
		else
		{
			Log.e(ID, "Invalid Wiz view: " + id);
		}
	}
	
	private void init()
	{
		Spinner sp;
		Log.d(ID, "Loading Zee Maps GUI.");
		this.mActivity.setContentView(R.layout.wiz_ctls_zee_km);
		// The style chooses which button-name array each spinner loads for the target app.
		final int arrayStyle = Bindings.getArrayStyle(mWizard.getTargetApp());
		
		hideView(R.id.tblrow_wiz_zee_km_arrow_ud);
		hideView(R.id.tblrow_wiz_zee_km_arrow_lr);
		
		for(int i = 0; i < SP_IDS.length; i++)
		{
			sp = (Spinner)this.mActivity.findViewById(SP_IDS[i]);
			DialogTool.loadSpinner(this.mActivity, sp, arrayStyle, 0);	
		}
		// Must come after the spinners are filled, since loadBindings() reads each adapter's
		// count.
		this.loadBindings();
		final Button b = (Button)this.mActivity.findViewById(R.id.b_next);
		b.setText("Finish");
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { saveBindings(); mWizard.done(); } });
		this.mActivity.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { mWizard.cancel(); } });
	}
	
	/** Load the bindings into the spinenrs */
	private void loadBindings()
	{
		final SharedPreferences p = getPrefs();
		String zeeKey;
		String val; /* The ZEE_keyname value */
		String key; /* The ZEE_keyname pref key */
		int spSize;
		int idx;
		Spinner sp;
		String binding; /* The Android binding */
		final IWiz.eTargetApp target = this.mWizard.getTargetApp();
		
		// Without preferences, the spinners keep the selection that loadSpinner gave them.
		if (p == null) return;
		for(int i = 0; i < Bindings.getZeeLength(); i++)
		{
			// Stops once Bindings has more Zee entries than there are spinners.
			if (i >= SP_IDS.length)
			{
				Log.e(ID, "Index out of bounds between Spinner GUI IDs & HM_ZEE_MAPS for " + target);
				return;
			}
			sp = ((Spinner)this.mActivity.findViewById(SP_IDS[i]));
			spSize = sp.getAdapter().getCount();

			zeeKey = Bindings.getZeeKey(i);
			key = "ZEE_" + zeeKey;
			val = p.getString(key, "UNDEFINED");
			if (zeeKey == null) 
			{
				Log.e(ID, "Invalid Zee key for idx=" + i + " has bindings table been initialized?");
				continue;
			}
			// "UNDEFINED" is the fallback from getString and means nothing was saved for this key;
			// the default binding name is then turned into a spinner index with getButtonIndex.
			if (val.equals("UNDEFINED"))
			{
				binding = Bindings.getZeeBinding(i); 
				if (binding == null)
				{
					Log.e(ID, "Unable to find Zee binding for " + key + "=" + val);
					continue;
				}
				idx = Bindings.getButtonIndex(target, binding);
				// Indexes beyond the list are skipped, leaving the current selection. For example,
				// with spSize 6, idx 6 is logged and ignored.
				if (idx > spSize - 1)
				{
					Log.e(ID, "Over flow in sppinner=" + SP_IDS[i] + " idx=" + idx + " Size=" + spSize); 
					continue;
				}
				sp.setSelection(idx);
			}
			else
			{
				// The stored value is the spinner position that saveBindings() wrote.
				idx = Integer.parseInt(val);
				if (idx > spSize - 1)
				{
					Log.e(ID, "Over flow in sppinner=" + SP_IDS[i] + " idx=" + idx + " Size=" + spSize); 
					continue;
				}
				sp.setSelection(idx);
			}
		}	
	}
	
	/** Save the spinner values into the bindings */
	private void saveBindings()
	{
		final SharedPreferences prefs = getPrefs();
		final SharedPreferences.Editor ed = prefs.edit();
		
		String zeeKey;
		String val;
		String key;
		int pos;
		Spinner sp;

		// Loops over the spinners rather than over Bindings.getZeeLength().
		for(int i=0; i<SP_IDS.length; i++)
		{
			sp = (Spinner)mActivity.findViewById(SP_IDS[i]);
			zeeKey = Bindings.getZeeKey(i);
			key = "ZEE_" + zeeKey;
			// The displayed text goes into the in-memory Bindings, while the position is what gets
			// persisted.
			val = sp.getSelectedItem().toString();
			pos = sp.getSelectedItemPosition();
			if (zeeKey == null) 
			{
				Log.e(ID, "Invalid Zee key for idx=" + i + " has bindings table been initialized?");
				continue;
			}
			/* Update the in-memory bindings */
			Bindings.setZeeBinding(i, val);
			/* Serialize out idx, which is what loadBindings() uses */
			ed.putString(key, String.valueOf(pos));
		}
		// commit() writes all entries together, synchronously.
		ed.commit();
	}
	
	private SharedPreferences getPrefs()
	{
		final SharedPreferences sp;
		
		// Activity-level private preferences, so the saved mappings belong to this activity.
		sp = this.mActivity.getPreferences(Context.MODE_PRIVATE);
		if (sp == null)
		{
			Log.e(ID, "No Shared preferences!");
			return null;
		}
		return sp;
	}
	
	/**
	 * Every show rebuilds the layout and reloads the selections from preferences.
	 */
	public void show() { this.init(); }
	public void setTitle(final String title){}

}
