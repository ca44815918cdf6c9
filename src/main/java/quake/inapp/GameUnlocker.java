/*
 * Tracks whether the app's purchasable item has been bought and repeatedly offers it until it is.
 * A shared singleton holds the activity, the game name, the catalog and the cached entitlement
 * flag. `startRepeatedPurchaseTask` schedules a timer whose task posts a purchase dialog onto
 * `QuakeActivity.mHandler`. Answering Yes, or asking for no dialog, starts a store purchase
 * request. The nested listener handles the store's reply by hiding the menu button, stopping the
 * timer and saving the entitlement. `setPurchasable` passes `mContext` to the entitlement check,
 * so `setContext` is expected to run first.
 */
package quake.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import core.util.DialogTool;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppHelper;
import inapp.purchase.InAppItem;
import inapp.purchase.InAppPurchaseManager;
import inapp.purchase.messages.InAppPurchaseResponseMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import quake.ogl.QuakeActivity;
import quake.ogl.R;
import quake.tools.CustomAlertDialog;

public class GameUnlocker
{
   private final static String TAG = "GameUnlocker";
   /**
    * Used both as the first delay and as the period of the timer, in milliseconds.
    */
   private final long PURCHASE_TASK_INTERVAL = 300000;// 5 minute

   /**
    * Only index 0 is ever read, so items added after the first are kept but never offered; with no
    * item, every `get(0)` below throws `IndexOutOfBoundsException`.
    */
   private ArrayList<InAppItem> CATALOG = new ArrayList<InAppItem>();
   /**
    * `mEntitled` is read from storage only in `setPurchasable`; `dialogVisible` keeps a timer tick
    * from stacking a second dialog over one still on screen.
    */
   private boolean mEntitled = false, dialogVisible;
   private Activity mContext;
   private String APP_NAME;
   private Timer mPurchaseTimer;
   private static GameUnlocker instance;
   
   private GameUnlocker()
   {
   }

   /**
    * Created on first call; the static listener reaches the catalog and timer through this same
    * instance.
    */
   public static GameUnlocker getInstance()
   {
      if(instance == null)
      {
         instance = new GameUnlocker();
      }
      return instance;
   }
   
   /** Sets the current context and the game name. */
   public void setContext(Activity ctx, String appName)
   {
      this.mContext = ctx;
      this.APP_NAME = appName;
   }
   
   /** Sets the in-app sku */
   public void setPurchasable(InAppItem item)
   {
      CATALOG.add(item);
      // The check always uses the first item's sku, even when a later item was just added.
      mEntitled = InAppHelper.isEntitled(mContext, CATALOG.get(0).sku);
   }
   
   /**
    * Runs on the `Timer`'s own thread, which is why it only posts work rather than building UI.
    */
   private class PurchaseTask extends TimerTask
   {
      @Override
      public void run()
      {
         postShowPurchaseDialog(true);
      }
   }
   
   /** If app is not entitled,
    * this method will start a repeated task (every 5 minutes) to show a purchase dialog.
    */
   public void startRepeatedPurchaseTask()
   {
      // A second call while a timer exists does nothing, so at most one purchase timer runs.
      if (mPurchaseTimer == null)
      {
         if (mEntitled)
         {
            Log.w(TAG,"RepeatedPurchaseTask: Application IS entitled. No timer task");
         }
         else
         {
            Log.d(TAG,"Starting purchase task. period: "+PURCHASE_TASK_INTERVAL);
            mPurchaseTimer = new Timer();
            // `Timer.schedule` with a period is fixed-delay. The first dialog appears five minutes
            // after starting, then roughly every five minutes.
            mPurchaseTimer.schedule(new PurchaseTask(), PURCHASE_TASK_INTERVAL, PURCHASE_TASK_INTERVAL);
         }
      }
   }

   /** Cancels the repeated purchase task, if any. */
   public void stopRepeatedPurchaseTask()
   {
      // A cancelled `Timer` cannot schedule again, and the field stays non-null, so
      // `startRepeatedPurchaseTask` will not create a new one.
      if(mPurchaseTimer != null) mPurchaseTimer.cancel();
   }
   
   /** 
    * Posts a pop-up to ask user to purchase the app.
    * If user agrees (or no dialog is requested), a purchase request is initiated.
    */
   public void postShowPurchaseDialog(final boolean showDialog)
   {
      // Still posts afterwards; `showPurchaseDialog` returns early on the same flag.
      if (mEntitled)
      {
         Log.w(TAG,"POST Show Purchase dialog: Application entitled. Cancel repeated purchase task.");
         stopRepeatedPurchaseTask();
      }
      // Built on the calling thread, so a missing catalog item fails here rather than in the
      // posted runnable.
      final String message = "Would you like to buy: "+CATALOG.get(0).description+"?";
      
      // Dialog creation is handed to the activity's handler because the timer thread must not
      // touch views.
      QuakeActivity.mHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            showPurchaseDialog(showDialog, message);
         }
         
      });
   }
   
   private void showPurchaseDialog(boolean showUI, String message)
   {
      if (mEntitled) return; //entitled should not get to here, but doing double check just in case.
      
      // Without UI, the purchase starts at once and the `dialogVisible` guard is skipped.
      if (!showUI)
      {
         InAppHelper.initiatePurchaseRequest(CATALOG.get(0));
         return;
      }
      
      if(dialogVisible)
      {
         Log.e(TAG,"Purchase dialog already opened.");
         return;
      }
      
      AlertDialog dialog = CustomAlertDialog.createAlertDialog(mContext, APP_NAME, message);
      dialog.setCancelable(false); // answered by Yes or No only, which clear dialogVisible
      dialog.setButton("Yes", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
            dialogVisible = false;
            InAppHelper.initiatePurchaseRequest(CATALOG.get(0));
         }
      });

      dialog.setButton2("No", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialogVisible = false;
            dialog.dismiss();
         }
      });
      // Set before `show` so a tick arriving while the dialog is open sees it and returns.
      dialogVisible = true;
      dialog.show();
   }
   
   
   String getAppName()
   {
      return APP_NAME;
   }
   
   /**
    * Static, so it holds its own activity and reaches the unlocker state via `getInstance`.
    */
   public static class QuakeIAPPurchaseListener implements IPurchaseListener
   {
      private Activity mContext;
      
      public QuakeIAPPurchaseListener(Activity ctx)
      {
         super();
         mContext = ctx;
      }
      
      @Override
      public void onUserIdResponse(String requestId, String requestStatus, String userId)
      {
         // not used
      }
 
      @Override
      public void onPurchaseError(InAppErrorType errorCode, String message)
      {
         Log.e(TAG, "onPurchaseError "+errorCode+" Message:"+message);
         // Errors are always logged; a toast appears only when the store gave a message.
         if (message != null)
         {
            DialogTool.PostToast(mContext, message);
         }
      }
 
      @Override
      public void onPurchaseResponse(InAppPurchaseResponseMessage msg)
      {
         Log.d(TAG,"PurchaseResponse status="+msg.status+" Sku="+msg.sku+" Type:"+msg.itemType+" Other:"+msg.other);
         String _sku = msg.sku;
     
         // A failure leaves the timer running, so the user will be offered the item again.
         if(msg.status == InAppPurchaseStatus.FAILED)
         {
            DialogTool.PostMessageBox(mContext, "Purchase Error", "An error has ocurred. Please contact support");
         }
         else
         {
            // Stores may answer off the UI thread (Amazon's AsyncTask): hide the button on it.
            mContext.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  ((QuakeActivity)mContext).getMenu().hideItem(R.layout.menu_main, R.id.btn_mnu_main_inapp);
               }
            });
            // Any status other than FAILED hides the button and stops the timer. Only SUCCESSFUL
            // and ALREADY_ENTITLED below actually save anything.
            GameUnlocker.getInstance().stopRepeatedPurchaseTask();
            if(msg.status == InAppPurchaseStatus.ALREADY_ENTITLED && msg.store == InAppPurchaseManager.AppStore.Amazon)
            {
               Log.e(TAG,"Amazon AREADY_ENTTILED: using SKU:"+_sku); 
            }
            
            // Falls back to the first catalog sku; the next check covers a catalog item whose sku
            // is itself null.
            if(_sku == null)
            {
               _sku = GameUnlocker.getInstance().CATALOG.get(0).sku;
               Log.e(TAG,"Invalid SKU returned from store "+msg.store+" Status:"+msg.status+". Recovering from catalog(0):"+_sku);
            }
            
            if(_sku == null)
            {
               Log.e(TAG,"Missing SKU. Unable to save entitlement!");
               DialogTool.PostMessageBox(mContext, "Purchase Error", "Missing SKU. Unable to save entitlement.");
            }
            else
            {
               if(msg.status == InAppPurchaseStatus.SUCCESSFUL ||
                  msg.status == InAppPurchaseStatus.ALREADY_ENTITLED)
               {
                  Log.d(TAG,"Saving entitlement for " + mContext.getPackageName() + " Sku:"+_sku);
                  // This persisted flag is what `setPurchasable` reads the next time it runs.
                  InAppHelper.setEntitlementasBoolean(mContext, _sku, true);
                  
                  if(msg.status == InAppPurchaseStatus.ALREADY_ENTITLED)
                  {
                     DialogTool.PostMessageBox(mContext, "Purchase", "You are already entitled to "+GameUnlocker.getInstance().getAppName());
                  }
                  else
                  {
                     DialogTool.PostToast(mContext, "Purchase successful.");
                  }
               }
            }
         }
      }
 
      @Override
      public void onAvailableItems(Map<String, InAppItem> availableItems)
      {
         Log.d(TAG,"onAvailableItems "+availableItems);
      }
   }
}
