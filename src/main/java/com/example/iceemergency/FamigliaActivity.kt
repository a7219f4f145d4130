/*
 * Shows, locks, unlocks and saves contact details for seven family members: for each, a name,
 * address, mobile, home phone, email and a relationship spinner. onCreate reads every value from
 * the ICE_DATA preferences and decrypts the strings through CryptoHelper. It starts with every
 * text field read-only and every spinner disabled. A tap on any field asks PinManager for a
 * protected action, and that callback unlocks all fields at once. Saving also goes through
 * PinManager: it encrypts each trimmed value and spinner label, writes them in one editor batch
 * and closes the activity.
 */
package com.example.iceemergency

import android.content.Context
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class FamigliaActivity : AppCompatActivity() {

    /**
     * AES-GCM string encryption with one fixed key; the stored format is a 12-byte IV followed by
     * ciphertext and tag, all Base64, so decrypt must read exactly what encrypt writes.
     */
    private object CryptoHelper {
        private const val ALGORITHM = "AES/GCM/NoPadding"
        /**
         * 128-bit tag, which doFinal appends to the ciphertext on encrypt and checks on decrypt;
         * any altered byte makes decrypt throw.
         */
        private const val TAG_LENGTH_BIT = 128
        private const val IV_LENGTH_BYTE = 12
        private val SECRET_KEY_BYTES = "SECRET_KEY_PLACEHOLDER".toByteArray().copyOf(32)

        private fun getSecretKey(): SecretKey = SecretKeySpec(SECRET_KEY_BYTES, "AES")

        /**
         * Empty text maps to empty storage, so blank fields stay blank. Example: "Mario" is 5
         * UTF-8 bytes; doFinal returns 5 + 16 tag bytes = 21; with the IV the buffer is 33 bytes,
         * and Base64 turns it into 44 characters.
         */
        fun encrypt(plainText: String): String {
            if (plainText.isEmpty()) return ""
            return try {
                val iv = ByteArray(IV_LENGTH_BYTE)
                // A fresh random IV on each call means saving the same text twice gives different
                // strings; GCM must not reuse an IV under one key.
                SecureRandom().nextBytes(iv)
                val cipher = Cipher.getInstance(ALGORITHM)
                val gcmParameterSpec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), gcmParameterSpec)
                val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                val encryptedData = ByteArray(iv.size + cipherText.size)
                System.arraycopy(iv, 0, encryptedData, 0, iv.size)
                System.arraycopy(cipherText, 0, encryptedData, iv.size, cipherText.size)
                Base64.encodeToString(encryptedData, Base64.NO_WRAP)
            } catch (e: Exception) { plainText }
        }

        /**
         * Reverses encrypt by taking the first 12 bytes as the IV and decrypting the rest against
         * its trailing tag. Input that is not valid Base64, is too short or fails the tag check
         * comes back unchanged, so the field shows the stored string as it is.
         */
        fun decrypt(encryptedBase64: String): String {
            if (encryptedBase64.isEmpty()) return ""
            return try {
                val encryptedData = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                // Twelve bytes or fewer leave nothing after the IV to decrypt.
                if (encryptedData.size <= IV_LENGTH_BYTE) return encryptedBase64
                val iv = ByteArray(IV_LENGTH_BYTE)
                System.arraycopy(encryptedData, 0, iv, 0, iv.size)
                val cipherText = ByteArray(encryptedData.size - iv.size)
                System.arraycopy(encryptedData, iv.size, cipherText, 0, cipherText.size)
                val cipher = Cipher.getInstance(ALGORITHM)
                val gcmParameterSpec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), gcmParameterSpec)
                String(cipher.doFinal(cipherText), Charsets.UTF_8)
            } catch (e: Exception) { encryptedBase64 }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_famiglia)

        // Each element may be null if the layout lacks that ID, hence the ?. calls later; list
        // index plus one is the family number in preference keys.
        val spinnerList = listOf(
            findViewById<Spinner>(R.id.spParentela1), findViewById(R.id.spParentela2),
            findViewById(R.id.spParentela3), findViewById(R.id.spParentela4),
            findViewById(R.id.spParentela5), findViewById(R.id.spParentela6),
            findViewById(R.id.spParentela7)
        )

        // All seven spinners share this one adapter; saved positions are indices into its string
        // array.
        val adapter = ArrayAdapter.createFromResource(this, R.array.gradi_parentela_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerList.forEach { 
            it?.adapter = adapter
            it?.isEnabled = false
        }

        // Pairs each field with its preference key; both loading and saving walk this map, which
        // keeps the two in step.
        val fieldMap = mapOf(
            findViewById<EditText>(R.id.etFam1Nome) to "FAMIGLIA_1_NOME",
            findViewById<EditText>(R.id.etFam1Indirizzo) to "FAMIGLIA_1_INDIRIZZO",
            findViewById<EditText>(R.id.etFam1Cell) to "FAMIGLIA_1_CELL",
            findViewById<EditText>(R.id.etFam1TelCasa) to "FAMIGLIA_1_TEL_CASA",
            findViewById<EditText>(R.id.etFam1Email) to "FAMIGLIA_1_EMAIL",
            findViewById<EditText>(R.id.etFam2Nome) to "FAMIGLIA_2_NOME",
            findViewById<EditText>(R.id.etFam2Indirizzo) to "FAMIGLIA_2_INDIRIZZO",
            findViewById<EditText>(R.id.etFam2Cell) to "FAMIGLIA_2_CELL",
            findViewById<EditText>(R.id.etFam2TelCasa) to "FAMIGLIA_2_TEL_CASA",
            findViewById<EditText>(R.id.etFam2Email) to "FAMIGLIA_2_EMAIL",
            findViewById<EditText>(R.id.etFam3Nome) to "FAMIGLIA_3_NOME",
            findViewById<EditText>(R.id.etFam3Indirizzo) to "FAMIGLIA_3_INDIRIZZO",
            findViewById<EditText>(R.id.etFam3Cell) to "FAMIGLIA_3_CELL",
            findViewById<EditText>(R.id.etFam3TelCasa) to "FAMIGLIA_3_TEL_CASA",
            findViewById<EditText>(R.id.etFam3Email) to "FAMIGLIA_3_EMAIL",
            findViewById<EditText>(R.id.etFam4Nome) to "FAMIGLIA_4_NOME",
            findViewById<EditText>(R.id.etFam4Indirizzo) to "FAMIGLIA_4_INDIRIZZO",
            findViewById<EditText>(R.id.etFam4Cell) to "FAMIGLIA_4_CELL",
            findViewById<EditText>(R.id.etFam4TelCasa) to "FAMIGLIA_4_TEL_CASA",
            findViewById<EditText>(R.id.etFam4Email) to "FAMIGLIA_4_EMAIL",
            findViewById<EditText>(R.id.etFam5Nome) to "FAMIGLIA_5_NOME",
            findViewById<EditText>(R.id.etFam5Indirizzo) to "FAMIGLIA_5_INDIRIZZO",
            findViewById<EditText>(R.id.etFam5Cell) to "FAMIGLIA_5_CELL",
            findViewById<EditText>(R.id.etFam5TelCasa) to "FAMIGLIA_5_TEL_CASA",
            findViewById<EditText>(R.id.etFam5Email) to "FAMIGLIA_5_EMAIL",
            findViewById<EditText>(R.id.etFam6Nome) to "FAMIGLIA_6_NOME",
            findViewById<EditText>(R.id.etFam6Indirizzo) to "FAMIGLIA_6_INDIRIZZO",
            findViewById<EditText>(R.id.etFam6Cell) to "FAMIGLIA_6_CELL",
            findViewById<EditText>(R.id.etFam6TelCasa) to "FAMIGLIA_6_TEL_CASA",
            findViewById<EditText>(R.id.etFam6Email) to "FAMIGLIA_6_EMAIL",
            findViewById<EditText>(R.id.etFam7Nome) to "FAMIGLIA_7_NOME",
            findViewById<EditText>(R.id.etFam7Indirizzo) to "FAMIGLIA_7_INDIRIZZO",
            findViewById<EditText>(R.id.etFam7Cell) to "FAMIGLIA_7_CELL",
            findViewById<EditText>(R.id.etFam7TelCasa) to "FAMIGLIA_7_TEL_CASA",
            findViewById<EditText>(R.id.etFam7Email) to "FAMIGLIA_7_EMAIL"
        )

        val tuttiICampiTesto = fieldMap.keys.filterNotNull()

        // Bloccaggio totale iniziale
        tuttiICampiTesto.forEach { campo ->
            campo.keyListener = null
            // With no key listener the field takes no typing; a tap starts the PIN request instead
            // and passes the tapped field so it gets focus after unlock.
            campo.setOnClickListener { richiediSbloccoConPin(tuttiICampiTesto, spinnerList, campo) }
        }

        val sharedPref = getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)

        // Caricamento dati
        for ((editText, key) in fieldMap) {
            // A missing key yields an empty string, which decrypt passes straight through.
            val encryptedVal = sharedPref.getString(key, "") ?: ""
            editText?.setText(CryptoHelper.decrypt(encryptedVal))
        }

        spinnerList.forEachIndexed { i, spinner ->
            val savedPos = sharedPref.getInt("FAMIGLIA_${i+1}_PARENTELA_INDEX", 0)
            // Default 0 selects the first item; a stored index at or past the adapter count is
            // skipped and the spinner keeps its default.
            if (savedPos < adapter.count) spinner?.setSelection(savedPos)
        }

        findViewById<Button>(R.id.btnSalvaFamiglia)?.setOnClickListener {
            // The save block is only a callback handed to PinManager; nothing is written unless
            // PinManager runs it.
            PinManager.richiediAzioneProtetta(this) {
                val editor = sharedPref.edit()
                for ((editText, key) in fieldMap) {
                    if (editText != null) {
                        // A blank field is stored as an empty string, which encrypt returns
                        // without encrypting.
                        val valore = editText.text.toString().trim()
                        editor.putString(key, CryptoHelper.encrypt(valore))
                    }
                }
                spinnerList.forEachIndexed { i, spinner ->
                    if (spinner != null) {
                        // onCreate restores only this index; the encrypted label is written
                        // alongside it under a _TEXT key.
                        editor.putInt("FAMIGLIA_${i+1}_PARENTELA_INDEX", spinner.selectedItemPosition)
                        editor.putString("FAMIGLIA_${i+1}_PARENTELA_TEXT", CryptoHelper.encrypt(spinner.selectedItem.toString()))
                    }
                }
                editor.apply()
                Toast.makeText(this, "Dati Famiglia salvati e cifrati!", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Runs the unlock only inside PinManager's callback, then moves focus to the field that was
     * tapped.
     */
    private fun richiediSbloccoConPin(campi: List<EditText>, spinnerList: List<Spinner?>, targetView: EditText) {
        PinManager.richiediAzioneProtetta(this) {
            sbloccaTuttiICampi(campi, spinnerList)
            targetView.requestFocus()
            Toast.makeText(this, "Modifica abilitata", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Enables every spinner and gives each field a key listener and input type chosen by the ID
     * set that contains it. Fields in none of the sets fall through to the name branch.
     */
    private fun sbloccaTuttiICampi(campi: List<EditText>, spinnerList: List<Spinner?>) {
        spinnerList.forEach { it?.isEnabled = true }
        
        // Definizione degli ID dei campi da trattare come indirizzi
        val indirizziIds = setOf(
            R.id.etFam1Indirizzo, R.id.etFam2Indirizzo, R.id.etFam3Indirizzo,
            R.id.etFam4Indirizzo, R.id.etFam5Indirizzo, R.id.etFam6Indirizzo,
            R.id.etFam7Indirizzo
        )

        // Definizione degli ID dei campi da trattare come numerici
        val telefoniIds = setOf(
            R.id.etFam1Cell, R.id.etFam1TelCasa,
            R.id.etFam2Cell, R.id.etFam2TelCasa,
            R.id.etFam3Cell, R.id.etFam3TelCasa,
            R.id.etFam4Cell, R.id.etFam4TelCasa,
            R.id.etFam5Cell, R.id.etFam5TelCasa,
            R.id.etFam6Cell, R.id.etFam6TelCasa,
            R.id.etFam7Cell, R.id.etFam7TelCasa
        )

        // Definizione degli ID dei campi EMAIL per il controllo corretto
        val emailIds = setOf(
            R.id.etFam1Email, R.id.etFam2Email, R.id.etFam3Email,
            R.id.etFam4Email, R.id.etFam5Email, R.id.etFam6Email,
            R.id.etFam7Email
        )

        campi.forEach { campo ->
            when {
                telefoniIds.contains(campo.id) -> {
                    // Solo Telefono/Cellulare
                    campo.keyListener = DigitsKeyListener.getInstance("0123456789+ -()")
                    // setRawInputType shows the phone keyboard but keeps the DigitsKeyListener,
                    // which setInputType would replace with its own listener.
                    campo.setRawInputType(android.text.InputType.TYPE_CLASS_PHONE)
                }
                
                indirizziIds.contains(campo.id) -> {
                    // Indirizzo: testo postale e FORZATURA 2 RIGHE
                    campo.keyListener = TextKeyListener.getInstance()
                    campo.inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                                    android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or 
                                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    
                    // setLines fixes the height at two lines; maxLines stops it from growing past
                    // that.
                    campo.setLines(2)
                    campo.maxLines = 2 
                }
                
                emailIds.contains(campo.id) -> {
                    // Email: Testo normale ma tastiera con @
                    campo.keyListener = TextKeyListener.getInstance()
                    campo.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                    android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                
                else -> {
                    // Tutti gli altri campi (solo nomi)
                    campo.keyListener = TextKeyListener.getInstance()
                    campo.inputType = android.text.InputType.TYPE_CLASS_TEXT or 
                                    android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                }
            }
            // Removing the click listener stops later taps from asking for the PIN again.
            campo.setOnClickListener(null)
        }
    }
}
