package com.example.iceemergency

import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers that read and answer the app's AlertDialogs and toasts as a user would. */
fun ultimoDialog(): AlertDialog {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

fun AlertDialog.titolo(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

/** Types [testo] in the dialog's own EditText and presses its positive button. */
fun AlertDialog.rispondi(testo: String) {
    (findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(testo)
    premi(AlertDialog.BUTTON_POSITIVE)
}

fun AlertDialog.premi(quale: Int) {
    getButton(quale).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The PIN flow as the user sees it: creates [pin] the first time, then enters it. */
fun inserisciPin(pin: String = "1234") = ultimoDialog().rispondi(pin)

fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Runs the main looper until [condizione] holds, as Volley delivers its answers there. */
fun aspettaFinche(condizione: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condizione()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met within 5 s")
}

/** Gives Volley time to deliver an answer already sent. */
fun lasciaRispondere() = repeat(10) {
    Thread.sleep(30)
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.voci(): List<String> = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

/** Taps the list item that reads [voce]. */
fun AlertDialog.scegli(voce: String) {
    val pos = voci().indexOf(voce)
    listView.performItemClick(listView.adapter.getView(pos, null, listView), pos, pos.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}
