/*
 * Shows a disclaimer while keeping the screen on. Accepting stores DISCLAIMER_ACCEPTED as true in
 * the "ICE_DATA" preferences, which BackupManager exports and clears on import, and then closes
 * the screen. The other button opens PaywallActivity and leaves this screen in place.
 */
package com.example.iceemergency

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class DisclaimerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)

        // Mantiene lo schermo acceso mentre il disclaimer è visibile
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // With the safe calls, a layout that lacks either button id leaves that action unwired
        // instead of crashing.
        val btnAccetta = findViewById<Button>(R.id.btnAccettaDisclaimer)
        btnAccetta?.setOnClickListener {
            // Salva la spunta in memoria
            val sharedPref = getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
            sharedPref.edit().putBoolean("DISCLAIMER_ACCEPTED", true).apply()

            // Chiude questa finestra
            finish()
        }

        val btnVerificaLicenza = findViewById<Button>(R.id.btnVerificaLicenza)
        btnVerificaLicenza?.setOnClickListener {
            val intent = Intent(this, PaywallActivity::class.java)
            startActivity(intent)
        }
    }
}
