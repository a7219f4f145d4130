package com.example.iceemergency

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: "Start the app"): the launcher SplashActivity with the
 * permissions granted, then the screen it opens, printed as a user sees it. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun testi(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(if (v.text.isNullOrEmpty()) "[${v.hint ?: ""}]" else v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun stampa(a: Activity) {
        println("== ${a.javaClass.simpleName}: ${a.title}")
        testi(a.window.decorView).forEach { println("   $it") }
    }

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val classe = Class.forName(intent.component!!.className) as Class<Activity>
            // As on a device, an activity that finishes in onCreate is not started nor resumed.
            val controller = Robolectric.buildActivity(classe, intent).create()
            if (!controller.get().isFinishing) stampa(controller.start().postCreate(null).resume().visible().get())
            intent = shadowOf(controller.get()).nextStartedActivity
        }
    }
}
