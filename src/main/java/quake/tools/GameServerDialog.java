/*
 * Lets the player pick a published network game and join it by sending a connect console command.
 * show fetches the server list from GameServerManager and builds one radio button per entry,
 * tagged with its "ip:port". The checked tag is stored in the shared static connectString, and the
 * Connect button reads it from there.
 */
package quake.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import core.util.DialogTool;
import core.util.GameTools;

import java.util.ArrayList;

import quake.ogl.QuakeActivity;
import quake.ogl.R;

public class GameServerDialog
{
	
	private static final String TAG = "GameServerDialog";
	/**
	 * Shared between the radio listeners and the Connect handler. It is reset on each show, so an
	 * earlier selection never carries over.
	 */
	private static String connectString = null;
	
	
	public static void show(final QuakeActivity ctx, String gameName)
	{
		ScrollView view = new ScrollView(ctx);
		connectString = null;
		
		// Closes the in-game menu and resumes play before the list is fetched; Cancel resumes the
		// menu again.
		ctx.getMenu().dismiss();
		ctx.getMenu().resume();
		
		// get returns null when publishing is disabled, the reply is empty, or the request or
		// parsing fails.
		ArrayList<GameServerManager.ServerGame> games = GameServerManager.get(gameName);
		
		if (!GameTools.isWifiEnabled(ctx))
		{
			DialogTool.PostToast(ctx, "Please enable WIFI first.");
			return;			
		}
		
		if (games == null || games.size() == 0)
		{
			DialogTool.PostToast(ctx, "No server games found");
			return;
		}
		
		final RadioGroup group = new RadioGroup(ctx);
		
		for(GameServerManager.ServerGame game : games)
		{
			// Falls back to the bare IP when owner is null. Entries parsed by get always carry an
			// owner, which is "Unknown" when the field is absent.
			String s = game.owner != null ? game.owner + "@" + game.ip : game.ip;
			RadioButton rb = new RadioButton(ctx);
			rb.setTag(game.ip + ":" + game.port);
			rb.setText(s);
			
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						connectString = buttonView.getTag().toString();
					}
				}
			});
			
			group.addView(rb);
		}
		
		view.addView(group);		
		
		AlertDialog d = CustomAlertDialog.createAlertDialog(ctx, "Select a Server Game", view);
		
		// Not cancelable, so the back key cannot close the dialog; only Connect or Cancel can.
		d.setCancelable(false);
		
		d.setButton(ctx.getString(R.string.connect), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// With nothing selected, Connect sends no command and the dialog simply closes.
				if (connectString !=null)
				{
					String myIP = GameTools.getHostIPAddress();
					
					// Only this device's own game is refused: the address part of the selected
					// "ip:port" must equal this device's address exactly.
					if (connectString.substring(0, connectString.lastIndexOf(':')).equals(myIP))
					{
						DialogTool.PostToast(ctx, "Can't join your own game.");
						return;
					}
					else
					{
						String command = "connect " + connectString;
						Log.d(TAG, "Command:" + command);
						ctx.sendConsoleCommand(command);
					}
				}
			}
		}); 	
		
		d.setButton2(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ctx.getMenu().resume();
				dialog.dismiss();
			}
		});
		
		d.show();
	}
}
