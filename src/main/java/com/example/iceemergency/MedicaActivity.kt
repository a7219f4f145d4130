/*
 * Shows and edits an emergency medical record of eleven text fields, kept encrypted in the
 * "ICE_DATA" preferences and decrypted on open by the nested AES-GCM helper. The fields start
 * read-only; a PinManager check makes them all editable, and saving validates the doctor's phone
 * and email, encrypts every field and closes the activity. The activity also keeps attachments,
 * either picked documents or camera photos, copied into the app's external files directory. A
 * string set in the same preferences lists their technical file names, and a separate
 * "NOME_ORIGINALE_" key holds each file's readable label. An optional SHOW_ONLY_MODE extra hides
 * every card except the requested section.
 */
package com.example.iceemergency

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom
import kotlin.text.Charsets

class MedicaActivity : AppCompatActivity() {

    /**
     * Content URI handed to the camera as EXTRA_OUTPUT; it is set only in
     * avviaCatturaFotoAltaRisoluzione.
     */
    private var tempFotoUri: Uri? = null
    /**
     * Technical name of the photo file the camera is writing. It is set before launch and read
     * back in the camera result callback to find the file.
     */
    private var tempFotoNomeFile: String? = null

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the result API requires. A null URI (picker cancelled) does nothing.
     */
    private val selezionaRefertoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { salvaUriInMemoriaLocale(it) }
    }

    /**
     * Handles the camera result. On RESULT_OK a non-empty photo is registered with a readable
     * label; on any other result the empty placeholder file is removed.
     */
    private val fotoRefertoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            tempFotoNomeFile?.let { nomeFileTecnico ->
                val fileFoto = File(getExternalFilesDir(null), nomeFileTecnico)
                // The file was created empty before launch, so exists() alone does not show the
                // camera wrote to it; the length check does.
                if (fileFoto.exists() && fileFoto.length() > 0) {

                    // Creiamo un nome leggibile per la foto scattata (es. Foto_Referto_20260509_123000.jpg)
                    val timeStampLeggibile = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                    val nomeOriginaleFoto = "Foto_Referto_$timeStampLeggibile.jpg"

                    // Links the technical name, e.g. FOTO_20260509_123000.jpg, to the readable
                    // label shown in the attachment list.
                    registraNomeFileInPrefs(nomeFileTecnico, nomeOriginaleFoto)
                    Toast.makeText(this, "Foto referto salvata con successo!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Errore nella creazione dell'immagine.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Only an empty leftover is deleted; a non-empty file stays on disk but is never added
            // to the attachment set.
            tempFotoNomeFile?.let { nomeFileTecnico ->
                val file = File(getExternalFilesDir(null), nomeFileTecnico)
                if (file.exists() && file.length() == 0L) file.delete()
            }
        }
    }

    /**
     * Encrypts and decrypts the stored field values. The output is Base64 of a 12-byte IV followed
     * by the GCM ciphertext and tag. Both methods map "" to "" and return their input unchanged
     * when anything throws.
     */
    private object CryptoHelper {
        private const val ALGORITHM = "AES/GCM/NoPadding"
        /**
         * GCM uses a 12-byte IV; the 128-bit tag is 16 bytes that doFinal appends to the
         * ciphertext.
         */
        private const val IV_LENGTH_BYTE = 12
        private const val TAG_LENGTH_BIT = 128
        /**
         * copyOf(32) truncates the string's bytes, or pads them with zero bytes, to exactly 32,
         * giving a 256-bit AES key.
         */
        private val SECRET_KEY_BYTES = "PLACEHOLDER_SECRET_KEY".toByteArray().copyOf(32)

        private fun getSecretKey(): SecretKey = SecretKeySpec(SECRET_KEY_BYTES, "AES")

        fun encrypt(plainText: String): String {
            // Blank fields store "" rather than ciphertext, which matches the empty check in
            // decrypt.
            if (plainText.isEmpty()) return ""
            return try {
                val iv = ByteArray(IV_LENGTH_BYTE)
                // A fresh random IV on every call means the same text encrypts differently on each
                // save; GCM must never reuse an IV with the same key.
                SecureRandom().nextBytes(iv)
                val cipher = Cipher.getInstance(ALGORITHM)
                val spec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec)
                val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                // Example: 5 UTF-8 bytes give 5 + 16 tag = 21 ciphertext bytes, 12 + 21 = 33
                // combined bytes and a 44-character Base64 string.
                val combined = ByteArray(iv.size + cipherText.size)
                System.arraycopy(iv, 0, combined, 0, iv.size)
                System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)
                Base64.encodeToString(combined, Base64.NO_WRAP)
            } catch (e: Exception) {
                // If encryption fails, the plain text itself is returned and ends up stored as it
                // is.
                plainText
            }
        }

        fun decrypt(encryptedBase64: String): String {
            if (encryptedBase64.isEmpty()) return ""
            return try {
                val combined = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                // Twelve or fewer bytes cannot hold an IV plus any data, so the value is returned
                // as stored. Lengths shorter than the tag fail later in doFinal.
                if (combined.size <= IV_LENGTH_BYTE) return encryptedBase64
                val iv = ByteArray(IV_LENGTH_BYTE)
                System.arraycopy(combined, 0, iv, 0, iv.size)
                val cipherText = ByteArray(combined.size - iv.size)
                System.arraycopy(combined, iv.size, cipherText, 0, cipherText.size)
                val cipher = Cipher.getInstance(ALGORITHM)
                val spec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
                // doFinal checks the tag, so a different key or altered bytes throw here and reach
                // the catch below.
                val plainText = cipher.doFinal(cipherText)
                String(plainText, Charsets.UTF_8)
            } catch (e: Exception) {
                // Input that is not Base64 or fails authentication comes back unchanged, so text
                // stored without encryption is shown as written.
                encryptedBase64
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medica)

        val etGruppoSanguigno = findViewById<EditText>(R.id.etGruppoSanguigno)
        val etAllergie = findViewById<EditText>(R.id.etAllergie)
        val etIntolleranze = findViewById<EditText>(R.id.etIntolleranze)
        val etPatologie = findViewById<EditText>(R.id.etPatologie)
        val etMalattiePregresse = findViewById<EditText>(R.id.etMalattiePregresse)
        val etTraumiFratture = findViewById<EditText>(R.id.etTraumiFratture)
        val etInterventiChirurgici = findViewById<EditText>(R.id.etInterventiChirurgici)
        val etPianoTerapeutico = findViewById<EditText>(R.id.etPianoTerapeutico)
        val etMedicoCurante = findViewById<EditText>(R.id.etMedicoCurante)
        val etTelMedico = findViewById<EditText>(R.id.etTelMedico)
        val etEmailMedico = findViewById<EditText>(R.id.etEmailMedico)

        // Blocco modifiche per TUTTI i campi di testo
        val tuttiICampiTesto = listOf(
            etGruppoSanguigno, etAllergie, etIntolleranze, etPatologie,
            etMalattiePregresse, etTraumiFratture, etInterventiChirurgici,
            etPianoTerapeutico, etMedicoCurante, etTelMedico, etEmailMedico
        )

        // Setting the key listener to null blocks typing but keeps the field clickable, so a tap
        // can request the PIN.
        for (campo in tuttiICampiTesto) {
            campo?.keyListener = null
            campo?.setOnClickListener {
                // A successful PIN unlocks every field at once, not only the tapped one.
                // sbloccaTuttiICampi also clears the click listeners, so later taps do not ask
                // again.
                PinManager.richiediAzioneProtetta(this) {
                    sbloccaTuttiICampi(
                        etGruppoSanguigno, etAllergie, etIntolleranze, etPatologie,
                        etMalattiePregresse, etTraumiFratture, etInterventiChirurgici,
                        etPianoTerapeutico, etMedicoCurante, etTelMedico, etEmailMedico
                    )
                    // Focus and the soft keyboard go to the field the user tapped.
                    campo.requestFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(campo, InputMethodManager.SHOW_IMPLICIT)
                    Toast.makeText(this, "Modifica abilitata", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The attachment helpers below read and write this same preferences file.
        val sharedPref = getSharedPreferences("ICE_DATA", MODE_PRIVATE)

        // A missing key reads as "", which decrypt returns unchanged, so a first launch shows
        // empty fields.
        etGruppoSanguigno?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_GRUPPO", "") ?: "").trim())
        etAllergie?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_ALLERGIE", "") ?: "").trim())
        etIntolleranze?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_INTOLLERANZE", "") ?: "").trim())
        etPatologie?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_PATOLOGIE", "") ?: "").trim())
        etMalattiePregresse?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_MALATTIE_PREGRESSE", "") ?: "").trim())
        etTraumiFratture?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_TRAUMI_FRATTURE", "") ?: "").trim())
        etInterventiChirurgici?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_INTERVENTI_CHIRURGICI", "") ?: "").trim())
        etPianoTerapeutico?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_PIANO_TERAPEUTICO", "") ?: "").trim())
        etMedicoCurante?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_NOME_MEDICO", "") ?: "").trim())
        etTelMedico?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_TEL_MEDICO", "") ?: "").trim())
        etEmailMedico?.setText(CryptoHelper.decrypt(sharedPref.getString("MEDICA_EMAIL_MEDICO", "") ?: "").trim())

        // Without the extra, every card keeps the visibility set in the layout.
        intent.getStringExtra("SHOW_ONLY_MODE")?.let { gestisciVisibilitaSezioni(it) }

        // The picker accepts PDFs and any image type; the PIN is asked before it opens.
        findViewById<Button>(R.id.btnAggiungiFile)?.setOnClickListener {
            PinManager.richiediAzioneProtetta(this) {
                selezionaRefertoLauncher.launch(arrayOf("application/pdf", "image/*"))
            }
        }

        findViewById<Button>(R.id.btnFotoReferto)?.setOnClickListener {
            PinManager.richiediAzioneProtetta(this) { avviaCatturaFotoAltaRisoluzione() }
        }

        // Listing and opening attachments need no PIN; deleting asks for it in mostraOpzioniFile.
        findViewById<Button>(R.id.btnVisualizzaFile)?.setOnClickListener { mostraElencoFileAllegati() }

        findViewById<Button>(R.id.btnSalvaMedica)?.setOnClickListener {
            PinManager.richiediAzioneProtetta(this) {
                val telMed = etTelMedico?.text?.toString()?.trim() ?: ""
                val emailMed = etEmailMedico?.text?.toString()?.trim() ?: ""

                // Controllo numero di telefono del medico (supporta + e 8-15 cifre totali)
                val phoneRegex = Regex("^\\+?[0-9]{8,15}$")
                // An empty number is allowed. Otherwise an optional "+" and 8 to 15 digits are
                // required: "+391234567890" (12 digits) passes, while "06 1234" fails on the
                // space.
                if (telMed.isNotEmpty() && !telMed.matches(phoneRegex)) {
                    Toast.makeText(this, "Numero telefono medico non valido!", Toast.LENGTH_SHORT).show()
                    // Leaves only the lambda, so nothing is written and the activity stays open
                    // for correction.
                    return@richiediAzioneProtetta
                }

                // Controllo Email del medico
                if (emailMed.isNotEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(emailMed).matches()) {
                    Toast.makeText(this, "Indirizzo Email del medico non valido!", Toast.LENGTH_SHORT).show()
                    return@richiediAzioneProtetta
                }

                // All eleven keys go into one editor; apply() writes them asynchronously after the
                // toast and finish().
                sharedPref.edit().apply {
                    putString("MEDICA_GRUPPO", CryptoHelper.encrypt(etGruppoSanguigno?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_ALLERGIE", CryptoHelper.encrypt(etAllergie?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_INTOLLERANZE", CryptoHelper.encrypt(etIntolleranze?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_PATOLOGIE", CryptoHelper.encrypt(etPatologie?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_MALATTIE_PREGRESSE", CryptoHelper.encrypt(etMalattiePregresse?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_TRAUMI_FRATTURE", CryptoHelper.encrypt(etTraumiFratture?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_INTERVENTI_CHIRURGICI", CryptoHelper.encrypt(etInterventiChirurgici?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_PIANO_TERAPEUTICO", CryptoHelper.encrypt(etPianoTerapeutico?.text?.toString()?.trim() ?: ""))
                    putString("MEDICA_NOME_MEDICO", CryptoHelper.encrypt(etMedicoCurante?.text?.toString()?.trim() ?: ""))
                    // Phone and email reuse the trimmed values that were just validated.
                    putString("MEDICA_TEL_MEDICO", CryptoHelper.encrypt(telMed))
                    putString("MEDICA_EMAIL_MEDICO", CryptoHelper.encrypt(emailMed))
                    apply()
                }
                Toast.makeText(this, "Dati medici salvati con successo!", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Hides all ten cards, then shows those that belong to the mode. An unknown mode leaves every
     * card hidden. Some modes use names that differ from the map keys, such as GRUPPO_SANGUIGNO
     * for GRUPPO, and PATOLOGIE also shows the therapy plan.
     */
    private fun gestisciVisibilitaSezioni(mode: String) {
        val cards = mapOf(
            "GRUPPO" to findViewById<View>(R.id.cardGruppoSanguigno),
            "ALLERGIE" to findViewById<View>(R.id.cardAllergie),
            "INTOLLERANZE" to findViewById<View>(R.id.cardIntolleranze),
            "PATOLOGIE" to findViewById<View>(R.id.cardPatologie),
            "MALATTIE_PREGRESSE" to findViewById<View>(R.id.cardMalattiePregresse),
            "TRAUMI_FRATTURE" to findViewById<View>(R.id.cardTraumiFratture),
            "INTERVENTI_CHIRURGICI" to findViewById<View>(R.id.cardInterventiChirurgici),
            "PIANO" to findViewById<View>(R.id.cardPianoTerapeutico),
            "MEDICO" to findViewById<View>(R.id.cardMedicoCurante),
            "REFERTI" to findViewById<View>(R.id.cardReferti)
        )
        cards.values.forEach { it?.visibility = View.GONE }
        when (mode) {
            "MEDICO" -> cards["MEDICO"]?.visibility = View.VISIBLE
            "ALLERGIE" -> cards["ALLERGIE"]?.visibility = View.VISIBLE
            "PATOLOGIE" -> { cards["PATOLOGIE"]?.visibility = View.VISIBLE; cards["PIANO"]?.visibility = View.VISIBLE }
            "INTERVENTI_CHIRURGICI" -> cards["INTERVENTI_CHIRURGICI"]?.visibility = View.VISIBLE
            "ALLERGIE_INTOLLERANZE" -> { cards["ALLERGIE"]?.visibility = View.VISIBLE; cards["INTOLLERANZE"]?.visibility = View.VISIBLE }
            "GRUPPO_SANGUIGNO" -> cards["GRUPPO"]?.visibility = View.VISIBLE
            "MALATTIE_PREGRESSE" -> cards["MALATTIE_PREGRESSE"]?.visibility = View.VISIBLE
            "PIANO_TERAPEUTICO" -> cards["PIANO"]?.visibility = View.VISIBLE
            "TRAUMI_FRATTURE" -> cards["TRAUMI_FRATTURE"]?.visibility = View.VISIBLE
            "REFERTI" -> cards["REFERTI"]?.visibility = View.VISIBLE
            "INTOLLERANZE" -> cards["INTOLLERANZE"]?.visibility = View.VISIBLE
        }
    }

    /**
     * Prepares an empty target file and starts the camera so it writes a full-size image there,
     * not a thumbnail. Any exception, including a FileProvider misconfiguration, ends in a toast.
     */
    private fun avviaCatturaFotoAltaRisoluzione() {
        try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val nomeFileInterno = "FOTO_$timeStamp.jpg"
            // Stored before launch so the result callback can find the file.
            tempFotoNomeFile = nomeFileInterno

            val fileDestinazione = File(getExternalFilesDir(null), nomeFileInterno)
            // The file must exist before getUriForFile, which maps a File to a content URI.
            if (!fileDestinazione.exists()) fileDestinazione.createNewFile()

            // The authority must match a FileProvider declared for packageName + ".provider", or
            // getUriForFile throws into the catch below.
            tempFotoUri = FileProvider.getUriForFile(this, "${packageName}.provider", fileDestinazione)

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFotoUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Permission flags cover the data and clipData URIs, not extras, so the output URI is
            // put into clipData too.
            intent.clipData = ClipData.newRawUri("", tempFotoUri)

            fotoRefertoLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Impossibile aprire la fotocamera: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs. Otherwise it takes the last path
     * segment, e.g. "/docs/esame.pdf" gives "esame.pdf"; a path with no "/" is returned whole. A
     * null path gives null.
     */
    private fun queryFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) result = cursor.getString(index)
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/')
            if (cut != -1) {
                // The safe call skips substring, including cut!!, when result is null, so no
                // exception is thrown here.
                result = result?.substring(cut!! + 1)
            }
        }
        return result
    }

    /**
     * Copies the chosen document into the external files directory under a timestamped technical
     * name and records its readable name. An empty copy is deleted; errors are reported in a
     * toast.
     */
    private fun salvaUriInMemoriaLocale(uri: Uri) {
        try {
            val contentResolver: ContentResolver = applicationContext.contentResolver
            val tipoFile = contentResolver.getType(uri) ?: ""
            // Any type without "pdf" in its MIME string, or an unknown type, is saved with a .jpg
            // name.
            val estensione = if (tipoFile.contains("pdf", ignoreCase = true)) ".pdf" else ".jpg"

            // Recuperiamo il vero nome originale del file dal sistema operativo
            val nomeOriginaleUser = queryFileName(uri) ?: "Documento$estensione"

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // Example: a PDF picked at 12:30:00 on 9 May 2026 is saved as
            // referto_20260509_123000.pdf.
            val nomeFileTecnico = "referto_$timeStamp$estensione"
            val fileDestinazione = File(getExternalFilesDir(null), nomeFileTecnico)

            val inputStream = contentResolver.openInputStream(uri)
            val outputStream = FileOutputStream(fileDestinazione)
            if (inputStream == null) {
                Toast.makeText(this, "Impossibile accedere al file selezionato.", Toast.LENGTH_SHORT).show()
                return
            }

            // use closes both streams even if the copy throws; copyTo returns the byte count as a
            // Long.
            val bytesCopiati = inputStream.use { input ->
                outputStream.use { output -> input.copyTo(output) }
            }
            // An empty source yields 0 bytes, so the destination is deleted instead of registered.
            if (bytesCopiati > 0 && fileDestinazione.exists()) {
                // Passiamo sia il nome tecnico sia il nome leggibile
                registraNomeFileInPrefs(fileDestinazione.name, nomeOriginaleUser)
                Toast.makeText(this, "Referto salvato con successo!", Toast.LENGTH_SHORT).show()
            } else {
                fileDestinazione.delete()
                Toast.makeText(this, "Errore: Il file copiato risulta vuoto.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Errore durante il salvataggio: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the stored technical names, or an empty set when the key is missing.
     */
    private fun recuperaSetNomiFileSalvati(): Set<String> {
        val sharedPref = getSharedPreferences("ICE_DATA", MODE_PRIVATE)
        return try {
            sharedPref.getStringSet("MEDICA_ALLEGATI_NOMI", emptySet()) ?: emptySet()
        } catch (e: ClassCastException) {
            // Pulizia di emergenza
            sharedPref.edit().remove("MEDICA_ALLEGATI_NOMI").apply()
            emptySet()
        }
    }

    /**
     * Adds the technical name to the set and stores its readable label in one edit. Adding a name
     * already present leaves the set unchanged and overwrites its label.
     */
    private fun registraNomeFileInPrefs(nomeFileTecnico: String, nomeFileVisibile: String) {
        val sharedPref = getSharedPreferences("ICE_DATA", MODE_PRIVATE)

        // Recupera la lista dei nomi tecnici
        val nomiSalvati = recuperaSetNomiFileSalvati().toMutableSet()
        nomiSalvati.add(nomeFileTecnico)

        // Salva l'associazione tra il nome tecnico e il nome leggibile
        sharedPref.edit().apply {
            remove("MEDICA_ALLEGATI_NOMI")
            putStringSet("MEDICA_ALLEGATI_NOMI", nomiSalvati)
            putString("NOME_ORIGINALE_$nomeFileTecnico", nomeFileVisibile)
            apply()
        }
    }

    /**
     * Without a stored label, the technical name itself is shown.
     */
    private fun getNomeOriginaleFile(nomeFileTecnico: String): String {
        val sharedPref = getSharedPreferences("ICE_DATA", MODE_PRIVATE)
        return sharedPref.getString("NOME_ORIGINALE_$nomeFileTecnico", nomeFileTecnico) ?: nomeFileTecnico
    }

    private fun mostraElencoFileAllegati() {
        val nomiFileTecnici = recuperaSetNomiFileSalvati()
        val cartella = getExternalFilesDir(null)
        // Names whose file is missing or empty stay in preferences but are left out of the list.
        val fileStampabili = nomiFileTecnici.filter { File(cartella, it).exists() && File(cartella, it).length() > 0 }

        if (fileStampabili.isEmpty()) {
            Toast.makeText(this, "Nessun file o referto trovato.", Toast.LENGTH_SHORT).show()
            return
        }

        // Crea la lista dei nomi leggibili per mostrarli all'utente
        val nomiVisibiliScelti = fileStampabili.map { getNomeOriginaleFile(it) }.toTypedArray()

        // The tapped position indexes fileStampabili, which has the same order as
        // nomiVisibiliScelti.
        AlertDialog.Builder(this)
            .setTitle("Referti Salvati")
            .setItems(nomiVisibiliScelti) { _, posizione ->
                mostraOpzioniFile(fileStampabili[posizione])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Position 0 opens the file directly; position 1 asks for the PIN and then shows a
     * confirmation dialog.
     */
    private fun mostraOpzioniFile(nomeFileTecnico: String) {
        val nomeVisibile = getNomeOriginaleFile(nomeFileTecnico)
        val opzioni = arrayOf("Apri File", "Elimina File")

        AlertDialog.Builder(this)
            .setTitle(nomeVisibile)
            .setItems(opzioni) { _, posizione ->
                when (posizione) {
                    0 -> visualizzaDocumentoLocale(nomeFileTecnico)
                    1 -> PinManager.richiediAzioneProtetta(this) { confermaEliminazioneFile(nomeFileTecnico, nomeVisibile) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun visualizzaDocumentoLocale(nomeFile: String) {
        val fileLocale = File(getExternalFilesDir(null), nomeFile)
        if (!fileLocale.exists()) {
            Toast.makeText(this, "File non trovato sul dispositivo.", Toast.LENGTH_SHORT).show()
            return
        }

        val uriPubblico = FileProvider.getUriForFile(this, "${packageName}.provider", fileLocale)
        // The MIME type comes only from the extension: .pdf is a PDF, anything else a generic
        // image.
        val mimeType = if (nomeFile.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "image/*"

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriPubblico, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // startActivity throws when no installed app handles the type, which shows the toast.
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Nessuna applicazione trovata per aprire questo file.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletion runs only after OK; cancel closes the dialog and changes nothing.
     */
    private fun confermaEliminazioneFile(nomeFileTecnico: String, nomeVisibile: String) {
        AlertDialog.Builder(this)
            .setTitle("Conferma eliminazione")
            .setMessage("Sei sicuro di voler eliminare permanentemente '$nomeVisibile'?")
            .setPositiveButton(android.R.string.ok) { _, _ -> eliminaFileLocale(nomeFileTecnico) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Deletes the file if present, then removes its name from the set and its label key. The
     * preferences entries are cleared even when the file was already gone.
     */
    private fun eliminaFileLocale(nomeFile: String) {
        val fileDaEliminare = File(getExternalFilesDir(null), nomeFile)
        if (fileDaEliminare.exists()) fileDaEliminare.delete()

        val nomiAttuali = recuperaSetNomiFileSalvati().toMutableSet()
        nomiAttuali.remove(nomeFile)

        val sharedPref = getSharedPreferences("ICE_DATA", MODE_PRIVATE)
        sharedPref.edit().apply {
            remove("MEDICA_ALLEGATI_NOMI")
            remove("NOME_ORIGINALE_$nomeFile") // Pulizia ordinata dell'etichetta
            putStringSet("MEDICA_ALLEGATI_NOMI", nomiAttuali)
            apply()
        }

        Toast.makeText(this, "File eliminato con successo!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Makes the fields editable after the PIN check and removes their click listeners so the PIN
     * is not asked again. The nine standard fields accept free text.
     */
    private fun sbloccaTuttiICampi(
        etGruppo: EditText?,
        etAllergie: EditText?,
        etIntolleranze: EditText?,
        etPatologie: EditText?,
        etMalattiePregresse: EditText?,
        etTraumiFratture: EditText?,
        etInterventiChirurgici: EditText?,
        etPiano: EditText?,
        etMedico: EditText?,
        etTelMedico: EditText?,
        etEmailMedico: EditText?
    ) {
        val campiStandard = listOf(
            etGruppo, etAllergie, etIntolleranze, etPatologie,
            etMalattiePregresse, etTraumiFratture, etInterventiChirurgici,
            etPiano, etMedico
        )

        for (campo in campiStandard) {
            if (campo != null) {
                campo.keyListener = TextKeyListener.getInstance()
                campo.setOnClickListener(null)
            }
        }

        etTelMedico?.apply {
            // Allows only digits and "+". setRawInputType then picks the phone keyboard without
            // replacing this key listener.
            keyListener = DigitsKeyListener.getInstance("0123456789+")
            setRawInputType(InputType.TYPE_CLASS_PHONE)
            setOnClickListener(null)
        }

        etEmailMedico?.apply {
            keyListener = TextKeyListener.getInstance()
            // Selects an email keyboard for the doctor's address field.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setOnClickListener(null)
        }
    }
}
