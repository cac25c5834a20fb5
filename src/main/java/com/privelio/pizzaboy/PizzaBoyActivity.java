/*
 * Runs the game's single activity, whose startup is a chain of callbacks rather than a straight
 * line. onCreate fixes landscape, initializes the platform and starts a license check. A granted
 * check or a library error schedules a start 100 ms later. The start runs setupDisplay immediately
 * in landscape, or waits in pendingStart until a landscape configuration change arrives.
 * setupDisplay begins loading translations and files, and onAssetsLoaded then builds the GL view,
 * the overlays and the exit dialog and sets running. After that, lifecycle, touch and the
 * show/hide methods drive the native game and its UI overlays.
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privelio.playcoreandroid.audio.AudioSystem;
import com.privelio.playcoreandroid.filesystem.FileSystem;
import com.privelio.playcoreandroid.glview.GLView;
import com.privelio.playcoreandroid.glview.GLutil;
import com.privelio.playcoreandroid.glview.pc.PCGLView;
import com.privelio.playcoreandroid.touch.TouchSystem;
import com.privelio.playcoreandroid.translate.TranslateSystem;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Timer;
import java.util.TimerTask;

import net.talveren.asdk.api.GreePlatform;

public class PizzaBoyActivity extends Activity {
	private GLView glView;
	private PCGLView playView;
	private RelativeLayout rootLayout;
	private RelativeLayout.LayoutParams inputParams;
	private EditText textInput;
	private Button statusBarButton;
	
	/**
	 * Set only in onAssetsLoaded; until then touches are not forwarded, and onPause and onResume
	 * leave the views and the native engine alone.
	 */
	private boolean running = false;
	/**
	 * A fresh timer per scheduleStart call; its task cancels it on the first run.
	 */
	private Timer timer;
	private AlertDialog exitDialog;
	/**
	 * The last non-empty text handed to the native side.
	 */
	private String lastTextInput; 

    private LicenseCallback licenseCallback = null;

	private LicenseChecker licenseChecker = null;
	
	/**
	 * Handed to LicenseChecker as the public key it uses to verify license responses.
	 */
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
	
    /**
     * Set when the start task finds the device not yet in landscape; onConfigurationChanged clears
     * it and runs setupDisplay.
     */
    private boolean pendingStart = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rotation may not have happened yet when the delayed start runs, which is why that
		// task checks orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_pizza_boy);
		
		// Initialize the GREE Platform library
		GreePlatform.activityOnCreate(this, true);
		
		// The game is not started here; startup continues only from LicenseCallback's allow or
		// applicationError.
		initLicense();
		
	    org.yfix.lpy.init.Initializer.init(this);
	}

	private void initLicense()
	{
        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        licenseCallback = new LicenseCallback();
        // Construct the LicenseChecker with a Policy.
        licenseChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);

        // Asynchronous; the outcome arrives later in exactly one of LicenseCallback's three
        // methods.
        licenseChecker.checkAccess(licenseCallback);
	}
    
    /**
     * Each outcome first returns if the activity is finishing; a granted license and a library
     * error both start the game, while a denial shows the buy dialog.
     */
    class LicenseCallback implements LicenseCheckerCallback {

        private LicenseCallback() {
        }

        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            scheduleStart();
        }

        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            showBuyDialog();
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // The error code is shown to the user but does not block play.
            toast("Error: " + errorCode);
            
                    
            scheduleStart();
        }
	}
    
    /**
     * Not cancelable, so the user must choose Buy, which opens this package's store page and
     * finishes, or Exit, which only finishes.
     */
    public void showBuyDialog() {
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Application Not Licensed")
                .setCancelable(false)
                .setMessage("This application is not licensed. Please purchase it from Android Market")
                .setPositiveButton("Buy App",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {                                
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://market.android.com/details?id=" + PizzaBoyActivity.this.getPackageName()));
                                startActivity(marketIntent);
                                finish();
                            }
                        })
                .setNegativeButton("Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {                                        
                                finish();
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }    

    public void toast(final String text){
        Toast.makeText(this, text,Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Delays the start by 100 ms on a Timer thread, then moves to the UI thread because
	 * setupDisplay reads resources and the window.
	 */
	private void scheduleStart(){
		TimerTask startTask = new TimerTask(){
			@Override
			public void run(){
				// One run only: ends the timer's thread.
				timer.cancel();
				runOnUiThread(new Runnable(){
					public void run() {
						// Set display data
				    	int orientation = getResources().getConfiguration().orientation; //Get device orientation
						// Starts only when the configuration already reports landscape; otherwise
						// the start is left to onConfigurationChanged.
						if(orientation == Configuration.ORIENTATION_LANDSCAPE){ 
							setupDisplay();
						}
						else{
							pendingStart = true;
						}
					}
				});
			}
		};
		
		timer = new Timer();
		// Universal 100ms delayed start
		timer.schedule(startTask, 100);
	}

	/**
	 * Scale factors are relative to a 480x320 layout; for example, a 960x640 screen gives lcdRateX
	 * 2.0 and lcdRateY 2.0. createTextInput reads these rates, so they must be set before it runs.
	 */
	private void setupDisplay(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Set display info properties
		PizzaBoyNative.lcdWidth = metrics.widthPixels;
		PizzaBoyNative.lcdHeight = metrics.heightPixels;
		PizzaBoyNative.lcdRateX = PizzaBoyNative.lcdWidth/480.0;
		PizzaBoyNative.lcdRateY = PizzaBoyNative.lcdHeight/320.0;
		
		// Start loading data
		TranslateSystem.load(this);
		// Only starts the loading; the views are built later in onAssetsLoaded.
		FileSystem.load(this, getAssets());
	}
	
	/**
	 * Loads the native side, creates exactly one GL view type, swaps the content view for a
	 * full-screen layout, then sets running and creates the detached overlays and the exit dialog.
	 */
	public void onAssetsLoaded() {
		// Finally
		PizzaBoyNative.Load(this);

		// Prepare views
		rootLayout = new RelativeLayout(this);
		
		// Exactly one of glView and playView is created; every later null check on glView decides
		// which of them is added, paused and resumed.
		if(GLutil.canPreserveEGLContext() == true){
			Log.d("PizzaBoyActivity", "Application WILL PreserveEGLContext");
			glView = new GLView(getApplication());
			glView.requestFocus(); 
			glView.setFocusableInTouchMode(true);
			GLutil.preserveEGLContext(glView);
		} else{
			Log.d("PizzaBoyActivity", "Application WONT PreserveEGLContext");
			playView = createPCGLView(); 
		}
		if(glView != null){
			rootLayout.addView(glView);
			// The surface is fixed at 480x320 and scaled to the view's size, which matches the
			// lcdRate factors used for the overlays.
			glView.getHolder().setFixedSize(480, 320);
		}
		else{
			rootLayout.addView(playView);
			playView.getHolder().setFixedSize(480, 320);
		}

		// Setup full screen view
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Replaces the activity_pizza_boy layout set in onCreate.
		setContentView(rootLayout, rootLayoutParams);
		
		// Main is running
		running = true; 

    	// Create initial UI elements
		createStatusBar();
		// Both overlays are created detached; onShowStatusBar and onShowTextInput attach them when
		// asked.
		createTextInput();
		
		// Create exit dialog
		createExitDialog();
	}
	
	/**
	 * Yes calls onDestroy directly, which ends the process; Cancel only dismisses. onBackPressed
	 * shows this dialog only once it exists.
	 */
	private void createExitDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslateSystem.areYouSure);
		builder.setMessage("You want to quit Pizza Boy");
		builder.setCancelable(true);
		
		builder.setPositiveButton(TranslateSystem.deleteBoxYes, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				onDestroy();
			}
			
		});
		builder.setNegativeButton(TranslateSystem.deleteBoxCancel, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		exitDialog = builder.create();
	}

	private PCGLView createPCGLView(){
		PCGLView tempGLView = new PCGLView(getApplication());
		tempGLView.requestFocus(); 
		tempGLView.setFocusableInTouchMode(true);
		return tempGLView;
	}
	
	/**
	 * Touches go to TouchSystem only after startup, but the event is always passed on and the
	 * superclass result returned.
	 */
	public boolean onTouchEvent(MotionEvent event){
		if(running == true){
			TouchSystem.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// Audio is paused even before startup, while its resume in onResume waits for running.
		AudioSystem.pause();
		if(running == true){
			if(glView != null)
				glView.onPause();
			else
				playView.onPause();
			
			PizzaBoyNative.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(running == true){
			AudioSystem.resume();
			if(glView != null)
				glView.onResume();
			else
				playView.onResume();
			
			PizzaBoyNative.start();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * licenseChecker is set in onCreate, so it is non-null here; the exit dialog also calls this
	 * method, and the process is killed right after the checker is shut down.
	 */
	@Override
	protected void onDestroy() {
		// Stop license checker from callbacks!
		licenseChecker.onDestroy();
		
        android.os.Process.killProcess(android.os.Process.myPid());
        
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          Log.e("PizzaBoyActivity", "onConfigurationChanged");
          
          // Finishes a start that the timer task deferred; clearing pendingStart first means
          // setupDisplay runs only once for later landscape changes.
          if(pendingStart == true && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        	  pendingStart = false;
        	  setupDisplay();
          }
     }
	
	@Override
	public void onBackPressed() {
		Log.e("PizzaBoyActivity", "onBackPressed");
		
		// Show exit dialog here; it exists only once assets are loaded
		if(exitDialog != null)
			exitDialog.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		Log.e("PizzaBoyActivity", "onCreateContextMenu");
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}
	
	/**
	 * The button is laid out top-left but not attached until onShowStatusBar; a click goes to
	 * onStatusClick.
	 */
	public void createStatusBar(){
		statusBarButton = new Button(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		statusBarButton.setLayoutParams(layoutParams);
		statusBarButton.setBackgroundResource(R.drawable.in_game_button);
		statusBarButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onStatusClick();
			}
		});
	}
	
	/**
	 * Shows login only when there is no local platform user, then launches the achievement
	 * dashboard, which does nothing unless the authorizer reports a session.
	 */
	public void onStatusClick(){
		if(AuthHelper.getInstance().isReallyAuthorized() == false){
			AuthHelper.getInstance().showLogin(this);
		}
		AchievementHelper.getInstance().displayDashboardAchievements(this);
	}
	
	public void createTextInput(){
		// Size and margins are 480x320 layout pixels scaled by lcdRate; with lcdRateX 2.0 the box
		// is 514 px wide and 216 px from the left.
		inputParams = new RelativeLayout.LayoutParams((int)(257.0*PizzaBoyNative.lcdRateX), (int)(44.0*PizzaBoyNative.lcdRateY));
		inputParams.leftMargin = (int)(108.0*PizzaBoyNative.lcdRateX);
		inputParams.topMargin = (int)(64.0*PizzaBoyNative.lcdRateY);
		textInput = new EditText(this);
		textInput.setBackgroundColor(0x22FFFFFF);
		textInput.setTextColor(Color.WHITE);
		textInput.setGravity(Gravity.CENTER);
		textInput.setMaxLines(1);
		textInput.setEms((int)(10.0*PizzaBoyNative.lcdRateY));
		textInput.setFocusable(true);
		
		InputFilter[] filterArray = new InputFilter[1]; 
		// The field accepts at most 9 characters.
		filterArray[0] = new InputFilter.LengthFilter(9); 
		textInput.setFilters(filterArray); 
		
		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			// Only the Done action with at least one character submits; any other case returns
			// false and leaves the event unhandled.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if(v.getText().length() >= 1){
						onTextInputDone(v.getText().toString());
						handled = true;
					}
				}
				return handled;
			}
			
		});
	}
	
	/**
	 * Empty text is ignored; otherwise it is stored, the field is detached if attached, and the
	 * text is passed to the native side.
	 */
	protected void onTextInputDone(String text){
		if( text.compareTo("") != 0){
			lastTextInput = text;
			if(textInput.getParent() != null)
				rootLayout.removeView(textInput);
			PizzaBoyNative.onTextInput(lastTextInput);
		}
	}
	
	/**
	 * Clears the field and attaches it only if it is detached, so repeated calls never add it
	 * twice; onAssetsLoaded must have run so the field exists.
	 */
	public void onShowTextInput(){
		textInput.setText("");
		if(textInput.getParent() == null)
			rootLayout.addView(textInput, inputParams);
		textInput.requestFocus(); 
	}
	
	public void onHideTextInput(){
		if(textInput.getParent() != null){
			rootLayout.removeView(textInput);
		}
	}
	
	/**
	 * Attaches the button only when it has no parent; needs onAssetsLoaded to have created it.
	 */
	public void onShowStatusBar(){
		if(statusBarButton.getParent() == null)
			rootLayout.addView(statusBarButton);
	}
	
	/**
	 * Detaching is skipped if the button is already off screen.
	 */
	public void onHideStatusBar(){
		if(statusBarButton.getParent() != null)
			rootLayout.removeView(statusBarButton);
	}
	
	/**
	 * Submits the field's current text through the same path as Done, so empty text is ignored
	 * here too.
	 */
	public void getTextInput(){
		onTextInputDone(textInput.getText().toString());
	}
}
