/*
 * Guards actions behind a numeric PIN stored as a string under one key in the private "ICE_DATA"
 * preferences, and shows the dialogs that create, check and change it. richiediAzioneProtetta
 * chooses between the create and enter dialogs by whether a non-empty PIN is stored. It runs the
 * caller's callback only after a save or a match. Changing the PIN chains three dialogs, each
 * opened from the previous one's positive button: current PIN, new PIN, then the repeat. salvaPin
 * is called only at the end of that chain. Each dialog trims its entry before checking it, and
 * cancelling or failing a step ends the chain.
 */
package com.example.iceemergency

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object PinManager {
    /**
     * All three storage methods use this key in the same "ICE_DATA" file, so the file name in each
     * method must stay identical.
     */
    private const val PREF_PIN = "APP_PIN"

    /**
     * A missing key and an empty stored value both count as no PIN, so the create dialog is shown
     * in either case.
     */
    fun isPinImpostato(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        val pinSalvato = sharedPref.getString(PREF_PIN, null)
        return !pinSalvato.isNullOrEmpty()
    }

    /**
     * Overwrites any earlier PIN without checking its length; the dialogs enforce the
     * four-character minimum. apply() writes to disk in the background, but later reads in this
     * process already see the new value.
     */
    fun salvaPin(context: Context, pin: String) {
        val sharedPref = context.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        sharedPref.edit().putString(PREF_PIN, pin).apply()
    }

    /**
     * Exact string equality, so "0123" and "123" do not match; callers pass the entry already
     * trimmed.
     */
    fun verificaPin(context: Context, pinInserito: String): Boolean {
        val sharedPref = context.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        val pinSalvato = sharedPref.getString(PREF_PIN, "")
        return pinSalvato == pinInserito
    }

    /**
     * Funzione wrapper: mostra una finestra di richiesta PIN.
     * Se il PIN è già stato impostato in precedenza, ne richiede l'inserimento.
     * Se non è mai stato impostato, richiede la creazione di un nuovo PIN.
     * Esegue la callback [onSuccess] in caso di inserimento o creazione corretta.
     */
    fun richiediAzioneProtetta(context: Context, onSuccess: () -> Unit) {
        if (!isPinImpostato(context)) {
            mostraDialogCreaPin(context, onSuccess)
        } else {
            mostraDialogInserisciPin(context, onSuccess)
        }
    }

    /**
     * Back press and outside taps cannot close this dialog, so only its two buttons do; Cancel
     * closes it without saving and without calling onSuccess.
     */
    private fun mostraDialogCreaPin(context: Context, onSuccess: () -> Unit) {
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = context.getString(R.string.pin_hint_inserisci_min)
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.pin_title_imposta))
            .setMessage(context.getString(R.string.pin_msg_imposta))
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.pin_btn_salva)) { _, _ ->
                val pin = input.text.toString().trim()
                // Length is measured after trimming: "  12  " becomes "12" and is rejected, while
                // "1234" is saved. A rejected entry still closes the dialog, so the caller has to
                // start the action again.
                if (pin.length >= 4) {
                    salvaPin(context, pin)
                    Toast.makeText(context, context.getString(R.string.pin_toast_salvato), Toast.LENGTH_SHORT).show()
                    // Runs after the save, so the protected action finds the PIN already stored.
                    onSuccess()
                } else {
                    Toast.makeText(context, context.getString(R.string.pin_toast_lunghezza), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(context.getString(R.string.pin_btn_annulla), null)
            .show()
    }

    /**
     * Unlike the create dialog, this one can be dismissed with back or an outside tap, which also
     * skips onSuccess.
     */
    private fun mostraDialogInserisciPin(context: Context, onSuccess: () -> Unit) {
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = context.getString(R.string.pin_hint_attuale)
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.pin_title_sblocco))
            .setMessage(context.getString(R.string.pin_msg_sblocco))
            .setView(input)
            .setPositiveButton(context.getString(R.string.pin_btn_conferma)) { _, _ ->
                val pinInserito = input.text.toString().trim()
                // A wrong PIN only shows a toast; the dialog closes and the user must trigger the
                // action again.
                if (verificaPin(context, pinInserito)) {
                    onSuccess()
                } else {
                    Toast.makeText(context, context.getString(R.string.pin_toast_errato), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(context.getString(R.string.pin_btn_annulla), null)
            .show()
    }

    /**
     * Gestisce il cambio sequenziale del PIN:
     * 1. Richiede il PIN attuale
     * 2. Se corretto, richiede il nuovo PIN
     * 3. Richiede la conferma del nuovo PIN
     * 4. Se la conferma coincide, salva il nuovo PIN
     */
    fun mostraDialogCambiaPin(context: Context) {
        // With no stored PIN there is nothing to verify, so the flow falls back to creation with
        // an empty callback.
        if (!isPinImpostato(context)) {
            // Se non c'è un PIN precedente, lo imposta direttamente
            mostraDialogCreaPin(context) {}
            return
        }

        // Step 1: Inserisci PIN attuale
        val inputVecchiPin = EditText(context)
        inputVecchiPin.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        inputVecchiPin.hint = context.getString(R.string.pin_hint_attuale)

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.pin_change_title_1))
            .setMessage(context.getString(R.string.pin_change_msg_1))
            .setView(inputVecchiPin)
            .setPositiveButton(context.getString(R.string.pin_btn_avanti)) { _, _ ->
                val vecchioPin = inputVecchiPin.text.toString().trim()
                // The old PIN is not passed on, because the later steps never use it.
                if (verificaPin(context, vecchioPin)) {
                    // Step 2: Inserisci Nuovo PIN
                    mostraDialogNuovoPin(context)
                } else {
                    Toast.makeText(context, context.getString(R.string.pin_toast_attuale_errato), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(context.getString(R.string.pin_btn_annulla), null)
            .show()
    }

    /**
     * Applies the same four-character minimum as creation but does not save; the candidate is
     * handed to the confirmation step.
     */
    private fun mostraDialogNuovoPin(context: Context) {
        val inputNuovoPin = EditText(context)
        inputNuovoPin.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        inputNuovoPin.hint = context.getString(R.string.pin_hint_nuovo)

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.pin_change_title_2))
            .setMessage(context.getString(R.string.pin_change_msg_2))
            .setView(inputNuovoPin)
            .setPositiveButton(context.getString(R.string.pin_btn_avanti)) { _, _ ->
                val nuovoPin = inputNuovoPin.text.toString().trim()
                if (nuovoPin.length >= 4) {
                    // Step 3: Conferma Nuovo PIN
                    mostraDialogConfermaNuovoPin(context, nuovoPin)
                } else {
                    Toast.makeText(context, context.getString(R.string.pin_toast_lunghezza), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(context.getString(R.string.pin_btn_annulla), null)
            .show()
    }

    /**
     * nuovoPin arrives already length-checked, so only equality with the repeat is tested: "1234"
     * then "1243" shows the mismatch toast and keeps the old PIN.
     */
    private fun mostraDialogConfermaNuovoPin(context: Context, nuovoPin: String) {
        val inputConferma = EditText(context)
        inputConferma.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        inputConferma.hint = context.getString(R.string.pin_hint_ripeti)

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.pin_change_title_3))
            .setMessage(context.getString(R.string.pin_change_msg_3))
            .setView(inputConferma)
            .setPositiveButton(context.getString(R.string.pin_btn_salva_modifica)) { _, _ ->
                val confermaPin = inputConferma.text.toString().trim()
                if (nuovoPin == confermaPin) {
                    // Salvataggio finale!
                    salvaPin(context, nuovoPin)
                    Toast.makeText(context, context.getString(R.string.pin_toast_modificato), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, context.getString(R.string.pin_toast_non_coincidono), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(context.getString(R.string.pin_btn_annulla), null)
            .show()
    }
}
