/*
 * Turns the app's "ICE_DATA" preferences and the profile photo into one JSON text, and restores
 * them from that text. esportaDati writes each non-null preference under "preferences" and the
 * photo as Base64 under "foto_profilo_base64". importaDati reads those same two keys back,
 * replacing all stored preferences and overwriting the photo file. On import, each string value
 * passes through isAlreadyEncrypted; when it is judged plain, the nested CryptoHelper turns it
 * into AES-GCM Base64 before it is stored.
 */
package com.example.iceemergency

import android.content.Context
import android.util.Base64

import java.io.File
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONObject

object BackupManager {

    // 1. FUNZIONE PER ESPORTARE I DATI (Restituisce una stringa JSON)
    fun esportaDati(context: Context): String {
        val jsonPrincipale = JSONObject()
        val jsonPrefs = JSONObject()

        // 1. Recuperiamo le preferenze
        val sharedPref = context.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
        val mappaDati = sharedPref.all

        // Null entries are skipped, and every other stored value is handed to JSONObject as it is.
        for ((chiave, valore) in mappaDati) {
            if (valore != null) {
                jsonPrefs.put(chiave, valore)
            }
        }
        jsonPrincipale.put("preferences", jsonPrefs)

        // 2. Cerchiamo la foto
        val fotoFile = File(context.getExternalFilesDir(null), "foto_profilo.jpg")
        // Without the photo file the key is simply absent, and importaDati treats that as nothing
        // to restore.
        if (fotoFile.exists()) {
            val bytesFoto = fotoFile.readBytes()
            val fotoBase64 = Base64.encodeToString(bytesFoto, Base64.DEFAULT)
            jsonPrincipale.put("foto_profilo_base64", fotoBase64)
        }

        // The two-space indent is only layout and does not affect parsing on import.
        return jsonPrincipale.toString(2)
    }

    // 2. FUNZIONE PER IMPORTARE I DATI (Accetta come input una stringa JSON)
    fun importaDati(context: Context, jsonString: String): Boolean {
        try {
            val jsonPrincipale = JSONObject(jsonString)

            if (jsonPrincipale.has("preferences")) {
                val jsonPrefs = jsonPrincipale.getJSONObject("preferences")
                val sharedPref = context.getSharedPreferences("ICE_DATA", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()

                // clear() drops every existing key, so preferences missing from the backup are
                // gone after apply() rather than merged with the old ones.
                editor.clear()

                val keys = jsonPrefs.keys()
                while (keys.hasNext()) {
                    val chiave = keys.next()
                    val valore = jsonPrefs.get(chiave)

                    // Le stringhe ripristinate che non sono ancora cifrate vengono cifrate al volo.
                    if (valore is String) {
                        if (isAlreadyEncrypted(valore)) {
                            editor.putString(chiave, valore) // Era già cifrato
                        } else {
                            val testoCifrato = CryptoHelper.encrypt(valore) // Lo cifriamo in entrata
                            editor.putString(chiave, testoCifrato)
                        }
                    } else if (valore is Boolean) {
                        editor.putBoolean(chiave, valore)
                    } else if (valore is Int) {
                        editor.putInt(chiave, valore)
                    } else if (valore is Long) {
                        editor.putLong(chiave, valore)
                    } else if (valore is Float) {
                        editor.putFloat(chiave, valore)
                    }
                }
                // apply() saves asynchronously, so the method can return true before the
                // preferences reach disk.
                editor.apply()
            }

            if (jsonPrincipale.has("foto_profilo_base64")) {
                val fotoBase64 = jsonPrincipale.getString("foto_profilo_base64")
                // Base64.DEFAULT decoding accepts the line breaks that esportaDati inserts with
                // the same flag.
                val bytesFoto = Base64.decode(fotoBase64, Base64.DEFAULT)
                val fotoFile = File(context.getExternalFilesDir(null), "foto_profilo.jpg")
                fotoFile.writeBytes(bytesFoto)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    // Funzione di supporto per verificare se un testo è già un Base64 cifrato valido
    private fun isAlreadyEncrypted(value: String): Boolean {
        if (value.isEmpty()) return true
        try {
            val decoded = Base64.decode(value, Base64.NO_WRAP)
            val test = CryptoHelper.decrypt(value)
            // Se il decrypt ha cambiato il testo o la lunghezza supera quella dell'IV, è considerato cifrato
            return test != value || decoded.size > 12
        } catch (e: Exception) {
            return false
        }
    }

    // --- FUNZIONI DI CIFRATURA AES ---
    private object CryptoHelper {
        private const val ALGORITHM = "AES/GCM/NoPadding"
        private const val TAG_LENGTH_BIT = 128
        private const val IV_LENGTH_BYTE = 12
        // Chiave completata con zeri fino a 32 byte
        private val SECRET_KEY_BYTES = "REPLACE_WITH_SECRET_KEY".toByteArray(Charsets.UTF_8).copyOf(32)

        private fun getSecretKey(): SecretKey = SecretKeySpec(SECRET_KEY_BYTES, "AES")

        fun encrypt(plainText: String): String {
            if (plainText.isEmpty()) return ""
            // On any exception the plain text comes back unchanged, so callers can receive
            // unencrypted output.
            return try {
                val iv = ByteArray(IV_LENGTH_BYTE)
                // A fresh random IV on each call means the same text encrypts to different output
                // every time.
                SecureRandom().nextBytes(iv)
                val cipher = Cipher.getInstance(ALGORITHM)
                val spec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec)
                val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
                // Example: "abc" gives 3 ciphertext bytes plus a 16-byte tag, so 31 combined bytes
                // and 44 Base64 characters.
                val combined = ByteArray(iv.size + cipherText.size)
                System.arraycopy(iv, 0, combined, 0, iv.size)
                System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)
                Base64.encodeToString(combined, Base64.NO_WRAP)
            } catch (e: Exception) { plainText }
        }

        fun decrypt(encryptedBase64: String): String {
            if (encryptedBase64.isEmpty()) return ""
            // Any failure, including a tag mismatch, returns the input unchanged, so output equal
            // to input means either a failure or plain text.
            return try {
                val combined = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                // Twelve or fewer bytes cannot hold an IV followed by ciphertext, so the input is
                // returned as it is.
                if (combined.size <= IV_LENGTH_BYTE) return encryptedBase64 // Non è cifrato
                val iv = ByteArray(IV_LENGTH_BYTE)
                System.arraycopy(combined, 0, iv, 0, iv.size)
                val cipherText = ByteArray(combined.size - iv.size)
                System.arraycopy(combined, iv.size, cipherText, 0, cipherText.size)
                val cipher = Cipher.getInstance(ALGORITHM)
                val spec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)
                String(cipher.doFinal(cipherText), Charsets.UTF_8)
            } catch (e: Exception) { encryptedBase64 }
        }
    }
}
