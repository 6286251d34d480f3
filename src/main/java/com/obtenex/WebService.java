/*
 * Runs a service that is started only while the core reports active web clients. From Android O it
 * runs in the foreground with a minimal notification. Each creation arms a wake-up alarm that
 * starts MainService with the RESTART action 30 seconds later. An intent with that action reaching
 * onStartCommand re-arms the same alarm RESTART_TIME seconds ahead, and START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.obtenex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelravex.core.Log;

import java.util.Calendar;

public class WebService extends Service {

    private static final int RESTART_TIME = 60;

    private PendingIntent restartIntent;
    private AlarmManager restartManager;

    public static final String RESTART = "WebService.restart";

    public static void start( Context context ) {

        if (!App.getInstance().getCore().hasActiveWebClients())
            return;

        Intent intent = new Intent( context, WebService.class);

        // startForegroundService obliges the service to call startForeground soon after, which
        // onCreate does under the same version check.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            context.startForegroundService( intent );
        else
            context.startService( intent );
    }

    public static void stop( Context context ) {

        context.stopService( new Intent( context, WebService.class) );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.w("--- webservice create" );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            String title = getResources().getString( R.string.app_name );
            String description = title + " Service";

            NotificationManager manager = ( NotificationManager )
                    getSystemService( Context.NOTIFICATION_SERVICE );

            // The channel id and name are both the app name; IMPORTANCE_MIN, the lowest that a
            // foreground service may use, keeps the required notification out of the way.
            NotificationChannel channel = new NotificationChannel( title, description,
                    NotificationManager.IMPORTANCE_MIN);

            manager.createNotificationChannel( channel );

            Notification notification = new NotificationCompat.Builder( this, title )
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();

            // Notification id 101 is fixed, so a repeated start reuses the same notification.
            startForeground( 101, notification );
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add( Calendar.SECOND, 30 );

        Intent i = new Intent( App.getInstance(), MainService.class ).setAction( RESTART );
        // Request code 0 with an equal intent yields the same PendingIntent each time, so arming
        // the alarm again replaces the earlier one rather than adding another.
        restartIntent = PendingIntent.getService( App.getInstance(), 0, i, PendingIntent.FLAG_IMMUTABLE );
        restartManager = ( AlarmManager ) getSystemService( ALARM_SERVICE );

        // setAndAllowWhileIdle exists from API 23, so below that no alarm is set; RTC_WAKEUP wakes
        // the device at the given wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            restartManager.setAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartIntent );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("-- onStartCommand(), ", intent,  " : ", flags, " : ", startId );

        if ( intent != null && intent.getAction() != null ) {

            switch ( intent.getAction() ) {

                case RESTART:
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add( Calendar.SECOND, RESTART_TIME );
                        restartManager.setAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartIntent );
                    }
                    break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; the service is used only through start and
        // stop.
        return null;
    }

}
