package com.ixbevia.android.api

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FilterInputStream
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BlackcomCryptoTest {
    @Test
    fun streamsRoundTripAndKeysAreSealedWithTheStoredPair() {
        val context = RuntimeEnvironment.getApplication()
        val key = BlackcomCrypto.generateEncryption()
        assertNull(BlackcomCrypto.encryptWithMasterKey(context, key))
        assertNull(BlackcomCrypto.decryptWithMasterKey(context, key))

        val data = ByteArray(100) { it.toByte() }
        val encrypted = BlackcomCrypto.getEncryptStream(data.inputStream(), key).readBytes()
        assertEquals(18 + 117, encrypted.size)
        assertArrayEquals(data, BlackcomCrypto.getDecryptStream(encrypted.inputStream(), Base64.getEncoder().encodeToString(key)).readBytes())
        val trickle = object : FilterInputStream(encrypted.inputStream()) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 5))
        }
        assertArrayEquals(data, BlackcomCrypto.getDecryptStream(trickle, Base64.getEncoder().encodeToString(key)).readBytes())

        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        context.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE).edit()
            .putString("public_key", Base64.getEncoder().encodeToString(pair.public.encoded))
            .putString("private_key", Base64.getEncoder().encodeToString(pair.private.encoded)).commit()
        val sealed = BlackcomCrypto.encryptWithMasterKey(context, key)!!
        assertEquals(256, sealed.size)
        assertArrayEquals(key, BlackcomCrypto.decryptWithMasterKey(context, sealed))
    }
}
