/*
 * Application subclass that registers two notification channels at startup and offers helper
 * methods that other screens call through an instance. Four builders post on channel 1 with
 * notification id 1, so each new one replaces whichever of them is shown, and one posts on channel
 * 2 with id 2. isConnected asks the system for an active network, while isConnectedToServer
 * fetches the server URL on a worker thread and blocks the caller until it finishes. The screens
 * shown call isConnected first and isConnectedToServer second, and send their request only when
 * both pass.
 */
package com.braronex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class App extends Application {

    /**
     * Channel 1 is created with high importance and carries every notification except
     * sendOnChannel2's. On Android O and later the channel importance, not setPriority, decides
     * how intrusive it is.
     */
    public static final String CHANNEL_1_ID = "channel1";
    public static final String CHANNEL_2_ID = "channel2";
    /**
     * Reassigned from the passed Context on every notify helper, so it holds whichever manager was
     * used last and carries no state between calls.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * Written by the worker thread in isConnectedToServer and read after join, which makes the
     * write visible to the caller. It is null until the first check.
     */
    Boolean result = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so the channels exist before the first
        // notification is posted.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26. On older versions this does nothing, and the builders'
        // setPriority values decide behaviour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(
                    CHANNEL_1_ID,
                    "Channel 1",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel1.setDescription("This is channel 1");

            NotificationChannel channel2 = new NotificationChannel(
                    CHANNEL_2_ID,
                    "Channel 2",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel2.setDescription("This is channel 2");

            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists only updates its name and description, so
            // repeating this on each start does not duplicate channels.
            manager.createNotificationChannel(channel1);
            manager.createNotificationChannel(channel2);
        }
    }

    // Notification that opens the given update URL when tapped
    public void friisites_notifi(String title, String message, final Context context, String update_url) {
        notificationManager = NotificationManagerCompat.from(context);
        // ACTION_VIEW with the URL as data lets the system pick a handling app for it.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
        // Request code 0 with FLAG_UPDATE_CURRENT: a later call whose intent has the same action
        // and URL reuses the existing PendingIntent, while a different URL yields a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Id 1 is shared with BigText_noti, UtalasErtesites_noti and sendOnChannel1, so any of
        // them replaces the notification currently shown by another.
        notificationManager.notify(1, notification);
    }

    public void BigText_noti(String title, String subject, String message, final Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        // BigTextStyle shows subject when collapsed and the full message when expanded. With no
        // content intent and no auto-cancel, a tap neither opens anything nor dismisses it.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(subject)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        notificationManager.notify(1, notification);
    }

    public void UtalasErtesites_noti(String title,String subject, String message,final Context context,Integer vasarlas_id) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The id travels as an Integer extra, so the receiver must read it as an int value, not as
        // a String.
        notificationIntent.putExtra("vasarlas_id",vasarlas_id);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance receives the intent
        // through onNewIntent instead of a new instance being created, and activities above it are
        // closed.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 keeps this PendingIntent apart from the update one. Because every call
        // targets the same class, FLAG_UPDATE_CURRENT only replaces the extras, so the latest
        // call's vasarlas_id wins.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = NotificationManagerCompat.from(context);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(subject)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentIntent(pendingNotificationIntent)
                .build();
        notificationManager.notify(1, notification);
    }

    public void sendOnChannel1(String title, String message,final Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        notificationManager.notify(1, notification);
    }

    public void sendOnChannel2(String title, String message,final Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_2_ID)
                .setSmallIcon(R.drawable.ic_two)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // Channel 2 uses low importance and its own id 2, so this notification sits beside the
        // channel 1 one instead of replacing it.
        notificationManager.notify(2, notification);
    }

    public boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection at all, and a non-null one can still be
        // connecting, hence the second check. Passing means a network exists, not that the server
        // answers.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Checks the server on a worker thread and waits for the answer
    public boolean isConnectedToServer() {
        // The request runs on a new thread because Android throws NetworkOnMainThreadException for
        // network I/O on the main thread. The join below still makes the whole call synchronous.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(GlobalConstant._URL_COM_PHP);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Only status 200 counts as reachable, and any other code gives false.
                    // getResponseCode also opens the connection, and failures there are caught
                    // below.
                    if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        result = false;
                    }
                    else
                    {
                        // The body is read to the end and each line is logged under tag "data".
                        // Its content does not affect the result.
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line = null;
                        while ((line = rd.readLine()) != null) {
                            Log.i("data", line);
                        }
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure (bad URL, unreachable host, I/O error) reports false instead of
                    // propagating.
                    result = false;
                }
                finally {
                    if(urlConnection != null) {
                        // Runs on success and failure alike, so the connection is released either
                        // way.
                        urlConnection.disconnect();
                    }
                }
            }
        });
        t.start();

        try {
            // The caller blocks here until the worker finishes. No timeouts are set on the
            // connection, so its defaults bound the wait.
            t.join();
        } catch (InterruptedException e) {
            System.out.println("Main thread Interrupted");
        }
        return result;
    }
}
