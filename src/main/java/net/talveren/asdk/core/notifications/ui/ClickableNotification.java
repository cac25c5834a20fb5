/*
 * Shows an in-app notification as a full-width popup over an activity, filled from a
 * MessageDescription, and opens NotificationPage when it is tapped. notify first swaps the
 * activity window's Window.Callback for mWindowCallback and keeps the original in mCallback. The
 * wrapper restores the original on the first touch, key, trackball, generic-motion, accessibility
 * or shortcut event and forwards that event; it also restores it and dismisses the popup when the
 * window detaches. mWindow, mCallback and mPopup are shared by the wrapper, the click handler and
 * dismiss, so they only hold values after a notify call that passed its checks.
 */
package net.talveren.asdk.core.notifications.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatformSettings;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.notifications.MessageDescription;

/**
 * Clickable notifcation popup
 */
public class ClickableNotification {
    private static final String TAG = "ClickableNotification";

    private Activity mActivity;

    /**
     * Window of the activity passed to notify; its callback is swapped while the popup is shown.
     */
    private Window mWindow;

    /**
     * Original callback of mWindow, put back by the wrapper, the click handler and dismiss.
     */
    private Window.Callback mCallback;

    /**
     * Current popup; it is set back to null only when the window detaches.
     */
    private PopupWindow mPopup;

    /**
     * Temporary callback installed by notify. Its panel, menu and action-mode hooks do nothing or
     * return false or null. Each dispatch method restores mCallback before forwarding, so
     * mWindow.getCallback() then returns the original callback rather than this wrapper, which
     * would otherwise call itself again.
     */
    private Window.Callback mWindowCallback = new Window.Callback() {

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
            return false;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return false;
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return false;
        }

        // When the activity window detaches, the popup is dismissed and the original callback is
        // put back on the window.
        @Override
        public void onDetachedFromWindow() {
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
            }
            mWindow.setCallback(mCallback);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return false;
        }

        // Restores the original callback, and dismisses the popup only for the back key; other
        // keys just end the interception.
        private void dispatchBackButton(KeyEvent event) {
            mWindow.setCallback(mCallback);
            if (mPopup != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mPopup.dismiss();
                }
            }
        }

        // Motion counterpart: restores the original callback, and dismisses the popup only for
        // ACTION_SCROLL.
        private void dispatchBackButton(MotionEvent event) {
            mWindow.setCallback(mCallback);
            if (mPopup != null) {
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    mPopup.dismiss();
                }
            }
        }

        @Override
        public void onContentChanged() {
        }

        @Override
        public void onAttachedToWindow() {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onActionModeStarted(ActionMode mode) {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onActionModeFinished(ActionMode mode) {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        // Return values differ per method: trackball, accessibility and shortcut dispatch report
        // false, while touch, key and generic motion report true, whatever the forwarded call
        // returned.
        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchTrackballEvent(event);
            return false;
        }

        // A touch anywhere in the activity only ends the interception; unlike the back key or a
        // scroll, it does not dismiss the popup.
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            mWindow.setCallback(mCallback);
            mWindow.getCallback().dispatchTouchEvent(event);
            return true;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            mWindow.setCallback(mCallback);
            mWindow.getCallback().dispatchPopulateAccessibilityEvent(event);
            return false;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchKeyShortcutEvent(event);
            return false;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchKeyEvent(event);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            dispatchBackButton(event);
            mWindow.getCallback().dispatchGenericMotionEvent(event);
            return true;
        }
    };

    /**
     * Returns false, after a debug log, when there is no message to show.
     */
    private boolean checkMessageDescription(MessageDescription md) {
        if (md == null) {
            GLog.d(TAG, "Not found MessageDescription.");
            return false;
        }
        return true;
    }

    /**
     * Refuses a null or finishing activity, since the popup is anchored to that activity's window.
     */
    private boolean checkActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            GLog.d(TAG, "Activity Finished.");
            return false;
        }
        return true;
    }

    /**
     * Show notify dialog
     * 
     * @param context
     *            context
     * @param md
     *            message description
     * @param activity
     *            An activity which will show notifier.
     */
    public void notify(Context context, final MessageDescription md, final Activity activity) {

        // Both checks run before any state changes, so a rejected call leaves the window and
        // callback from a previous notify untouched.
        if (!checkMessageDescription(md)) {
            return;
        }

        if (!checkActivity(activity)) {
            return;
        }

        mActivity = activity;
        mWindow = activity.getWindow();
        mCallback = activity.getWindow().getCallback();
        // From here until an event, a detach, a click or dismiss restores it, the wrapper receives
        // the window's input.
        mWindow.setCallback(mWindowCallback);

        final boolean atBottom = GreePlatformSettings.isNotificationsAtScreenBottom();

        View view = LayoutInflater.from(context).inflate(RR.layout("gree_internal_notification"), null);

        TextView message = (TextView) view.findViewById(RR.id("gree_notificationMessageTextView"));
        message.setText(md.getMessage());

        ImageView icon = (ImageView) view.findViewById(RR.id("gree_notificationImageView"));
        // A bitmap icon takes priority; a positive resource id is used only when there is no
        // bitmap, and otherwise the layout's own image stays.
        Bitmap bmp = md.getBitmapIcon();
        if (bmp != null) {
            icon.setImageBitmap(bmp);
        } else if (md.getIconId() > 0) {
            icon.setImageResource(md.getIconId());
        }

        int count = md.getBadge();
        TextView badge = (TextView) view.findViewById(RR.id("gree_notificationCountImageView"));
        // The badge shows the count capped at two digits: 7 shows "7", 120 shows "99+", and 0 or
        // less hides the badge.
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            if (count > 99) {
                badge.setText("99+");
            } else {
                badge.setText(count + "");
            }
        } else {
            badge.setVisibility(View.GONE);
        }

        View caret = view.findViewById(RR.id("gree_notificationCaretImageView"));
        caret.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the callback and dismisses before anything else, so the popup closes
                // even when there is no intent to follow.
                mWindow.setCallback(mCallback);

                mPopup.dismiss();

                if (md.getOnClickIntent() == null) {
                    return;
                }

                // Only types 2 and 4 are logged, and type 4 adds the user id as a parameter; any
                // type with an intent then launches NotificationPage with the activity from
                // notify.
                if (md.getType() == 2) {
                    Logger.recordLog("pg", "http://notice.platform.example/game", "in_game_notification", null);
                } else if (md.getType() == 4) {
                    TreeMap<String, String> params = new TreeMap<String, String>();
                    params.put("user_id", md.getUid());
                    Logger.recordLog("pg", "http://notice.platform.example/game", "in_game_notification", params);
                }
                NotificationPage.launch(mActivity);

            }
        });

        // The popup is not focusable, so the activity keeps key focus and its key events arrive
        // through the swapped window callback instead of the popup.
        mPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false /* focusable */);
        mPopup.setContentView(view);
        mPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
        mPopup.setTouchable(true);
        mPopup.setFocusable(false);
        mPopup.setOutsideTouchable(true);
        mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        // Outside touches are reported to this interceptor and consumed here, so they do not
        // dismiss the popup.
        mPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;
            }
        });

        View parent = activity.getWindow().getDecorView();
        // At the top, the y offset is the visible frame's top, which places the popup just below
        // any system bar; a frame top of 63 px shows it at y = 63, while at the bottom no offset
        // is used.
        if (atBottom) {
            mPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            Rect visibleFrame = new Rect();
            parent.getWindowVisibleDisplayFrame(visibleFrame);
            mPopup.showAtLocation(parent, Gravity.TOP, 0, visibleFrame.top);
        }
    }

    /**
     * Dismiss dialog
     */
    public void dismiss() {
        // The null checks let this run before notify or more than once; it restores the callback
        // and dismisses the popup but leaves mPopup set.
        if (mWindow != null) {
            mWindow.setCallback(mCallback);
        }
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

}
