/*
 * Wraps the platform Authorizer in one shared instance, created on first getInstance call, that
 * owns the login, logout and local-user listeners. showLogin and logOut only call the Authorizer
 * when the current state calls for it. A successful login triggers the first load of achievements
 * and leaderboards. The other helpers call isAuthorized before each platform request, and
 * PizzaBoyActivity uses isReallyAuthorized to decide whether to show login.
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;

public class AuthHelper {
	private static AuthHelper instance = null;
	
	private Authorizer.UpdatedLocalUserListener updatedUserListener;
    /**
     * Static with package access, unlike the other two listeners; initListeners assigns it each
     * time an instance is built, which getInstance does once.
     */
    static Authorizer.AuthorizeListener authorizeListener;
    private Authorizer.LogoutListener logoutListener;
    
    private AuthHelper() {
    	initListeners();
    }

    public static AuthHelper getInstance()
    {
       if(instance == null)
       {
          instance = new AuthHelper();
       }
       
       return instance;
    }

    // Singleton: cloning is not allowed
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // Here we instantiate our authorization listeners
    private void initListeners() {
        authorizeListener = new Authorizer.AuthorizeListener()
        {
        	@Override
            public void onAuthorized() {
        		// After a successful login, fetches page 1 with 25 entries of both achievements
        		// and leaderboards; each helper rechecks isAuthorized before calling the platform.
        		AchievementHelper.getInstance().loadAchievements(1, 25);
        		LeaderboardHelper.getInstance().loadLeaderboards(1, 25);
            }

            // On failure of a login
            @Override
            public void onError()  {
        		Log.e("AuthHelper", "LOGIN: Error");
            }
            
            // On cancel of a login screen
            @Override
            public void onCancel() {
        		
            } 
        };

        logoutListener = new Authorizer.LogoutListener() {
            @Override
            public void onLogout() {
            	
            }

            @Override
            public void onError() {
        		Log.e("AuthHelper", "LOG OUT: Some error occured.");
            }

            @Override
            public void onCancel() {
            }
        };

        updatedUserListener = new Authorizer.UpdatedLocalUserListener() {
            @Override
            public void onUpdateLocalUser() {
            }
        };
    }

    // Display Gree login screen when not logged in
    public void showLogin(Activity activity) {
        // Does nothing when a session already exists, so the login screen is only opened for a
        // logged-out user.
        if(Authorizer.isAuthorized() == false){
            Authorizer.authorize(activity, authorizeListener, updatedUserListener);
        }
    }

    // Logout of the authorized user
    public void logOut(Activity activity) {
        if (Authorizer.isAuthorized()) {
            Authorizer.directLogout(activity, logoutListener);
        }
    }
    
    /**
     * Stricter than isAuthorized: also requires a local user object from the platform, which can
     * still be null while the authorizer reports a session.
     */
    public boolean isReallyAuthorized() {
    	return (Authorizer.isAuthorized() && GreePlatform.getLocalUser() != null);
    }
    
    public boolean isAuthorized() {
    	return Authorizer.isAuthorized();
    }

    /**
     * Returns the OAuth access token; both dashboard calls send this value as their user_id
     * option.
     */
    public String getUserID() {
        return Authorizer.getOAuthAccessToken();
    }
}
