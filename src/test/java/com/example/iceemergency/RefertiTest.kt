/*
 * Follows MedicaActivity's report attachments from adding to deleting. Each button press passes
 * the PIN step and then opens a picker or the camera, which rispondiA answers. A picked PDF is
 * stored in the external files directory under a name starting with referto_. A photo is written
 * through the provider Uri the request carries in EXTRA_OUTPUT. The list dialog shows the PDF by
 * its original name, and deleting it removes the file, its stored name and its NOME_ORIGINALE_
 * key.
 */
package com.example.iceemergency

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefertiTest {
    private val medica = Robolectric.buildActivity(MedicaActivity::class.java).setup().get()
    private val cartella = medica.getExternalFilesDir(null)!!
    private val prefs = medica.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)

    /** Presses [pulsante], enters the PIN, and answers the picker or camera it opens. */
    private fun rispondiA(pulsante: Int, risultato: Int, dati: Intent? = null, primaDiRispondere: (Intent) -> Unit = {}) {
        medica.findViewById<Button>(pulsante).performClick()
        inserisciPin()
        val richiesta = shadowOf(medica).nextStartedActivityForResult.intent
        primaDiRispondere(richiesta)
        shadowOf(medica).receiveResult(richiesta, risultato, dati)
    }

    private fun elenco(): AlertDialog {
        medica.findViewById<Button>(R.id.btnVisualizzaFile).performClick()
        return ultimoDialog()
    }

    @Test
    fun aggiungiFotografaElencaApriEdElimina() {
        // A report registered earlier whose file is now empty is not listed.
        File(cartella, "referto_vuoto.pdf").createNewFile()
        // One registered name points to an empty file and the other to no file at all. The list
        // later has only two entries, so neither is shown.
        prefs.edit().putStringSet("MEDICA_ALLEGATI_NOMI", setOf("referto_vuoto.pdf", "referto_perso.pdf")).commit()

        val pdf = File(cartella, "Download/esame.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        val uriPdf = FileProvider.getUriForFile(medica, "com.example.iceemergency.provider", pdf)
        rispondiA(R.id.btnAggiungiFile, Activity.RESULT_OK, Intent().setData(uriPdf))
        assertEquals("Referto salvato con successo!", ultimoToast())

        var foto: Uri? = null
        rispondiA(R.id.btnFotoReferto, Activity.RESULT_CANCELED) { foto = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT) }
        assertEquals("com.example.iceemergency.provider", foto!!.authority)
        // A cancelled capture must leave no file under the Uri's last path segment.
        assertFalse(File(cartella, foto!!.lastPathSegment!!).exists())

        rispondiA(R.id.btnFotoReferto, Activity.RESULT_OK) { richiesta ->
            foto = richiesta.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
            // The test writes the bytes to the output Uri itself, as a camera would, before
            // reporting RESULT_OK.
            medica.contentResolver.openOutputStream(foto!!)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        val voci = elenco().voci()
        assertEquals(2, voci.size)
        assertTrue(voci.contains("esame.pdf"))
        // The photo is listed as Foto_Referto_ followed by eight digits, an underscore and six
        // digits.
        assertTrue(voci.single { it != "esame.pdf" }.matches(Regex("Foto_Referto_\\d{8}_\\d{6}\\.jpg")))

        elenco().scegli("esame.pdf")
        ultimoDialog().scegli("Apri File")
        val apri = shadowOf(medica).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apri.action)
        assertEquals("application/pdf", apri.type)
        assertEquals("com.example.iceemergency.provider", apri.data!!.authority)

        // The PDF's stored copy is the only registered name starting with referto_2; it is kept
        // here to check the cleanup.
        val copia = prefs.getStringSet("MEDICA_ALLEGATI_NOMI", null)!!.single { it.startsWith("referto_2") }
        elenco().scegli("esame.pdf")
        ultimoDialog().scegli("Elimina File")
        inserisciPin()
        ultimoDialog().premi(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(cartella, copia).exists())
        assertFalse(prefs.getStringSet("MEDICA_ALLEGATI_NOMI", null)!!.contains(copia))
        assertFalse(prefs.contains("NOME_ORIGINALE_$copia"))
        // Afterwards the list holds only the photo.
        assertEquals(listOf(voci.single { it != "esame.pdf" }), elenco().voci())
    }
}
