/*
 * Takes FamigliaActivity through locked fields, PIN unlock, save and reopen. Fields start
 * read-only (no key listener, spinner disabled) and become editable after the PIN step. Saving
 * needs a second PIN step and then finishes the screen. The test then reads ICE_DATA directly: the
 * spinner index is stored as a number, but no typed value or label text appears in plain text.
 */
package com.example.iceemergency

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamigliaActivityTest {

    private fun apri() = Robolectric.buildActivity(FamigliaActivity::class.java).setup().get()

    @Test
    fun sbloccaSalvaCifratoERiapre() {
        val famiglia = apri()
        val nome1 = famiglia.findViewById<EditText>(R.id.etFam1Nome)
        val email7 = famiglia.findViewById<EditText>(R.id.etFam7Email)
        val parentela7 = famiglia.findViewById<Spinner>(R.id.spParentela7)
        assertNull(email7.keyListener)
        assertFalse(parentela7.isEnabled)

        nome1.performClick()
        inserisciPin()
        assertNotNull(email7.keyListener)
        assertTrue(parentela7.isEnabled)

        nome1.setText("Anna Rossi")
        // The spaces around the email are deliberate; the reopened screen must show it trimmed.
        email7.setText(" luca@example.com ")
        parentela7.setSelection(1)
        famiglia.findViewById<Button>(R.id.btnSalvaFamiglia).performClick()
        inserisciPin()
        assertTrue(famiglia.isFinishing)

        val dati = famiglia.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE).all
        val etichetta = famiglia.resources.getStringArray(R.array.gradi_parentela_array)[1]
        assertEquals(1, dati["FAMIGLIA_7_PARENTELA_INDEX"])
        assertTrue((dati["FAMIGLIA_7_PARENTELA_TEXT"] as String).isNotEmpty())
        // Collects any stored value that contains the name, the email or the label as written. The
        // list must be empty, even though FAMIGLIA_7_PARENTELA_TEXT holds a non-empty value.
        val inChiaro = dati.values.filter { it.toString().contains("Anna") || it.toString().contains("luca@") || it == etichetta }
        assertEquals(emptyList<Any>(), inChiaro)

        val riaperta = apri()
        assertEquals("Anna Rossi", riaperta.findViewById<EditText>(R.id.etFam1Nome).text.toString())
        assertEquals("luca@example.com", riaperta.findViewById<EditText>(R.id.etFam7Email).text.toString())
        assertEquals(etichetta, riaperta.findViewById<Spinner>(R.id.spParentela7).selectedItem)
        // A reopened screen starts locked again, so the unlock does not carry over.
        assertNull(riaperta.findViewById<EditText>(R.id.etFam1Nome).keyListener)
    }
}
