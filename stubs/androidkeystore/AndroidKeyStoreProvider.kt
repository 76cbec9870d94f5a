// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
// key store and an AES key generator. Keys live as long as the JVM and, unlike the device's, are
// not hardware-backed. The build installs it for every Robolectric run (java.security beside this
// file, named by surefire's argLine); it loads outside Robolectric's sandbox, so it reads the
// Android KeyGenParameterSpec by reflection only.
package androidkeystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    companion object {
        /**
         * Shared by all store and generator instances for the whole JVM, so a key made in one test
         * is still present in later ones, unlike a device, where keys belong to one app's
         * keystore.
         */
        internal val keys = ConcurrentHashMap<String, Key>()
    }
}

class MemoryKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded keys are not imported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not stored")
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("a KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("a KeyGenParameterSpec is required")

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val a = alias ?: throw IllegalStateException("not initialized")
        // The key is a plain SecretKeySpec whose getEncoded returns its raw bytes, whereas an
        // Android Keystore key returns null there and its bytes never leave the keystore.
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreProvider.keys[a] = key
        return key
    }
}
