/*
 * Builds the single-player and multiplayer new-game dialogs. Each one inflates a layout, lets the
 * user page through parallel arrays of map names and image resources with left and right arrows,
 * and hands the choice to a listener. The current map position lives in the static `mapIdx`, which
 * is reset when a dialog opens and moved by the arrow handlers, so two open dialogs would share
 * one index. Two default listeners turn the choice into Quake 3 console commands sent to the game
 * view. The multiplayer one also copies or deletes `maps.cfg` to control map cycling. The
 * multiplayer dialog also answers a controller's select key on its arrows and buttons.
 */
package quake.ogl;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import core.util.DialogTool;
import core.util.GameTools;

import java.io.File;

import quake.tools.CustomAlertDialog;

public class QuakeDialog
{
   final static String TAG="QDialog";
   /**
    * Index into both the names and the image arrays; the arrow handlers wrap it at either end.
    */
   private static int mapIdx = 0;

   /**
    * `MAP_IMGS` must be at least as long as `MAP_NAMES`, because the same index reads both; an
    * empty `MAP_NAMES` throws on the first read.
    */
   public static void SinglePlayerDialog(Context ctx, final int[] MAP_IMGS, final String[] MAP_NAMES, int GameTypeResID, int SkillTypeResID, final ISinglePlayerMapSelector listener)
   {
      LayoutInflater factory = LayoutInflater.from(ctx);
      final View view = factory.inflate(R.layout.dlg_spnew, null);

      ((TextView)view.findViewById(R.id.tv_map)).setText(MAP_NAMES[0]);
      // The game type spinner starts at position 1 and skill starts at position 0.
      DialogTool.loadSpinner(ctx, (Spinner)view.findViewById(R.id.s_mp_gametype), GameTypeResID, 1/*sel idx*/);
      DialogTool.loadSpinner(ctx, (Spinner)view.findViewById(R.id.s_skill), SkillTypeResID, 0/*sel idx*/);
      final ImageView ivMap = ((ImageView)view.findViewById(R.id.iv_sp_map));
      // Reset so each opening starts at the first map, whatever an earlier dialog left behind.
      mapIdx = 0;
      ivMap.setImageResource(MAP_IMGS[mapIdx]);

      view.findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mapIdx--;
            // Wraps backwards: with 3 maps, left from index 0 goes to 2.
            if (mapIdx < 0) mapIdx = MAP_NAMES.length-1;
            ivMap.setImageResource(MAP_IMGS[mapIdx]);
            ((TextView)view.findViewById(R.id.tv_map)).setText(MAP_NAMES[mapIdx]);
         }
      });

      view.findViewById(R.id.iv_rite).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mapIdx++;
            // Wraps forwards: with 3 maps, right from index 2 goes to 0.
            if (mapIdx > MAP_NAMES.length-1) mapIdx = 0;
            ivMap.setImageResource(MAP_IMGS[mapIdx]);
            ((TextView)view.findViewById(R.id.tv_map)).setText(MAP_NAMES[mapIdx]);
         }
      });

      final AlertDialog dlg = DialogTool.createAlertDialog(ctx, "Single Player", view);
      // Not cancelable, so only the OK and Cancel buttons close it.
      dlg.setCancelable(false);

      view.findViewById(R.id.btn_sp_ok).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            String map = MAP_NAMES[mapIdx];

            Spinner spMPGameType = (Spinner)view.findViewById(R.id.s_mp_gametype);
            // Shifts the position to the game type number. The default position 1 gives type 2,
            // which the default selector turns into `spmap`.
            int gameTypeIdx = spMPGameType.getSelectedItemPosition()+1; //+1 because we start at zero b/c of Dialog

            Spinner spSkill = (Spinner)view.findViewById(R.id.s_skill);
            // Skill is passed as the raw spinner position, starting at 0.
            int skill = spSkill.getSelectedItemPosition();

            // The listener runs before dismissal; Cancel calls no listener at all, unlike the
            // multiplayer dialog.
            listener.onSinglePlayerSelected(map, gameTypeIdx, skill);
            dlg.dismiss();
         }
      });

      view.findViewById(R.id.btn_sp_cancel).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlg.dismiss();
         }
      });
      dlg.show();
   }

   public static void MultiPlayerDialog(Context ctx, int[] MapImgResIDs, String[] MapNames, int GameTypeResID, boolean mapCycleVisible, boolean fragLimitVisible, boolean maxPlayersVisible, boolean gamepadEnabled, IMultiPlayerMapSelector listener)
   {
      // Convenience overload: starts at map 0 with game type position 1 preselected.
      MultiPlayerDialog(ctx, MapImgResIDs, MapNames, 0/*startMapIdx*/, GameTypeResID, 1/*default GameType*/, mapCycleVisible, fragLimitVisible, maxPlayersVisible, gamepadEnabled, listener);
   }

   public static void MultiPlayerDialog(Context ctx, int[] MapImgResIDs, String[] MapNames, int GameTypeResID, boolean mapCycleVisible, boolean gamepadEnabled, IMultiPlayerMapSelector listener)
   {
      // Like the overload above, but with the frag limit row always shown and max players always
      // hidden.
      MultiPlayerDialog(ctx, MapImgResIDs, MapNames, 0/*startMapIdx*/, GameTypeResID, 1/*default GameType*/, mapCycleVisible, true/*fraglimit enabled*/, false/*maxplayers not visible*/, gamepadEnabled, listener);
   }

   //DRY
   private static void OnMultiPlayerDialogOKclicked(AlertDialog dlg, View view, IMultiPlayerMapSelector listener, boolean mapCycleVisible)
   {
      // Reads the label rather than indexing `MapNames`; the arrow helpers set both together, so
      // they agree.
      String map = ((TextView)view.findViewById(R.id.tv_map)).getText().toString();

      EditText etFragLimit = (EditText)view.findViewById(R.id.et_mp_fraglimit);
      String fragLimit = etFragLimit.getText().toString();

      Spinner spMPGameType = (Spinner)view.findViewById(R.id.s_mp_gametype);
      int gameTypeIdx = spMPGameType.getSelectedItemPosition()+1; //+1 because we start at zero b/c of Dialog
      boolean mapCycling = ((CheckBox)view.findViewById(R.id.cb_mapcycle)).isChecked();
      int fragLimitValue;
      // Empty or non-numeric text shows a toast and returns with the dialog still open and no
      // listener call.
      try {
         fragLimitValue = Integer.parseInt(fragLimit);
      } catch (NumberFormatException e) {
         DialogTool.Toast(dlg.getContext(), "Please enter a frag limit.");
         return;
      }
      // Dismissed only after a valid number, then the listener gets the values.
      dlg.dismiss();
      // `mapCycleVisible` tells the listener whether the checkbox was offered at all, separately
      // from whether it is ticked.
      listener.onMultiPlayerSelected(map, gameTypeIdx, fragLimitValue, mapCycleVisible, mapCycling);
   }

   //DRY
   private static void OnMultiPlayerDialogMapLeft(ImageView ivMap, View view, final String[] MapNames, final int[] MapImgResIDs)
   {
      mapIdx--;
      // Same wrap as the single-player arrows. The counter label is 1-based, so index 2 of 5 maps
      // shows " (3/5)".
      if (mapIdx < 0) mapIdx = MapNames.length-1;
      ivMap.setImageResource(MapImgResIDs[mapIdx]);
      ((TextView)view.findViewById(R.id.tv_map)).setText(MapNames[mapIdx]);
      ((TextView)view.findViewById(R.id.tv_map_idx)).setText(" ("+(mapIdx+1)+"/"+MapNames.length+")");
   }
   //DRY
   private static void OnMultiPlayerDialogMapRite(ImageView ivMap, View view, final String[] MapNames, final int[] MapImgResIDs)
   {
      mapIdx++;
      // Wraps past the last map back to index 0, then refreshes the image, name and counter.
      if (mapIdx > MapNames.length-1) mapIdx = 0;
      ivMap.setImageResource(MapImgResIDs[mapIdx]);
      ((TextView)view.findViewById(R.id.tv_map)).setText(MapNames[mapIdx]);
      ((TextView)view.findViewById(R.id.tv_map_idx)).setText(" ("+(mapIdx+1)+"/"+MapNames.length+")");
   }

   public static void MultiPlayerDialog(Context ctx, final int[] MapImgResIDs, final String[] MapNames, int startMapIdx, int GameTypeResID, int DefaultGameTypeIdx, final boolean mapCycleVisible, boolean fragLimitVisible, boolean maxPlayersVisible, boolean gamepadEnabled, final IMultiPlayerMapSelector listener)
   {
      LayoutInflater factory = LayoutInflater.from(ctx);
      final View view = factory.inflate(R.layout.dlg_mpnew, null);

      // `startMapIdx` must lie within both arrays; it is used unchecked.
      mapIdx = startMapIdx;
      ((TextView)view.findViewById(R.id.tv_map)).setText(MapNames[mapIdx]);
      ((TextView)view.findViewById(R.id.tv_map_idx)).setText(" ("+(mapIdx+1)+"/"+MapNames.length+")");
      DialogTool.loadSpinner(ctx, (Spinner)view.findViewById(R.id.s_mp_gametype), GameTypeResID, DefaultGameTypeIdx);
      // With a gamepad, the spinner and checkbox get the extra controller handlers.
      if (gamepadEnabled)
      {
         CustomAlertDialog.addExternalControllerHandlers((Spinner)view.findViewById(R.id.s_mp_gametype));
         CustomAlertDialog.addExternalControllerHandlers((CheckBox)view.findViewById(R.id.cb_mapcycle));
      }

      final ImageView ivMap = ((ImageView)view.findViewById(R.id.iv_map));
      ivMap.setImageResource(MapImgResIDs[mapIdx]);
      // GONE removes the row from the layout entirely rather than leaving a blank gap.
      view.findViewById(R.id.tr_mapcycle).setVisibility(mapCycleVisible ? View.VISIBLE : View.GONE);
      view.findViewById(R.id.tr_mp_fraglimit).setVisibility(fragLimitVisible ? View.VISIBLE : View.GONE);
      view.findViewById(R.id.tr_mp_maxplayers).setVisibility(maxPlayersVisible ? View.VISIBLE : View.GONE);

      view.findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            OnMultiPlayerDialogMapLeft(ivMap, view, MapNames, MapImgResIDs);
         }
      });
      // Makes a controller's select key act like a tap. Only ACTION_UP fires, so one press moves
      // once, and returning true consumes the key.
      view.findViewById(R.id.iv_left).setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
            {
               OnMultiPlayerDialogMapLeft(ivMap, view, MapNames, MapImgResIDs);
               return true;
            }
            return false;
         }
      });
      view.findViewById(R.id.iv_rite).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            OnMultiPlayerDialogMapRite(ivMap, view, MapNames, MapImgResIDs);
         }
      });
      view.findViewById(R.id.iv_rite).setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
            {
               OnMultiPlayerDialogMapRite(ivMap, view, MapNames, MapImgResIDs);
               return true;
            }
            return false;
         }
      });

      // The host address is shown in the title. Any failure to get it leaves "localhost" and is
      // only logged.
      String host = "localhost";
      try
      {
         host=GameTools.getHostAddress()[0];
      }
      catch(Exception ex)
      {
         Log.e(TAG,"Error getting host IP: "+ex.toString());
      }

      // The title is the localized string, a dash, then the first address from
      // `GameTools.getHostAddress()`.
      final AlertDialog dlg = CustomAlertDialog.createAlertDialog(ctx, ctx.getString(R.string.dlg_mp_new4)+" - "+host, view);
      dlg.setCancelable(false);

      // Tap and select-key handlers share the same helper, so validation and dismissal behave the
      // same for both.
      view.findViewById(R.id.btn_mp_ok).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            OnMultiPlayerDialogOKclicked(dlg, view, listener, mapCycleVisible);
         }
      });
      view.findViewById(R.id.btn_mp_ok).setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
            {
               OnMultiPlayerDialogOKclicked(dlg, view, listener, mapCycleVisible);
               return true;
            }
            return false;
         }
      });

      // Cancel dismisses and then notifies the listener, which the default listener uses to resume
      // the game menu.
      view.findViewById(R.id.btn_mp_cancel).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlg.dismiss();
            listener.onMultiPlayerCanceled();
         }
      });

      view.findViewById(R.id.btn_mp_cancel).setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {
            if (event.getAction() == KeyEvent.ACTION_UP && QuakeKeyEvents.isSelectKey(keyCode))
            {
               dlg.dismiss();
               listener.onMultiPlayerCanceled();
               return true;
            }
            return false;
         }
      });
      dlg.show();
   }

   public interface IMultiPlayerMapSelector
   {
      void onMultiPlayerSelected(String map, int gameType, int fragLimit, boolean mapCycleEnabled, boolean mapCycle);
      void onMultiPlayerCanceled();
   }

   public interface ISinglePlayerMapSelector
   {
      void onSinglePlayerSelected(String map, int gameType, int skill);
   }

   public static class DefaultQ3SinglePlayerMapSelector implements ISinglePlayerMapSelector
   {
      private QuakeActivity mQuake;

      public DefaultQ3SinglePlayerMapSelector(QuakeActivity ctx)
      {
         this.mQuake = ctx;
      }

      @Override
      public void onSinglePlayerSelected(String map, int gameType, int skill)
      {
         Log.d(TAG,"Single Player: Map:"+map+" GType:"+gameType+" Skill:"+skill);
         // Example: game type 2, skill 3, map "m1" gives "g_gametype 2;g_spSkill 3;spmap m1". Any
         // other type uses "map" instead.
         String cmd = "g_gametype "+gameType+";g_spSkill "+skill+";"+(gameType==2?"spmap":"map")+" "+map;
         Log.d(TAG,"Single Player command:"+cmd);

         mQuake.mQuakeView.sendConsoleCommand(cmd);
         // Toolbars are hidden only after the command has been sent.
         mQuake.hideAllToolbars();
      }
   }

   public static class DefaultQ3MultiPlayerMapSelector implements IMultiPlayerMapSelector
   {
      private QuakeActivity mQuake;

      public DefaultQ3MultiPlayerMapSelector(QuakeActivity ctx)
      {
         this.mQuake = ctx;
      }

      @Override
      public void onMultiPlayerSelected(String map, int gameType, int fragLimit, boolean mapCycleEnabled, boolean mapCycle)
      {
         // Example: type 1, frag limit 20, map "m1" gives "g_gametype 1;fraglimit 20; map m1".
         String cmd = "g_gametype "+gameType+";"+"fraglimit "+fragLimit+"; map "+map;
         Log.d(TAG,"New Multiplayer map="+map+" Game type:"+gameType+" Frag limit:"+fragLimit+" Map Cycle:"+mapCycle);
         Log.d(TAG,"New Multiplayer cmd="+cmd);
         mQuake.mQuakeView.sendConsoleCommand(cmd);

         //Map cycling file in the current mod folder
         File f = new File(QuakeActivity.ROOT_PATH+File.separator+QuakeActivity.MOD_CURRENT+"/maps.cfg");
         // With cycling ticked, the bundled `maps.cfg` asset is copied into the current mod folder
         // and then executed.
         if (mapCycle)
         {
            Log.d(TAG,"Map cycling. Executing maps.cfg");
            GameTools.copyAsset(mQuake, "maps.cfg", f, false, false);
            mQuake.mQuakeView.sendConsoleCommand("exec maps.cfg");
         }
         else
         {
            //No map cycling: remove the map cycling file
            if (f.exists())
            {
               Log.d(TAG,"Removing map cycling file "+f);
               // Without cycling, any earlier copy is deleted.
               f.delete();
            }

            // `samelevel 0` is sent only when the cycling checkbox was offered but left unticked.
            if (mapCycleEnabled)
            {
               mQuake.mQuakeView.sendConsoleCommand("samelevel 0");
            }
         }
         mQuake.hideAllToolbars();
      }

      @Override
      public void onMultiPlayerCanceled()
      {
         // Cancel sends no command and only resumes the game menu.
         mQuake.mGameMenu.resume();
      }
   }
}
