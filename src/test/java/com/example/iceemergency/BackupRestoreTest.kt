/*
 * Tests MainActivity's backup and restore buttons end to end. scegliFile presses a button and
 * answers the picker it opened with a file in the cache directory, so the launcher callbacks run
 * as they would on a device. One test saves family data, the disclaimer flag and a profile photo,
 * then exports them, wipes them and restores them. The other restores a plain text file and checks
 * that nothing changes.
 */
package com.example.iceemergency

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = main.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
    /**
     * The profile photo in the external files directory is part of the backup; the round trip
     * expects its exact bytes back after it is deleted.
     */
    private val foto = File(main.getExternalFilesDir(null), "foto_profilo.jpg")

    /** Presses [pulsante] and answers the document picker it opens with [file]. */
    private fun scegliFile(pulsante: Int, file: File) {
        main.findViewById<Button>(pulsante).performClick()
        // Takes the picker request the click recorded and answers it with RESULT_OK and a file
        // Uri, which reaches the launcher's callback.
        val richiesta = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun salvaFamiglia() {
        val famiglia = Robolectric.buildActivity(FamigliaActivity::class.java).setup().get()
        famiglia.findViewById<EditText>(R.id.etFam1Nome).setText("Anna Rossi")
        famiglia.findViewById<Spinner>(R.id.spParentela1).setSelection(3)
        famiglia.findViewById<Button>(R.id.btnSalvaFamiglia).performClick()
        // Saving family data passes through the PIN step, so inserisciPin must run before the
        // values reach ICE_DATA.
        inserisciPin()
    }

    @Test
    fun esportaEPoiRipristinaTuttiIDati() {
        salvaFamiglia()
        prefs.edit().putBoolean("DISCLAIMER_ACCEPTED", true).commit()
        foto.writeBytes(byteArrayOf(1, 2, 3))
        val backup = File(main.cacheDir, "ice_backup.json")

        scegliFile(R.id.btnBackup, backup)
        assertEquals(main.getString(R.string.backup_success), ultimoToast())

        // Once the preferences are cleared and the photo deleted, every value checked below can
        // only come from the backup file.
        prefs.edit().clear().commit()
        foto.delete()
        scegliFile(R.id.btnRestore, backup)
        assertEquals(main.getString(R.string.restore_success), ultimoToast())

        val famiglia = Robolectric.buildActivity(FamigliaActivity::class.java).setup().get()
        assertEquals("Anna Rossi", famiglia.findViewById<EditText>(R.id.etFam1Nome).text.toString())
        assertEquals(3, famiglia.findViewById<Spinner>(R.id.spParentela1).selectedItemPosition)
        assertTrue(prefs.getBoolean("DISCLAIMER_ACCEPTED", false))
        assertArrayEquals(byteArrayOf(1, 2, 3), foto.readBytes())
    }

    @Test
    fun unFileCheNonEUnBackupDaErroreENonToccaIDati() {
        salvaFamiglia()
        // A snapshot of every preference; comparing it afterwards shows the failed restore changed
        // nothing.
        val prima = prefs.all
        val file = File(main.cacheDir, "note.txt").apply { writeText("non sono un backup") }

        scegliFile(R.id.btnRestore, file)
        assertEquals(main.getString(R.string.restore_error), ultimoToast())
        assertEquals(prima, prefs.all)
        // The photo was never written in this test, and a failed restore must not create it.
        assertFalse(foto.exists())
    }
}
