package com.example.iceemergency

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Il disclaimer si riapre finché DisclaimerActivity non salva l'accettazione
        val sharedPref = getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        if (!sharedPref.getBoolean("DISCLAIMER_ACCEPTED", false)) {
            startActivity(Intent(this, DisclaimerActivity::class.java))
        }

        NotificationHelper.mostraNotificaLockscreen(this)

        findViewById<Button>(R.id.btnNavFamiglia).setOnClickListener {
            startActivity(Intent(this, FamigliaActivity::class.java))
        }
        findViewById<Button>(R.id.btnNavMedica).setOnClickListener {
            startActivity(Intent(this, MedicaActivity::class.java))
        }
        findViewById<Button>(R.id.btnAllergie).setOnClickListener {
            startActivity(Intent(this, MedicaActivity::class.java).putExtra("SHOW_ONLY_MODE", "ALLERGIE_INTOLLERANZE"))
        }
        findViewById<Button>(R.id.btnDisclaimer).setOnClickListener {
            startActivity(Intent(this, DisclaimerActivity::class.java))
        }
        findViewById<Button>(R.id.btnCambiaPin).setOnClickListener { PinManager.mostraDialogCambiaPin(this) }
    }
}
