/*
 * Wraps the Amazon GameCircle client in static methods so a game can submit leaderboard scores,
 * update achievement progress and open the leaderboard or achievement overlays. initialize must
 * run first: it narrows the shared feature set and starts the client, passing it the callback at
 * the bottom of the class. That callback records a failure in lastError, and every public
 * operation first goes through gameCircleError, which refuses the call while an error is recorded
 * or no client exists. Score and achievement requests return at once, and their outcome arrives
 * later in a response callback that only logs errors.
 */
package com.torletor.gaming.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;

import java.util.EnumSet;

public class GameCircleWrapper {
	
	private static final String TAG = "GameCircleWrapper";
	
	//Store the features you wish to use.	
	private static EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(
			AmazonGamesFeature.Achievements,
			AmazonGamesFeature.Whispersync,
			AmazonGamesFeature.Leaderboards);
	
	//This field is used to connect to the AGS APIs and use Amazon Game Services.
	private static AmazonGames agsGameClient;

	//Save the last error, if any
	private static String lastError;

	/**
	 * Features are only ever removed from the shared static set, so passing false drops a feature
	 * for later calls too, and a second call with true cannot bring it back. The client is created
	 * from the Application, not the Activity passed in.
	 */
	public static void initialize(Activity context, boolean useAchievements, boolean useWhispersync, boolean useLeaderboards) {
		if(!useAchievements)
			agsGameFeatures.remove(AmazonGamesFeature.Achievements);
		if(!useWhispersync)
			agsGameFeatures.remove(AmazonGamesFeature.Whispersync);
		if(!useLeaderboards)
			agsGameFeatures.remove(AmazonGamesFeature.Leaderboards);
			
		Log.d(TAG, "Initializing Game Circle with features: "+agsGameFeatures);
		//Initialize the Amazon Game Services GameClient.
		agsGameClient = AmazonGamesClient.initialize(context.getApplication(), agsGameCallback, agsGameFeatures);
	}

	/**
	 * Returns true when the caller must abort. A recorded service error takes precedence over the
	 * missing-client check. The reason is appended to errorMsg only to build the log line, and the
	 * caller's string is unchanged. For example, before initialize, "Unable to submit score." is
	 * logged followed by the not-initialized text, and the method returns true.
	 */
	public static boolean gameCircleError(String errorMsg){
		boolean error = false;
		if(lastError!=null){
			errorMsg+=lastError;
			error = true;
		}
		else if(agsGameClient==null){
			errorMsg+="GameCircle has not been initalized.";
			error = true;
		}
		
		if(error)
			Log.e(TAG, errorMsg);
		
		return error;
	}
	
	public static void submitScore(String leaderBoardId, long score){
		Log.d(TAG, "Submit score: "+score+" Leaderboard:"+leaderBoardId);
		
        if(gameCircleError("Unable to submit score.")) 
        	return;
        
        // The request is asynchronous, so this method returns before the score is accepted, and a
        // failure shows up only as a log line from the callback.
        agsGameClient.getLeaderboardsClient()
		.submitScore(leaderBoardId, score, null)
        .setCallback(new AGResponseCallback<SubmitScoreResponse>(){
            @Override
            public void onComplete(SubmitScoreResponse result){
                if(result.isError()){
                    Log.e(TAG, "Submit score error:" + result.getError()); 
                }
            }
        });
	}
	
	/**
	 * Returns false only when the guard fails; true means the overlay was requested, not that it
	 * appeared.
	 */
	public static boolean showLeaderboardsOverlay(){
    	
    	Log.d(TAG, "Show leaderboards overlay");
    	
    	if(gameCircleError("Unable to show leaderboards."))
    		return false;
    	
    	LeaderboardsClient lbClient = agsGameClient.getLeaderboardsClient();
    	
        //Show the leaderboard overlay.  
    	lbClient.showLeaderboardsOverlay();
    	
    	return true;
    }
	
	public static String getLastError() {
		return lastError;
	}

	public static void updateAchievement(String achievementId, float pctComplete){

    	Log.d(TAG, "Send Update achievement: "+achievementId+" pct:"+pctComplete);

    	if(gameCircleError("Unable to update achievement."))
    		return;
    	
        // As with scores, pctComplete is passed through unchecked and the outcome is only logged.
        agsGameClient.getAchievementsClient()
        	.updateProgress(achievementId, pctComplete, null)
        	.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
            @Override
            public void onComplete(UpdateProgressResponse result) {
                    if(result.isError()){
                            Log.e(TAG, "Update Achievement Error:" + result.getError());
                            return;
                    }
                    //success
            }
        });
        
     }
	
	public static boolean showAchievementsOverlay(){
    	
    	Log.d(TAG, "Show achievements overlay");
    	
    	if(gameCircleError("Unable to show achievements."))
    		return false;
    	
    	AchievementsClient acClient = agsGameClient.getAchievementsClient();
    	
        //Show the achievements overlay.
    	acClient.showAchievementsOverlay();
    	
    	return true;
    }

    //-------------------------------------------------------------------------------
    //				AmazonGamesCallback
    //-------------------------------------------------------------------------------
    private static AmazonGamesCallback agsGameCallback = new AmazonGamesCallback() {
    	
        @Override
        public void onServiceReady() {
            Log.d(TAG, "Client successfully bound to Amazon Games Service.");
            lastError = null;
        }

        // Storing the status in lastError makes every later guarded call fail until the service
        // reports ready again.
        @Override
        public void onServiceNotReady(AmazonGamesStatus status) {
            Log.e(TAG, "Service NOT ready:"+status);
            lastError = "Service Not Ready: "+status;
            switch(status){

            default:
            }
        }
};
}
