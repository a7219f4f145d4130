/*
 * Tests MedicaActivity's edit flow and its filtered views. Fields have no key listener until the
 * PIN step is passed. Each save press also goes through the PIN step, then checks the doctor's
 * phone and email, showing a toast and keeping the screen open when one is invalid. Only a fully
 * valid save finishes the screen and stores data that reads back on reopening but never appears in
 * ICE_DATA as written.
 */
package com.example.iceemergency

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MedicaActivityTest {

    /**
     * A null mode adds no SHOW_ONLY_MODE extra, which gives the full screen.
     */
    private fun apri(modo: String? = null): MedicaActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MedicaActivity::class.java)
        if (modo != null) intent.putExtra("SHOW_ONLY_MODE", modo)
        return Robolectric.buildActivity(MedicaActivity::class.java, intent).setup().get()
    }

    private fun Activity.campo(id: Int) = findViewById<EditText>(id)

    @Test
    fun sbloccaValidaSalvaCifratoERiapre() {
        val medica = apri()
        assertNull(medica.campo(R.id.etAllergie).keyListener)
        medica.campo(R.id.etGruppoSanguigno).performClick()
        inserisciPin()
        assertNotNull(medica.campo(R.id.etAllergie).keyListener)

        medica.campo(R.id.etAllergie).setText("Penicillina")
        medica.campo(R.id.etEmailMedico).setText("dottore@example.com")
        val prefs = medica.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        val salva = medica.findViewById<Button>(R.id.btnSalvaMedica)
        // '+39 06 1234567' must be refused and '+390612345678' accepted; each refusal is
        // recognised by its exact toast text.
        medica.campo(R.id.etTelMedico).setText("+39 06 1234567")
        salva.performClick()
        inserisciPin()
        assertEquals("Numero telefono medico non valido!", ultimoToast())
        medica.campo(R.id.etTelMedico).setText("+390612345678")
        medica.campo(R.id.etEmailMedico).setText("dottore@")
        salva.performClick()
        inserisciPin()
        assertEquals("Indirizzo Email del medico non valido!", ultimoToast())
        // After two refused saves nothing is stored and the screen is still open, so validation
        // runs before any write.
        assertFalse(prefs.contains("MEDICA_ALLERGIE"))
        assertFalse(medica.isFinishing)

        medica.campo(R.id.etEmailMedico).setText("dottore@example.com")
        salva.performClick()
        inserisciPin()
        assertTrue(medica.isFinishing)
        assertFalse(prefs.all.values.any { it.toString().contains("Penicillina") })

        val riaperta = apri()
        assertEquals("Penicillina", riaperta.campo(R.id.etAllergie).text.toString())
        assertEquals("+390612345678", riaperta.campo(R.id.etTelMedico).text.toString())
        assertEquals("dottore@example.com", riaperta.campo(R.id.etEmailMedico).text.toString())
    }

    @Test
    fun laVistaFiltrataMostraSoloLeSueCard() {
        val card = listOf(R.id.cardGruppoSanguigno, R.id.cardAllergie, R.id.cardIntolleranze, R.id.cardPatologie,
            R.id.cardMalattiePregresse, R.id.cardTraumiFratture, R.id.cardInterventiChirurgici,
            R.id.cardPianoTerapeutico, R.id.cardMedicoCurante, R.id.cardReferti)
        // Returns the ids of the visible cards in the order of card, so each expected list must
        // keep that order.
        fun visibili(medica: MedicaActivity) = card.filter { medica.findViewById<View>(it).visibility == View.VISIBLE }

        assertEquals(card, visibili(apri()))
        assertEquals(listOf(R.id.cardAllergie, R.id.cardIntolleranze), visibili(apri("ALLERGIE_INTOLLERANZE")))
        // PATOLOGIE shows only the conditions and treatment plan cards.
        assertEquals(listOf(R.id.cardPatologie, R.id.cardPianoTerapeutico), visibili(apri("PATOLOGIE")))
    }
}
