/*
 * Checks App's notification helpers and AsyncHttp against the PaymentServer that StandInTest
 * starts for each test. The first test reads the importance of both channels. It then calls each
 * posting helper and checks the channel and title of what it posted, under id 1 for channel 1 and
 * id 2 for channel 2. The second test drives AsyncHttp through its GET, POST and JSON modes with a
 * listener that stores the reply, and checks the text it gets back when nothing answers.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends StandInTest {

    /**
     * The Robolectric application is cast to App, so the channels it creates at startup already
     * exist when each test runs.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Looks a notification up by id, so it sees only the most recent one posted under that id.
     */
    private void assertPosted(int id, String channel, String title) {
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertEquals(channel, posted.getChannelId());
        assertEquals(title, shadowOf(posted).getContentTitle());
    }

    @Test
    public void appMakesChannelsAndPostsEachNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(App.CHANNEL_1_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(App.CHANNEL_2_ID).getImportance());
        app.friisites_notifi("Frissítés", "szöveg", app, "http://127.0.0.1/braronex.apk");
        assertPosted(1, App.CHANNEL_1_ID, "Frissítés");
        app.BigText_noti("Hosszú", "tárgy", "szöveg", app);
        // Every channel 1 helper posts under id 1, so each assertion sees the new title, which has
        // replaced the one before it.
        assertPosted(1, App.CHANNEL_1_ID, "Hosszú");
        app.UtalasErtesites_noti("Utalás", "tárgy", "szöveg", app, 5);
        assertPosted(1, App.CHANNEL_1_ID, "Utalás");
        app.sendOnChannel1("Első", "szöveg", app);
        assertPosted(1, App.CHANNEL_1_ID, "Első");
        app.sendOnChannel2("Második", "szöveg", app);
        assertPosted(2, App.CHANNEL_2_ID, "Második");
    }

    private static String request(String type, String json, String url) {
        HashMap<String, String> data = new HashMap<>();
        data.put("json", json);
        // A one-element array lets the lambda store the reply, because a lambda may only capture
        // effectively final locals; it stays null until the listener runs.
        String[] result = new String[1];
        AsyncHttp http = new AsyncHttp(type, data, RuntimeEnvironment.getApplication(), false);
        http.setListener(res -> result[0] = res);
        http.execute(url);
        // The listener is reached through the main looper, so waitFor has to idle it until the
        // reply lands.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void asyncHttpReachesServerInEachMode() {
        String login = "{\"head\":{\"cmdid\":\"1\",\"version\":\"31\"},"
                + "\"data\":{\"email\":\"anna@braronex.hu\",\"jelszo\":\"anna123\"}}";
        assertEquals("OK", request("GET", null, GlobalConstant._URL_COM_PHP));
        assertTrue(request("POST", login, GlobalConstant._URL_COM_PHP).contains("\"message\":\"belephet\""));
        assertTrue(request("JSON", login, GlobalConstant._URL_COM_PHP).contains("\"message\":\"belephet\""));
        // Nothing listens on port 1, so the request fails and the listener receives this error
        // string as its reply instead of never being called.
        assertEquals("Egyéb hiba", request("GET", null, "http://127.0.0.1:1/android_ver2.php"));
    }
}
