/*
 * Helpers for HostBridge: the replies it sends to the native side once a picker, share,
 * notification or snapshot is done (each a tag, the caller's id, then the result), and the
 * Android keystore key that seals the stored secrets.
 */
package support

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import messaging.MessageDispatcher
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object HostSupport {
    /** Picked or saved files: the paths, then an error text (empty when none). */
    fun filesReply(id: Long, paths: List<Any?>, error: String): ByteArray {
        val writer = MessageDispatcher.newMessage(11L, id)
        writer.writeList(paths)
        writer.writeString(error)
        return writer.toByteArray()
    }

    /** A posted notification: the error text, empty on success. */
    fun notificationReply(id: Long, error: String): ByteArray {
        val writer = MessageDispatcher.newMessage(12L, id)
        writer.writeString(error)
        return writer.toByteArray()
    }

    /** A share: the error text, empty once the chooser started. */
    fun shareReply(id: Long, error: String): ByteArray {
        val writer = MessageDispatcher.newMessage(13L, id)
        writer.writeString(error)
        return writer.toByteArray()
    }

    /** A page snapshot: the PNG bytes (empty on failure), then the error text. */
    fun snapshotReply(id: Long, png: ByteArray, error: String): ByteArray {
        val writer = MessageDispatcher.newMessage(15L, id)
        writer.writeBytes(png)
        writer.writeString(error)
        return writer.toByteArray()
    }

    /** The AES key for secrets, kept in the Android keystore and created on first use. */
    fun secretKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey("mygo.secrets", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("mygo.secrets", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
