/*
 * Checks both lock-screen entry points through Robolectric's shadows of the platform managers.
 * These are the notification NotificationHelper posts with id 999 and the views
 * IceLockscreenWidget gives its placed widgets. Each must lead to MainActivity when tapped.
 */
package com.example.iceemergency

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockscreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificaPermanenteCheApreLApp() {
        NotificationHelper.mostraNotificaLockscreen(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifica = shadowOf(nm).getNotification(999)
        assertEquals("ice_emergency_channel", notifica.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("ice_emergency_channel").importance)
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away. Its content view must
        // be the notification_ice layout, not the standard template.
        assertTrue(notifica.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.layout.notification_ice, notifica.contentView.layoutId)
        assertEquals(MainActivity::class.java.name, shadowOf(notifica.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun ogniWidgetHaIlLayoutEApreLApp() {
        val widgetManager = shadowOf(AppWidgetManager.getInstance(app))
        // Placed with another layout, so only onUpdate can give them widget_ice_lockscreen.
        val ids = widgetManager.createWidgets(IceLockscreenWidget::class.java, R.layout.notification_ice, 2)
        for (id in ids) {
            assertEquals(R.id.widget_root, widgetManager.getViewFor(id).id)
        }
        // The test clicks the second widget, not the first, so the click intent must be set on
        // every widget it updates.
        widgetManager.getViewFor(ids[1]).findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
