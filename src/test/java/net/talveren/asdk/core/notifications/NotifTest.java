/*
 * Exercises notifications against PlatformServer on Robolectric. NotificationDownloader fetches
 * the feed and stores rows per section in JSONStorage. The ClickableNotification popup is shown,
 * tapped and dismissed, and push messages arrive as broadcasts. NotificationPage lists, answers
 * and pages entries. setUp signs in as user 1, so feed() reads that user's feed from the server
 * data. Tests change the feed inside synchronized (PlatformServer.class) and then wait with
 * Await.until or finish, because downloads, storage writes and list refreshes complete on
 * background tasks and the main looper.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privelio.pizzaboy.PizzaBoyActivity;
import com.privelio.pizzaboy.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.notifications.ui.ClickableNotification;
import net.talveren.asdk.core.notifications.ui.NotificationAdapterBase;
import net.talveren.asdk.core.notifications.ui.NotificationPage;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;
import testsupport.Await;

/** The notification feed, the in-game popup, the notification page and push. */
@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    /**
     * The application used for broadcasts, popup lookups, preferences and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        // Every request in these tests is signed as user 1, whose feed is the "1" entry under the
        // server's feeds.
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("token-of-user-1", "secret-of-user-1");
    }

    private static JsonObject feed() {
        return PlatformServer.data.getAsJsonObject("notifications").getAsJsonObject("feeds").getAsJsonObject("1");
    }

    /** The stored rows per section, and how many have an image. */
    private static String stored() {
        // Groups json_data by _filter; count(*) counts all rows, while count(_image) counts only
        // rows whose image is not null.
        Cursor c = Injector.getInstance(JSONStorage.class).getReadableDatabase().rawQuery(
                "select _filter, count(*), count(_image) from json_data group by _filter", null);
        String rows = "";
        while (c.moveToNext()) {
            // The first 13 characters of each _filter are dropped to leave the section name, so a
            // row reads like "target=2/1 " (two rows, one with an image); an empty table gives "".
            rows += c.getString(0).substring(13) + "=" + c.getInt(1) + "/" + c.getInt(2) + " ";
        }
        c.close();
        return rows;
    }

    private static boolean logged(String text) {
        // True only on an exact match of a message logged under the "Logger" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int resId(android.graphics.drawable.Drawable drawable) {
        // The resource id the drawable was created from, which lets tests compare images by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Waits for the answer, then for the storing task started with it (AsyncTasks run in turn). */
    private static void finish(List<String> got) throws Exception {
        // The answer is recorded first, but the storing task it starts may still be running.
        Await.until(() -> !got.isEmpty());
        // AsyncTasks run one after another, so this empty task finishes only after the storing
        // task queued ahead of it; get() blocks until then.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
        // Delivers anything the storing task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStoresFeedBySection() throws Exception {
        // A response without "entry" stores nothing.
        new NotificationDownloader.ResponseProcessor(app, "{\"code\":1}", null).execute().get();
        assertEquals("", stored());

        final List<String> got = new ArrayList<String>();
        // Success adds the body, failure adds the status and body run together, and each
        // downloaded image adds its feed key and width, so "t1 8" means an 8-pixel-wide image
        // arrived for t1.
        NotificationDownloader downloader = new NotificationDownloader(app, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int code, HeaderIterator headers, String body) {
                got.add(body);
            }

            @Override
            public void onFailure(int code, HeaderIterator headers, String body) {
                got.add(code + body);
            }
        }, new NotificationDownloader.OnImageDownload() {
            @Override
            public void onDownload(String feedKey, Bitmap bitmap) {
                got.add(feedKey + " " + bitmap.getWidth());
            }
        });
        // The same downloader object is run again later in this test.
        downloader.execute(new HashMap<String, Object>());
        finish(got);
        assertTrue(got.contains("t1 8"));
        // The answer lists the target section first, with t1 as its first entry.
        assertTrue(got.get(0).startsWith("{\"entry\":{\"target\":{\"entries\":[{\"feed_key\":\"t1\""));
        // a9, eight days old, expires but is still in the feed, so the second write stores it again.
        assertEquals("activity=9/0 friend=2/0 invite=1/0 other=1/0 target=2/1 ", stored());
        // The raw answer is also cached as notification_json_all.0 in the app's "notification"
        // directory, and that copy still includes a9.
        String cached = new String(Files.readAllBytes(new File(app.getDir("notification", 0), "notification_json_all.0").toPath()));
        assertTrue(cached.startsWith("{\"target\":") && cached.contains("\"a9\""));

        // Target, other and friend rows follow the feed; invitations stay; a9, gone from the feed,
        // expires.
        synchronized (PlatformServer.class) {
            // Index 8 is zero-based, so this removes a9, the ninth activity entry.
            feed().getAsJsonArray("activity").remove(8);
            feed().getAsJsonArray("target").remove(1);
            feed().getAsJsonArray("friend").remove(0);
            // The invite and other sections become empty on the server: the stored invitation
            // stays at 1, while the other row disappears.
            feed().add("invite", new JsonArray());
            feed().add("other", new JsonArray());
        }
        // Cleared so finish waits for the second answer instead of returning on the first.
        got.clear();
        downloader.execute(new HashMap<String, Object>());
        finish(got);
        // Target drops from 2/1 to 1/1, so the row left is the one with the image.
        assertEquals("activity=8/0 friend=1/0 invite=1/0 target=1/1 ", stored());
    }

    @Test
    public void popupShowsOpensPageAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With 150 passed here, the count view reads "99+".
        MessageDescription md = new MessageDescription("Luigi sent a gift", null, android.R.drawable.star_on, 150,
                new Intent(), 4, "2");
        ClickableNotification popup = new ClickableNotification();
        popup.notify(activity, md, activity);
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        View view = window.getContentView();
        assertTrue(window.isShowing());
        assertEquals("Luigi sent a gift", text(view, R.id.gree_notificationMessageTextView));
        assertEquals("99+", text(view, R.id.gree_notificationCountImageView));
        assertEquals(android.R.drawable.star_on, resId(((ImageView) view.findViewById(R.id.gree_notificationImageView)).getDrawable()));
        // A tap dismisses the popup, logs a page view carrying user_id=2, and starts
        // NotificationPage from the activity.
        view.performClick();
        assertFalse(window.isShowing());
        assertTrue(logged("pg http://notice.platform.example/game from in_game_notification {user_id=2}"));
        assertEquals(NotificationPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        popup.notify(activity, md, activity);
        window = shadowOf(app).getLatestPopupWindow();
        // The back key dismisses a freshly shown popup, and so does a scroll event below.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(window.isShowing());
        popup.notify(activity, md, activity);
        window = shadowOf(app).getLatestPopupWindow();
        assertTrue(window.isShowing());
        activity.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 0, 0, 0));
        assertFalse(window.isShowing());

        activity.finish();
        // Once the activity is finishing, notify opens no new window, so the latest popup is still
        // the earlier one.
        popup.notify(activity, md, activity);
        assertSame(window, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void pushShownOverTheGame() {
        PizzaBoyActivity game = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
        // A registration broadcast stores its registration_id in the "gree_c2dm" preferences.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Luigi is playing")
                .putExtra("badge", "3").putExtra("type", "2"));
        // Both broadcasts are delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reg-1", app.getSharedPreferences("gree_c2dm", 0).getString("registration_id", null));
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertTrue(window.isShowing());
        assertEquals("Luigi is playing", text(window.getContentView(), R.id.gree_notificationMessageTextView));
        assertEquals("3", text(window.getContentView(), R.id.gree_notificationCountImageView));
        // The popup has an image even though the push carried no icon.
        assertNotNull(((ImageView) window.getContentView().findViewById(R.id.gree_notificationImageView)).getDrawable());
        window.getContentView().performClick();
        assertTrue(logged("pg http://notice.platform.example/game from in_game_notification"));
        assertEquals(NotificationPage.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // With the game gone, the message goes to the status bar.
        game.finish();
        // This message has no badge or type; with the game finished it is posted through
        // NotificationManager, with its text under the "android.text" extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Luigi is playing"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals("Luigi is playing", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
    }

    /** The list's cell at the position, scrolled into view. */
    private static View cell(ListView list, int position) {
        // setSelection scrolls the list and the 100 ms idle lets layout run. The child index is
        // the position minus the first visible position, because ListView keeps only visible rows
        // as children.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int cellType(ListView list, int position) {
        // Tells entries, headings and the paging cell apart by the adapter item's cellType.
        return ((NotificationAdapterBase) list.getAdapter()).getItem(position).cellType;
    }

    @Test
    public void pageListsAnswersAndPages() {
        synchronized (PlatformServer.class) {
            // With the other section emptied, the page holds only this game's entries and the
            // invitation.
            feed().add("other", new JsonArray());
        }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationPage.launch(game);
        // Builds the page from the exact intent that launch started, so its extras match a real
        // launch.
        NotificationPage page = Robolectric.buildActivity(NotificationPage.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        // The content root's first child is the tab bar and its second the list.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup tabs = (ViewGroup) root.getChildAt(0);
        final ListView list = (ListView) root.getChildAt(1);

        // Refreshed: this game's notifications and its invitation under headings; then marked read.
        Await.until(() -> list.getCount() == 5 && feed().getAsJsonArray("invite").get(0).getAsJsonObject().get("unread").getAsInt() == 0);
        assertEquals(0, feed().getAsJsonArray("target").get(0).getAsJsonObject().get("unread").getAsInt());
        assertEquals("This game", text(cell(list, 0), R.id.gree_notification_separateText));
        assertEquals("Invitations", text(cell(list, 3), R.id.gree_notification_separateText));
        View t1 = cell(list, 1);
        Spanned message = (Spanned) ((TextView) t1.findViewById(R.id.gree_notification_text)).getText();
        assertEquals("Luigi sent you a gift \uFFFC", message.toString());
        // The first five characters carry both a color span and a style span, and the ImageSpan's
        // source is "12".
        assertEquals(0xffff0010, message.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(1, message.getSpans(0, 5, StyleSpan.class).length);
        assertEquals("12", message.getSpans(0, message.length(), ImageSpan.class)[0].getSource());
        assertEquals("2 min ago", text(t1, R.id.gree_notification_date));
        // Unread t1 gets the unread background and marker, while the read t2 below gets the read
        // background.
        assertEquals(R.drawable.gree_notification_unread, resId(t1.getBackground()));
        assertEquals(R.drawable.gree_btn_notification_unread, resId(((ImageView) t1.findViewById(R.id.gree_notification_unread)).getDrawable()));
        // The entry's image is the 8-pixel-wide bitmap the download fetched for t1.
        assertEquals(8, ((NotificationAdapterBase) list.getAdapter()).getItem(1).image.getWidth());
        View t2 = cell(list, 2);
        assertEquals("2 h ago", text(t2, R.id.gree_notification_date));
        assertEquals(R.drawable.gree_notification_read, resId(t2.getBackground()));

        // A tap reaches the page's callback (which opens the notification's page) and the log.
        list.performItemClick(t1, 1, 1);
        // The tap opens t1's notice URL and logs it with a null source.
        assertEquals("http://127.0.0.1:18765/notice/t1", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(logged("pg http://127.0.0.1:18765/notice/t1 from null"));

        tabs.getChildAt(1).performClick();
        // Tab 1 has nothing to list and shows a single "No notifications" cell.
        assertEquals("No notifications", text(cell(list, 0), R.id.gree_notification_seeall_text));

        // Friend notifications: permit and add buttons; each answered one leaves list, server and storage.
        tabs.getChildAt(3).performClick();
        View f1 = cell(list, 0);
        // The first friend entry gets the permit button and the second the add button; an answered
        // entry leaves the list at once, so one row remains.
        assertEquals(R.drawable.gree_notification_link_friend_permit, resId(f1.findViewById(R.id.gree_notification_cell_friendBtn).getBackground()));
        f1.findViewById(R.id.gree_notification_cell_friendBtn).performClick();
        assertEquals(1, list.getCount());
        View f2 = cell(list, 0);
        assertEquals(R.drawable.gree_notification_link_friend_add, resId(f2.findViewById(R.id.gree_notification_cell_friendBtn).getBackground()));
        f2.findViewById(R.id.gree_notification_cell_friendBtn).performClick();
        // Waits for the second answer to empty both the server's friend array and the stored
        // friend rows.
        Await.until(() -> feed().getAsJsonArray("friend").size() == 0 && !stored().contains("friend"));

        // Activity: seven stored, then the next page from offset 7. A newer entry shifted the feed,
        // so the page repeats a7, which is skipped. A failed try is retried on tap.
        JsonObject notifications = PlatformServer.data.getAsJsonObject("notifications");
        JsonElement feeds;
        synchronized (PlatformServer.class) {
            // A copy of the first entry, renamed a0, goes to the front, so every older entry sits
            // one index later on the server than when it was stored. Offset 7 therefore starts at
            // a7, which the list already holds.
            JsonArray activity = new JsonArray();
            JsonObject a0 = feed().getAsJsonArray("activity").get(0).getAsJsonObject().deepCopy();
            a0.addProperty("feed_key", "a0");
            activity.add(a0);
            activity.addAll(feed().getAsJsonArray("activity"));
            feed().add("activity", activity);
            feeds = notifications.remove("feeds"); // the server fails (500) until they are back
        }
        tabs.getChildAt(2).performClick();
        // Seven stored activity rows plus the paging cell at position 7.
        assertEquals(8, list.getCount());
        cell(list, 7);
        // Showing the last cell asks for the next page; with no feeds the request fails, and the
        // cell turns into the pending type that waits for a tap.
        Await.until(() -> cellType(list, 7) == NotificationAdapterBase.CELL_TYPE_AUTOPAGERIZE_PENDING);
        // A page without its section fails alike: the cell waits for a tap instead of asking again.
        List<Object> routes = ReflectionHelpers.getStaticField(PlatformServer.class, "routes");
        PlatformServer.route("GET", "/api/rest/notification/@app", call -> PlatformServer.Reply.json(new JsonObject()));
        // The route registered last is moved to the front of the routes list, so it answers the
        // notification path before the original route, with an object that lacks the section.
        routes.add(0, routes.remove(routes.size() - 1));
        list.performItemClick(cell(list, 7), 7, 7);
        cell(list, 7);
        Await.until(() -> cellType(list, 7) == NotificationAdapterBase.CELL_TYPE_AUTOPAGERIZE_PENDING);
        // Removing the front route and restoring the feeds lets the next tap succeed.
        routes.remove(0);
        synchronized (PlatformServer.class) {
            notifications.add("feeds", feeds);
        }
        list.performItemClick(cell(list, 7), 7, 7);
        // Nine entries and a type-0 cell at position 8 mean the page arrived and no paging cell
        // remains.
        Await.until(() -> cell(list, list.getCount() - 1) != null && list.getCount() == 9 && cellType(list, 8) == 0);
        String keys = "";
        for (int i = 0; i < 9; i++) {
            // optString returns "" for an item without feed_key, so any heading or paging cell
            // would leave no trace in the joined keys.
            keys += ((NotificationAdapterBase) list.getAdapter()).getItem(i).json.optString("feed_key");
        }
        assertEquals("a1a2a3a4a5a6a7a8a9", keys);
    }
}
