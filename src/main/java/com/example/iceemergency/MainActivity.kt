/*
 * Runs the home screen. On creation it opens DisclaimerActivity unless DISCLAIMER_ACCEPTED is
 * stored, posts the lock-screen notification and wires each button to a screen, the PIN-change
 * dialog or a document picker. The two picker launchers are registered as fields, before the
 * activity starts, as the result API requires. Export writes the text from
 * BackupManager.esportaDati to the chosen file, restore passes the file's text to
 * BackupManager.importaDati, and each ends with one toast.
 */
package com.example.iceemergency

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    // Il file scelto dall'utente riceve il JSON di BackupManager.esportaDati
    private val esportaBackupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri: Uri? ->
        uri?.let {
            // Any exception while opening or writing ends in backup_error, including the one `!!`
            // throws when the resolver returns no stream. A cancelled picker gives a null uri and
            // shows no toast.
            val messaggio = try {
                contentResolver.openOutputStream(it)!!.use { out -> out.write(BackupManager.esportaDati(this).toByteArray()) }
                R.string.backup_success
            } catch (e: Exception) {
                R.string.backup_error
            }
            Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show()
        }
    }

    private val ripristinaBackupLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let {
            // The toast follows importaDati's Boolean, and a read failure also counts as false, so
            // an unreadable file and a rejected one both show restore_error.
            val ripristinato = try {
                val testo = contentResolver.openInputStream(it)!!.bufferedReader().use { reader -> reader.readText() }
                BackupManager.importaDati(this, testo)
            } catch (e: Exception) {
                false
            }
            Toast.makeText(this, if (ripristinato) R.string.restore_success else R.string.restore_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Il disclaimer si riapre finché DisclaimerActivity non salva l'accettazione
        val sharedPref = getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        // The flag defaults to false, so a fresh install always starts the disclaimer, while the
        // rest of onCreate still runs.
        if (!sharedPref.getBoolean("DISCLAIMER_ACCEPTED", false)) {
            startActivity(Intent(this, DisclaimerActivity::class.java))
        }

        NotificationHelper.mostraNotificaLockscreen(this)

        findViewById<Button>(R.id.btnNavFamiglia)?.setOnClickListener {
            startActivity(Intent(this, FamigliaActivity::class.java))
        }
        findViewById<Button>(R.id.btnNavMedica)?.setOnClickListener {
            startActivity(Intent(this, MedicaActivity::class.java))
        }
        findViewById<Button>(R.id.btnAllergie)?.setOnClickListener {
            // This extra makes MedicaActivity show only the allergy and intolerance cards; the
            // Medica button sends none and gets every card.
            startActivity(Intent(this, MedicaActivity::class.java).putExtra("SHOW_ONLY_MODE", "ALLERGIE_INTOLLERANZE"))
        }
        findViewById<Button>(R.id.btnDisclaimer)?.setOnClickListener {
            startActivity(Intent(this, DisclaimerActivity::class.java))
        }
        findViewById<Button>(R.id.btnCambiaPin)?.setOnClickListener { PinManager.mostraDialogCambiaPin(this) }
        findViewById<Button>(R.id.btnBackup)?.setOnClickListener { esportaBackupLauncher.launch("ice_backup.json") }
        // The picker accepts any MIME type, so only importaDati decides whether the content is a
        // backup.
        findViewById<Button>(R.id.btnRestore)?.setOnClickListener { ripristinaBackupLauncher.launch(arrayOf("*/*")) }
    }
}
