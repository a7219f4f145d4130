/*
 * Posts one ongoing, high-priority notification with a custom layout that is shown in full on the
 * lock screen and opens MainActivity when tapped. Each call first registers the channel and then
 * posts under a fixed ID. Calling it again therefore replaces the existing notification instead of
 * adding another.
 */
package com.example.iceemergency

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

object NotificationHelper {
    fun mostraNotificaLockscreen(context: Context) {
        val channelId = "ice_emergency_channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Canale visibile sulla lockscreen
        val channel = NotificationChannel(
            channelId,
            "Accesso Rapido ICE",
            NotificationManager.IMPORTANCE_HIGH 
        ).apply {
            description = "Notifica permanente di emergenza visibile sulla lockscreen"
            // Public visibility lets the whole notification show on a secure lock screen, not just
            // a redacted version.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        // Repeating this with an existing channel ID does not create a second channel.
        notificationManager.createNotificationChannel(channel)

        // Intent per aprire l'app
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required because the intent may start from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Carichiamo il layout personalizzato
        val customLayout = RemoteViews(context.packageName, R.layout.notification_ice)

        // Costruiamo la notifica permanente
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground) 
            .setCustomContentView(customLayout)
            .setCustomBigContentView(customLayout)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Fixed ID 999 means each call updates the same notification.
        notificationManager.notify(999, builder.build())
    }
}
