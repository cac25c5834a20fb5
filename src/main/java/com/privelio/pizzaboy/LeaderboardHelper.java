/*
 * Keeps one shared cache of leaderboards and scores, filled by the platform callbacks this class
 * implements. loadLeaderboards and getScore pass this instance as the listener, so results come
 * back through the two onSuccess overloads. Each overload clears its list and refills it with
 * wrappers, skipping null entries. createScore uses its own inline listener that only logs, and
 * displayDashboardScore opens the platform dashboard for one leaderboard. The getters hand out the
 * live lists, so callers see each later refill.
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import com.privelio.pizzaboy.wrapper.LeaderboardWrapper;
import com.privelio.pizzaboy.wrapper.ScoreWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Leaderboard;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

public class LeaderboardHelper implements Leaderboard.LeaderboardListener, Leaderboard.ScoreListener {
    private static LeaderboardHelper instance = null;
    
    private static String logTag = "LeaderboardHelper";
    
    /**
     * Holds the result of the last successful leaderboard load only; it is replaced wholesale on
     * every success.
     */
    private List<LeaderboardWrapper> leaderboards;
    /**
     * Holds the result of the last successful score query, kept in ScoreWrapper's natural order.
     */
    private List<ScoreWrapper> scores;
    
    private LeaderboardHelper() {
        leaderboards = new ArrayList<LeaderboardWrapper>();
        scores = new ArrayList<ScoreWrapper>();
    }

    public static LeaderboardHelper getInstance()
    {
        if(instance == null)
        {
            instance = new LeaderboardHelper();
        }

        return instance;
    }

    // Singleton: cloning is not allowed
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    //leaderboardListener methods
    public void onSuccess(int index, int totalOfCount, Leaderboard[] leaderboards) {
    	// The parameter shadows the field, which is why the loop adds through this.leaderboards;
    	// the list is cleared only on success, so a failed request leaves the previous data in
    	// place.
    	Leaderboard.logLeaders(leaderboards);
    	clearLeaderboards();
    	
        for(int i=0; i<leaderboards.length; i++)
        {
            if(leaderboards[i] != null)
            {
                LeaderboardWrapper lbWrapper = new LeaderboardWrapper(leaderboards[i]);
                this.leaderboards.add(lbWrapper);
            }
        }
    }

    /**
     * Logs the status and body, then shows the platform error dialog built with the application
     * context; neither cached list is changed.
     */
    public void onFailure(int statusCode, HeaderIterator header, String responseBody) {
        Log.d(logTag, "getLeaderboards failure: " + statusCode + " " + responseBody);
        
        AsyncErrorDialog errorDialog = new AsyncErrorDialog(PizzaBoyApplication.getContextObject());
        errorDialog.show();
    }

    /**
     * Score results: for example, an array of three scores and one null yields a list of three
     * wrappers, sorted after the loop by ScoreWrapper's compareTo.
     */
    public void onSuccess(Leaderboard.Score[] scores) {
    	clearScoreData();
    	
        for(int i=0; i<scores.length; i++)
        {
        	Leaderboard.Score score = scores[i];
            if(score != null) {
                ScoreWrapper newScore = new ScoreWrapper(score);
                this.scores.add(newScore);
            }
        }
        
        Collections.sort(this.scores);
    }

    //CALLS TO API HERE
    public void loadLeaderboards(int pageIndex, int pageCount){
        if(AuthHelper.getInstance().isAuthorized()) {
            // No request is sent when not authorized, and the cached list keeps whatever it held
            // before.
            Leaderboard.loadLeaderboards(pageIndex, pageCount, this);
        }
    }
    
  
    /**
     * All arguments go to Leaderboard.getScore unchanged; selector and period are interpreted by
     * the platform, and results arrive in onSuccess(Score[]).
     */
    public void getScore(String leaderboardID, int selector, int period, int pageIndex, int pageCount){
        if(AuthHelper.getInstance().isAuthorized())
        {
            Leaderboard.getScore(leaderboardID,selector,period,pageIndex,pageCount,this);
        }
    }

    public void createScore(String leaderboardID, int score) {
        if(AuthHelper.getInstance().isAuthorized()) {
        	// Success is ignored and failure is only logged, so the cached score list is not
        	// refreshed by a submission.
        	Leaderboard.createScore(leaderboardID, score, new Leaderboard.SuccessListener() {
                public void onSuccess() {
                }

                public void onFailure(int statusCode, HeaderIterator header,
                        String responseBody) {             
                	Log.e(logTag, "SCORE: Score update Failed with code #" + statusCode);
                	
                	// Display error header information
                	Header currentHeader = null;
        	        // Expects a non-null iterator and walks it once, logging each header on its
        	        // own line.
        	        while (header.hasNext()) {
        	        	currentHeader = header.nextHeader();
        	        	Log.e(logTag,"Header: " + currentHeader.toString());
        	        }
        	        
        	        // Display the error body
        			Log.e(logTag, "Response: " + responseBody);
                }
            });
        }
    }
    
    //DASHBOARD CALLS HERE
    public void displayDashboardScore(Activity activity, String lid){
        if(AuthHelper.getInstance().isAuthorized()) {
            // The option map is sorted by key; user_id carries the token from getUserID and
            // leaderboard_id selects the board for the dashboard.
            TreeMap<String,Object> options = new TreeMap<String,Object>();
            String userID = AuthHelper.getInstance().getUserID();

            options.put("app_id", "YOUR_GREE_APP_ID");
            options.put("user_id", userID);
            options.put("leaderboard_id", lid);

            Dashboard.launch(activity, 3, options);
        }
    }

    /**
     * Returns the live list, not a copy, so it is emptied and refilled by the next successful
     * load; final only prevents overriding.
     */
    public final List<LeaderboardWrapper> getLeaderboardData() {
    	return leaderboards;
    }
    
    public void clearLeaderboards() {
    	leaderboards.clear();
    }

    /**
     * Same as the leaderboard getter: the live, sorted score list, changed in place by each later
     * query.
     */
    public final List<ScoreWrapper> getScoreData() {
    	return scores;
    }
    
    public void clearScoreData(){
    	scores.clear();
    }
}
