/*
 * Wires a controller's select key into dialog widgets so that a gamepad can drive them without
 * touch. The static helpers attach key listeners to a CheckBox or a Spinner. The factories build
 * the dialog with either a custom view or a plain message. onKeyUp clicks whichever positive or
 * negative button holds focus, then lets the normal AlertDialog key handling run.
 */
package quake.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import core.util.DialogTool;

import quake.ogl.QuakeKeyEvents;

/**
 * This class extends AlertDialog and lets the select key of a controller click the focused dialog button.
 *
 */
public class CustomAlertDialog extends AlertDialog
{
	/**
	 * Adds an external controller handler to a CheckBox.
	 * @param cb The checkbox
	 */
	public static void addExternalControllerHandlers(final CheckBox cb)
	{
		// Toggles only on key release, so one press flips the box once rather than on both the
		// down and the up event.
		cb.setOnKeyListener(new View.OnKeyListener() {
			
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean res = true; //consumed
				CheckBox cb = (CheckBox)v;
				// Any other key or action returns false, so the CheckBox's normal key handling,
				// such as moving focus, still applies.
				if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
				{
					cb.setChecked(!cb.isChecked());
				}
				else
					res = false;
				
				return res;
			}
		});	
	}
	
	public static void addExternalControllerHandlers(final Spinner spinner)
	{	
		spinner.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{			
				Spinner spinner = (Spinner)v;
				
				if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
				{
					// Advances to the next entry and wraps to the first. With 3 items at position
					// 2, idx becomes 3, which exceeds 2, so it resets to 0.
					int count = spinner.getAdapter().getCount();
					int idx = spinner.getSelectedItemPosition()+1;
					
					if (idx > (count-1)) idx = 0;
					
					spinner.setSelection(idx);
				}
					
				
				// Never consumes the event, so the spinner's default handling also sees every key,
				// including the select release.
				return false;
			}
		});
		
		spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Shows the hint only when the spinner gains focus, telling the player which
				// button cycles the entries.
				if (hasFocus)
					DialogTool.PostToast(v.getContext(), "O = Change Selection");			
			}
		});
	}
	
	public static CustomAlertDialog createAlertDialog(Context ctx, String title, View view)
	{
		CustomAlertDialog d = new CustomAlertDialog(ctx);
		
		d.setTitle(title);
		d.setView(view);
		
		return d;		
	}
	
	public static CustomAlertDialog createAlertDialog(Context ctx, String title, String message)
	{
		CustomAlertDialog d = new CustomAlertDialog(ctx);
		
		d.setTitle(title);
		d.setMessage(message);
		
		return d;		
	}
	
	
	/**
	 * Protected, so instances come from the createAlertDialog factories or from subclasses.
	 */
	protected CustomAlertDialog(Context context)
	{
		super(context);
	}	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		View currentFocus = this.getCurrentFocus();
		final Button positive = this.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button negative = this.getButton(AlertDialog.BUTTON_NEGATIVE); 
		
		// User pressed select. both buttons could act on this.
		if (QuakeKeyEvents.isSelectKey(keyCode))
		{
			// The two checks are independent, but focus sits on a single view, so at most one
			// button is clicked per release.
			if (currentFocus == positive) positive.performClick();
			if (currentFocus == negative) negative.performClick();			
		}
			
		// Runs after any click so that the dialog's default key-up behaviour is kept for every
		// key.
		return super.onKeyUp(keyCode, event);
	}
}
