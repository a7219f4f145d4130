/*
 * Requires camera, phone-call and, on Android 13 and later, notification permissions before
 * handing off to MainActivity and finishing itself. onCreate checks them and requests any that are
 * missing. The result callback then either proceeds or shows a blocking dialog that opens the
 * app's system settings or closes the app. onResume checks again on every return, so granting the
 * permissions in settings lets the flow continue.
 */
package com.example.iceemergency

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class SplashActivity : AppCompatActivity() {

    // Launcher per richiedere tutti i permessi obbligatori
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        // The granted state is read back from the system, so an interrupted request (an empty
        // result) counts as a denial.
        if (tuttiIPermessiConcessi()) {
            avviaMainActivity()
        } else {
            mostraDialogoPermessiObbligatori()
        }
    }

    // Lista permessi obbligatori
    private fun getPermessiRichiesti(): Array<String> {
        val lista = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions the list
        // holds two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lista.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return lista.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        verificaEChiediPermessi()
    }

    override fun onResume() {
        super.onResume()
        // Quando l'utente torna dalle impostazioni, prosegue se i permessi sono concessi.
        // A splash already finished by the permission result has started MainActivity itself.
        if (!isFinishing && tuttiIPermessiConcessi()) {
            avviaMainActivity()
        }
    }

    private fun tuttiIPermessiConcessi(): Boolean {
        // A single denied permission makes the result false.
        return getPermessiRichiesti().all {
            ContextCompat.checkSelfPermission(this, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private fun verificaEChiediPermessi() {
        if (tuttiIPermessiConcessi()) avviaMainActivity()
        else requestPermissionsLauncher.launch(getPermessiRichiesti())
    }

    private fun mostraDialogoPermessiObbligatori() {
        AlertDialog.Builder(this)
            .setTitle("Permessi Obbligatori")
            .setMessage("L'app ICE necessita dei permessi per Fotocamera, Chiamate e Notifiche per funzionare correttamente in situazioni di emergenza.")
            .setCancelable(false)
            .setPositiveButton("Impostazioni") { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                })
            }
            .setNegativeButton("Esci") { _, _ -> finishAffinity() }
            .show()
    }

    private fun avviaMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
