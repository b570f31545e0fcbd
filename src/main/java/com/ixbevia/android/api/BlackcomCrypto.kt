/*
 * Encrypts and decrypts data with AES-GCM, and passes short values through RSA-OAEP with a key
 * pair stored Base64-encoded in the app's shared preferences. The encrypted layout is a fixed
 * six-byte prefix, a random 12-byte IV, then the ciphertext of a one-byte not-zipped flag followed
 * by the data, ending with the 128-bit tag. getDecryptStream skips the prefix, takes the IV and
 * discards the flag. The RSA ciphers are built on first use and cached in the object's fields.
 */
package com.ixbevia.android.api

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The BlackcomCrypto is responsible for the encryption and decryption of data.
 */
object BlackcomCrypto {
    const val VERSION = 2

    private const val ENCRYPTION_KEY_ALGORITHM = "AES"
    private const val ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding"
    private const val MASTERKEY_SPEC = "RSA"
    private const val MASTERKEY_ALGORITHM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"

    private const val ENCRYPTION_TAG_LENGTH = 128

    /**
     * Eight Base64 characters decode to six bytes, which is the length getDecryptStream reads
     * before the IV.
     */
    private const val ENCRYPTION_PREFIX = "/Xsp1ScH"
    private const val ENCRYPTION_NOT_ZIPPED_FLAG = 0x00.toByte()

    /**
     * The key arrives as Base64 text, whereas getEncryptStream takes raw bytes. The six prefix
     * bytes are read but not compared.
     */
    fun getDecryptStream(inputStream: InputStream, encryptionKey: String): InputStream {
        val prefix = ByteArray(6)
        DataInputStream(inputStream).readFully(prefix)
        val iv = ByteArray(12)
        DataInputStream(inputStream).readFully(iv)
        val secretKey = SecretKeySpec(Base64.getDecoder().decode(encryptionKey), ENCRYPTION_KEY_ALGORITHM)
        val gcmSpec = GCMParameterSpec(ENCRYPTION_TAG_LENGTH, iv)
        val cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM)
        val cipherInputStream = CipherInputStream(inputStream, cipher)
        // Initialising after wrapping works because CipherInputStream only uses the cipher once
        // reading starts.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
        val notZippedFlag = ByteArray(1)
        // Consumes the flag byte written by getEncryptStream, so callers read only the data; the
        // flag's value is not checked.
        cipherInputStream.read(notZippedFlag)
        return cipherInputStream
    }

    /**
     * Reads the whole input into memory and encrypts it in one doFinal call. For example, 100
     * input bytes become 6 prefix + 12 IV + 101 ciphertext (flag plus data) + 16 tag = 135 bytes.
     */
    fun getEncryptStream(inputStream: InputStream, encryptionKey: ByteArray): InputStream {
        val random = SecureRandom.getInstanceStrong()

        // A fresh random IV is drawn on every call, because reusing an IV under the same GCM key
        // breaks both secrecy and authentication.
        val iv = ByteArray(12)
        random.nextBytes(iv)

        val prefixContent = Base64.getDecoder().decode(ENCRYPTION_PREFIX)
        val prefix = prefixContent + iv

        val secretKey = SecretKeySpec(encryptionKey, ENCRYPTION_KEY_ALGORITHM)
        val gcmSpec = GCMParameterSpec(ENCRYPTION_TAG_LENGTH, iv)
        val cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM)

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        val notZipped = byteArrayOf(ENCRYPTION_NOT_ZIPPED_FLAG)
        val dataContent = notZipped + inputStream.readBytes()

        val encryptedContent = cipher.doFinal(dataContent)
        val fullContent = prefix + encryptedContent

        return ByteArrayInputStream(fullContent)
    }

    /**
     * Thirty-two random bytes, so SecretKeySpec yields an AES-256 key.
     */
    fun generateEncryption(): ByteArray {
        val random = SecureRandom.getInstanceStrong()
        val encryptionKey = ByteArray(32)
        random.nextBytes(encryptionKey)
        return encryptionKey
    }

    /**
     * Returns null when no public key is stored. RSA-OAEP accepts only input shorter than the
     * modulus minus the padding overhead, and doFinal throws on anything larger.
     */
    fun encryptWithMasterKey(context: Context, data: ByteArray) : ByteArray? {
        return getPublicMasterKeyCipher(context)?.doFinal(data)
    }

    fun decryptWithMasterKey(context: Context, data: ByteArray) : ByteArray? {
        return getPrivateMasterKeyCipher(context)?.doFinal(data)
    }

    private var privateMasterKeyCipher : Cipher? = null
    /**
     * Builds the decrypting cipher from the PKCS#8 key stored under private_key and caches it. If
     * the key is absent, the field stays null and the next call tries again. doFinal returns a
     * cipher to its initialised state, so the cached instance can be reused.
     */
    private fun getPrivateMasterKeyCipher(context: Context) : Cipher? {
        if (privateMasterKeyCipher == null) {
            context.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)?.let { preferences ->
                val privateKey = preferences.getString("private_key", null)
                privateKey?.let { privateKeyString ->
                    val privateKeyBytes = Base64.getDecoder().decode(privateKeyString)
                    val keyFactory = KeyFactory.getInstance(MASTERKEY_SPEC)
                    val privateKeySpec = PKCS8EncodedKeySpec(privateKeyBytes)
                    val privateMasterKey = keyFactory.generatePrivate(privateKeySpec)
                    privateMasterKeyCipher = Cipher.getInstance(MASTERKEY_ALGORITHM)
                    privateMasterKeyCipher?.init(Cipher.DECRYPT_MODE, privateMasterKey)
                }
            }
        }
        return privateMasterKeyCipher
    }

    private var publicMasterKeyCipher : Cipher? = null
    /**
     * Works like getPrivateMasterKeyCipher, but uses the X.509 key stored under public_key and
     * initialises for encryption.
     */
    private fun getPublicMasterKeyCipher(context: Context) : Cipher? {
        if (publicMasterKeyCipher == null) {
            context.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)?.let { preferences ->
                val publicKey = preferences.getString("public_key", null)
                publicKey?.let { publicKeyString ->
                    val publicKeyBytes = Base64.getDecoder().decode(publicKeyString)
                    val keyFactory = KeyFactory.getInstance(MASTERKEY_SPEC)
                    val publicKeySpec = X509EncodedKeySpec(publicKeyBytes)
                    val publicMasterKey = keyFactory.generatePublic(publicKeySpec)
                    publicMasterKeyCipher = Cipher.getInstance(MASTERKEY_ALGORITHM)
                    publicMasterKeyCipher?.init(Cipher.ENCRYPT_MODE, publicMasterKey)
                }
            }
        }
        return publicMasterKeyCipher
    }
}
