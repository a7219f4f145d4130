package com.example.iceemergency

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.iceemergency.stubs.LicenseServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: "Start the app"): the licence server stand-in, then the
 * launcher SplashActivity with the permissions granted and each screen it leads to, printed as a
 * user sees it; on the disclaimer the user opens the licence screen. Not part of `mvn test`.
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
        println("== ${a.javaClass.simpleName}")
        testi(a.window.decorView).forEach { println("   $it") }
    }

    /** Starts the screen [intent] names; as on a device, one that finishes in onCreate goes no further. */
    private fun avvia(intent: Intent): Activity? {
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(classe, intent).create()
        return if (controller.get().isFinishing) null else controller.start().postCreate(null).resume().visible().get()
    }

    @Test
    fun start() {
        val standIn = LicenseServerStub.avvia()
        System.setProperty("ice.license.server", standIn.indirizzo)
        println("== licence server stand-in (stubs/) at ${standIn.indirizzo}")
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's device has no ANDROID_ID until one is set; a real device always has one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)

        var intent: Intent? = Intent(app, SplashActivity::class.java)
        var schermata: Activity? = null
        while (intent != null) {
            schermata = avvia(intent)?.also { stampa(it) } ?: schermata
            intent = shadowOf(app).nextStartedActivity
        }

        schermata!!.findViewById<View>(R.id.btnVerificaLicenza).performClick()
        val licenza = avvia(shadowOf(app).nextStartedActivity)!!
        aspettaFinche { standIn.richieste.isNotEmpty() }
        lasciaRispondere()
        stampa(licenza)
        standIn.ferma()
    }
}
