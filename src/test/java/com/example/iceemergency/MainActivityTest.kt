/*
 * Tests MainActivity's start-up and navigation. Every launch starts the disclaimer and posts
 * notification 999 until DisclaimerActivity's accept button stores DISCLAIMER_ACCEPTED; after
 * that, a new MainActivity starts nothing. Each navigation button's intent is checked for its
 * target class and SHOW_ONLY_MODE extra, and the PIN button is checked by the title of its dialog.
 */
package com.example.iceemergency

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Pops the next started intent from Robolectric's queue, or returns null when the queue is
     * empty, so each call uses up one start.
     */
    private fun Activity.prossima() = shadowOf(this).nextStartedActivity

    @Test
    fun disclaimerFinoAllAccettazionePoiNotifica() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intentDisclaimer = main.prossima()
        assertEquals(DisclaimerActivity::class.java.name, intentDisclaimer.component?.className)
        val nm = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(nm).getNotification(999))

        val disclaimer = Robolectric.buildActivity(DisclaimerActivity::class.java, intentDisclaimer).setup().get()
        disclaimer.findViewById<Button>(R.id.btnAccettaDisclaimer).performClick()
        assertTrue(disclaimer.isFinishing)
        assertTrue(disclaimer.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE).getBoolean("DISCLAIMER_ACCEPTED", false))

        // Null here shows the stored flag stopped the disclaimer start on the second launch.
        assertNull(Robolectric.buildActivity(MainActivity::class.java).setup().get().prossima())
    }

    @Test
    fun disclaimerApreLaLicenza() {
        val disclaimer = Robolectric.buildActivity(DisclaimerActivity::class.java).setup().get()
        disclaimer.findViewById<Button>(R.id.btnVerificaLicenza).performClick()
        assertEquals(PaywallActivity::class.java.name, disclaimer.prossima().component?.className)
    }

    @Test
    fun ogniPulsanteApreLaSuaSchermata() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the disclaimer start from onCreate, which would otherwise be read as the first
        // button's result.
        main.prossima() // disclaimer
        val attese = mapOf(
            R.id.btnNavFamiglia to FamigliaActivity::class.java,
            R.id.btnNavMedica to MedicaActivity::class.java,
            R.id.btnAllergie to MedicaActivity::class.java,
            R.id.btnDisclaimer to DisclaimerActivity::class.java
        )
        for ((id, schermata) in attese) {
            main.findViewById<Button>(id).performClick()
            val intent = main.prossima()
            assertEquals(schermata.name, intent.component?.className)
            assertEquals(if (id == R.id.btnAllergie) "ALLERGIE_INTOLLERANZE" else null, intent.getStringExtra("SHOW_ONLY_MODE"))
        }
        main.findViewById<Button>(R.id.btnCambiaPin).performClick()
        // No PIN is stored in a fresh test, and the dialog shown carries pin_title_imposta as its
        // title.
        assertEquals(main.getString(R.string.pin_title_imposta), ultimoDialog().titolo())
    }
}
