/*
 * Tests PinManager's two flows on a DisclaimerActivity host. When no PIN is stored,
 * richiediAzioneProtetta first creates one; once a PIN exists it asks for it and runs the action
 * only when the answer matches. mostraDialogCambiaPin asks for the current PIN, a new one and a
 * confirmation, one dialog at a time, and stops with a toast at the first wrong answer.
 */
package com.example.iceemergency

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {
    private val schermata = Robolectric.buildActivity(DisclaimerActivity::class.java).setup().get()
    private var eseguita = false

    private fun azioneProtetta(pin: String) {
        // Reset before each call, so an earlier success cannot make a later assertion pass.
        eseguita = false
        PinManager.richiediAzioneProtetta(schermata) { eseguita = true }
        ultimoDialog().rispondi(pin)
    }

    private fun pinSalvato() = schermata.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE).getString("APP_PIN", null)

    @Test
    fun creaPoiSbloccaConIlPin() {
        // ' 123 ' is trimmed to three digits and refused for length, and nothing is saved. ' 1234
        // ' is then trimmed and stored as 1234.
        azioneProtetta(" 123 ")
        assertEquals(schermata.getString(R.string.pin_toast_lunghezza), ultimoToast())
        assertFalse(eseguita)
        assertEquals(null, pinSalvato())

        azioneProtetta(" 1234 ")
        assertEquals(schermata.getString(R.string.pin_toast_salvato), ultimoToast())
        assertTrue(eseguita)
        assertEquals("1234", pinSalvato())

        // '01234' gets the wrong-PIN toast, not the length toast, and the action does not run.
        azioneProtetta("01234")
        assertEquals(schermata.getString(R.string.pin_toast_errato), ultimoToast())
        assertFalse(eseguita)

        azioneProtetta("1234")
        assertTrue(eseguita)
    }

    /** Change PIN, answering its dialogs one after the other. */
    private fun cambiaPin(vararg risposte: String) {
        PinManager.mostraDialogCambiaPin(schermata)
        risposte.forEach { ultimoDialog().rispondi(it) }
    }

    @Test
    fun cambioPinChiedeAttualeNuovoEConferma() {
        PinManager.salvaPin(schermata, "1234")

        cambiaPin("9999")
        assertEquals(schermata.getString(R.string.pin_toast_attuale_errato), ultimoToast())
        cambiaPin("1234", "567")
        assertEquals(schermata.getString(R.string.pin_toast_lunghezza), ultimoToast())
        cambiaPin("1234", "5678", "5679")
        assertEquals(schermata.getString(R.string.pin_toast_non_coincidono), ultimoToast())
        // None of the three failed changes touched the stored PIN.
        assertEquals("1234", pinSalvato())

        cambiaPin("1234", "5678", "5678")
        assertEquals(schermata.getString(R.string.pin_toast_modificato), ultimoToast())
        assertEquals("5678", pinSalvato())
    }
}
