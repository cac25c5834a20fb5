/*
 * Static bridge between the native game library and Java. Native code calls these methods to reach
 * the activity's UI, the achievement, leaderboard and login helpers, and the playcore file, audio,
 * text, setting and analytics systems. Java calls into the native methods declared at the end.
 * Load must run first, because it stores the activity that the UI methods use and loads the native
 * libraries. Booleans cross the boundary as ints, where only 1 means true.
 */
package com.privelio.pizzaboy;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import com.privelio.playcoreandroid.analytics.AnalyticsSystem;
import com.privelio.playcoreandroid.application.ApplicationSystem;
import com.privelio.playcoreandroid.audio.AudioSystem;
import com.privelio.playcoreandroid.filesystem.FileSystem;
import com.privelio.playcoreandroid.settings.SettingSystem;
import com.privelio.playcoreandroid.text.TextSystem;

import net.talveren.asdk.api.Achievement;

public class PizzaBoyNative {
	/**
	 * Screen size and scale factors shared as public statics. They start at zero, and nothing in
	 * this class assigns them.
	 */
	public static int lcdWidth = 0;
	public static int lcdHeight = 0;
	public static double lcdRateX = 0.0;
	public static double lcdRateY = 0.0;
	
	private static PizzaBoyActivity activity = null;
	
	/**
	 * Order matters here: the activity is stored first, the subsystems are loaded from it, and
	 * analytics starts its session. Only then are the libraries loaded, openal before
	 * pizzaboy_native, so openal is already in the process when the game library loads.
	 */
	public static void Load(PizzaBoyActivity pba) {
		activity = pba;
		
        TextSystem.load();
        AudioSystem.load((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE));
        ApplicationSystem.load(activity);
        SettingSystem.load(activity.getSharedPreferences("COM.PRIVELIO.PIZZABOY", Context.MODE_PRIVATE));
        AnalyticsSystem.load(activity);
        AnalyticsSystem.start("UA-XXXXXXXX-X", "1.0-A");
        
        System.loadLibrary("openal");
		System.loadLibrary("pizzaboy_native");
	}
	
	/**
	 * These UI methods post to the activity's UI thread because native callers may be on another
	 * thread. When called from a non-UI thread, they return before the activity handler has run.
	 */
	public static void showTextInput() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onShowTextInput();
			}
        });
	}
	
	public static void hideTextInput() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onHideTextInput();
			}
        });
	}
	
	public static void getTextInput() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getTextInput();
			}
        });
	}
	
	public static void showStatusBar() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onShowStatusBar();
			}
        });
	}
	
	public static void hideStatusBar() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onHideStatusBar();
			}
        });
	}
	
	public static void ApplicationSystem_showDeleteDialog() {
		ApplicationSystem.showDeleteDialog();
	}
	
	/**
	 * Unlock returns the achievement, or null, in which case nothing is shown. Otherwise the
	 * achievement's name is shown in a long notification toast posted to the UI thread.
	 */
	public static void GREEAPI_unlockAchievementByID(String achID) {
		final Achievement achievement = AchievementHelper.getInstance().unlockAchievementByID(achID);
		if (achievement != null) {
			class UnlockToast implements Runnable {
				private String text = null;
				UnlockToast(String toastText) {
					text = toastText;
				}
				public void run() {
					try {
						PizzaBoyApplication.notificationToast("Achievement Unlocked!", text, Toast.LENGTH_LONG);
					} catch (Exception e) {
						Log.e("PizzaBoyNative", e.toString());
					}
				}
			}
			UnlockToast toast = new UnlockToast(achievement.getName());
			activity.runOnUiThread(toast);
		}
	}
    
	/**
	 * Same unlock, but the toast is built on the calling thread, so the caller must already be on
	 * a thread that can show toasts. notificationToast catches and logs any failure itself.
	 */
	public static void GREEAPI_unlockAchievementByIDExtended(String achID) {
		final Achievement achievement = AchievementHelper.getInstance().unlockAchievementByID(achID);
		if (achievement != null)
			PizzaBoyApplication.notificationToast("Achievement Unlocked!", achievement.getName(), Toast.LENGTH_LONG);
	}
    
	public static void GREEAPI_createScore(String lbID, int value) {
		LeaderboardHelper.getInstance().createScore(lbID, value);
	}
	
	/**
	 * An unauthorized user only gets the login screen. This method does not open the leaderboard
	 * after login, so it has to be called again.
	 */
	public static void GREEAPI_displayLeaderboard(String lbID) {
		if (!AuthHelper.getInstance().isAuthorized())
			AuthHelper.getInstance().showLogin(activity);
		else
			LeaderboardHelper.getInstance().displayDashboardScore(activity, lbID);
	}
	
	public static void GREEAPI_customDashboard() {
		if (!AuthHelper.getInstance().isAuthorized())
			AuthHelper.getInstance().showLogin(activity);
		else
			AchievementHelper.getInstance().displayDashboardAchievements(activity);
	}
	
    // File System
    
    public static String FileSystem_getFileAsString(String fileName) {
        return FileSystem.getFileAsString(fileName);
    }
    
    public static byte[] FileSystem_getDataFile(String fileName) {
        return FileSystem.getDataFile(fileName);
    }
    
    public static byte[] FileSystem_getDataFileWithRange(String fileName, int offset, int length) {
        return FileSystem.getDataFileWithRange(fileName, offset, length);
    }
    
    public static Bitmap FileSystem_getFileAsBitmap(String fileName) {
        return FileSystem.getFileAsBitmap(fileName);
    }
    
    public static byte[] FileSystem_getLocalDataFile(String fileName) {
        return FileSystem.getLocalDataFile(fileName);
    }
    
    public static String FileSystem_getLocalFilePath(String fileName) {
        return FileSystem.getLocalFilePath(fileName);
    }
    
    public static void FileSystem_copyAssetToLocalFile(String assetFileName, String localFileName) {
        FileSystem.copyAssetToLocalFile(assetFileName, localFileName);
    }
    
    /**
     * The underlying call takes the bytes first and the file name second, the reverse of this
     * method's parameter order.
     */
    public static void FileSystem_writeLocalDataFile(String fileName, byte[] bytes) {
        FileSystem.writeLocalDataFile(bytes, fileName);
    }
    
    /**
     * Deletion is posted to the UI thread, so an existence check made right after this call may
     * still find the file.
     */
    public static void FileSystem_deleteLocalFile(final String fileName) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileSystem.deleteLocalFile(fileName);
			}
        });
    }
    
    public static int FileSystem_dosLocalFileExist(String fileName) {
        return FileSystem.dosLocalFileExist(fileName);
    }
    
    public static int FileSystem_dosFileExist(String fileName) {
        return FileSystem.dosFileExist(fileName);
    }
    
    // Audio System
    
    public static void AudioSystem_playMusic(String fileName, int loopValue, float volume, float pan) {
        // A loopValue of 1 passes true for looping; any other value, such as 0 or 2, passes false.
        AudioSystem.playMusic(fileName, loopValue==1, volume, pan);
    }
    
    public static void AudioSystem_pauseMusic() {
        AudioSystem.pauseMusic();
    }
    
    public static void AudioSystem_resumeMusic() {
        AudioSystem.resumeMusic();
    }
    
    public static void AudioSystem_stopMusic() {
        AudioSystem.stopMusic();
    }
    
    public static void AudioSystem_updateMusic(int loopValue, float volume, float pan) {
        AudioSystem.updateMusic(loopValue==1, volume, pan);
    }
    
    // Text System
    
    public static Bitmap TextSystem_getTextBitmap(String fontText) {
        return TextSystem.getTextBitmap(fontText);
    }
    
    // Setting System
    
    public static int SettingSystem_getBoolSetting(String settingStr) {
        // The boolean comes back as an int for the native caller, and the setter below treats only
        // 1 as true.
        return SettingSystem.getBoolSetting(settingStr);
    }
    
    public static void SettingSystem_setBoolSetting(String settingStr, int boolValue) {
        SettingSystem.setBoolSetting(settingStr, boolValue==1);
    }
    
    public static float SettingSystem_getFloatSetting(String settingStr) {
        return SettingSystem.getFloatSetting(settingStr);
    }
    
    public static void SettingSystem_setFloatSetting(String settingStr, float floatValue) {
        SettingSystem.setFloatSetting(settingStr, floatValue);
    }
    
    public static int SettingSystem_getIntSetting(String settingStr) {
        return SettingSystem.getIntSetting(settingStr);
    }
    
    public static void SettingSystem_setIntSetting(String settingStr, int intValue) {
        SettingSystem.setIntSetting(settingStr, intValue);
    }
    
    public static String SettingSystem_getStringSetting(String settingStr) {
        return SettingSystem.getStringSetting(settingStr);
    }
    
    public static void SettingSystem_setStringSetting(String settingStr, String stringValue) {
        SettingSystem.setStringSetting(settingStr, stringValue);
    }
    
    // Analytics System
    
    public static void AnalyticsSystem_trackPage(String pageName) {
        AnalyticsSystem.trackPage(pageName);
    }
    
    public static void AnalyticsSystem_trackEvent(String category, String eventName, String keyValue, int gameValue) {
        // The event is forwarded only while the tracker exists. It is not dispatched here, so it
        // waits for the next dispatch.
        AnalyticsSystem.trackEvent(category, eventName, keyValue, gameValue);
    }
    
    // Pizza Boy Native Calls
    
    public static native void init(int screenWidth, int screenHeight);
    /**
     * These are implemented in the pizzaboy_native library loaded by Load. Calling any of them
     * before Load throws UnsatisfiedLinkError.
     */
    public static native void start();
    public static native void stop();
    public static native void update();
    public static native void touchInput(float x, float y, int touched);
    public static native void submitTouchInput();
    public static native void onTextInput(String inputText);
    public static native void onAlertClosed(int value);
}
