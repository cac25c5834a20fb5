package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;

import org.apache.http.HeaderIterator;

public class AchievementHelper implements Achievement.AchievementListUpdateListener {
	private static String logTag = "AchievementHelper";

	private List<Achievement> achievements;

	// The achievement change listener
	private Achievement.AchievementChangeListener changeListener;

	// Singleton: cloning is not allowed
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private static AchievementHelper instance = null;

	private AchievementHelper() {

		// Instantiate our listeners
		initListeners();

		// Setup new arrays
		achievements = new ArrayList<Achievement>();
	}

	public static AchievementHelper getInstance() {
		if (instance == null) {
			instance = new AchievementHelper();
		}

		return instance;
	}

	// AchievementListUpdateListener methods
	//
	// Callback for the success of the achievement requests
	@Override
	public void onSuccess(int page, int totalCount,
			Achievement[] achievementList) {

		// Now load achievements from the list and save them in place of the old ones
		clearData();
		for (int i = 0; i < achievementList.length; i++) {
			achievements.add(achievementList[i]);
		}
	}

	@Override
	public void onFailure(int statusCode, HeaderIterator headers, String body) {
		Log.e(logTag, "onFailure");
		
		AsyncErrorDialog errorDialog = new AsyncErrorDialog(PizzaBoyApplication.getContextObject());
		errorDialog.show();
	}

	// Here we instantiate our achievement listeners
	private void initListeners() {
		// Instantiate our listeners
		changeListener = new Achievement.AchievementChangeListener() {
			// Occurs on success in unlocking the achievement
			@Override
			public void onSuccess() {

			}

			// On failure to unlock the achievement
			@Override
			public void onFailure(int statusCode, HeaderIterator headers,
					String body) {
				Log.e(logTag, "ACHIEVEMENT: Failed to Unlock Achievement");
			}
		};
	}

	// Get the current list of achievements
	public List<Achievement> getData() {
		return achievements;
	}

	// Clear current data
	public void clearData() {
		achievements.clear();
	}

	// Add an achievement
	public void addAchievement(Achievement achievement) {
		achievements.add(achievement);
	}

	// Load achievements from the server, pass in arguments
	// if you want to only receive a certain number of achievements
	// at a time
	public void loadAchievements(int page, int num_per_page) {
		if (AuthHelper.getInstance().isAuthorized()) {
			Achievement.loadAchievements(page, num_per_page, this);
		}
	}

	// Return the achievement found by id
	public Achievement unlockAchievementByID(String iD) {
		if (AuthHelper.getInstance().isAuthorized()) {
			for (int i = 0; i < achievements.size(); i++) {
				Achievement achievement = achievements.get(i);
				if (achievement.getId().equals(iD)) {
					if (achievement.isUnlocked()) {
						// We already unlocked it.
						return null;
					} else {
						unlockAchievement(achievement);
						return achievement;
					}
				}
			}
			Log.e(logTag, "No achievement found...");
			return null;
		}
		
		return null;
	}

	// Unlock an achievement.
	private void unlockAchievement(Achievement achievement) {
		if (!achievement.isUnlocked()) {
			achievement.unlock(changeListener);
		}
	}

	// DASHBOARD CALLS HERE
	//
	// Display to the user the achievements dashboard
	public void displayDashboardAchievements(Activity activity) {
		if (AuthHelper.getInstance().isAuthorized()) {
			TreeMap<String, Object> options = new TreeMap<String, Object>();
			String userID = AuthHelper.getInstance().getUserID();

			options.put("app_id", "YOUR_GREE_APP_ID");
			options.put("user_id", userID);

			Dashboard.launch(activity, 1, options);
		}
	}
}
