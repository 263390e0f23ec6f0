/*
 * Stand-in for the device keystore, which only a device has: a JCA provider named AndroidKeyStore
 * with a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that read KeyGenParameterSpec.
 * Keys live in this process's memory. An EC key's chain is a leaf certificate that holds the
 * attestation challenge, signed by a stand-in root. The host registers it; the app never names it.
 */
package com.template.app

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        /** The OID of Android's key attestation extension; here it holds the challenge alone. */
        const val ATTESTATION = "1.3.6.1.4.1.11129.2.1.17"
        val keys = ConcurrentHashMap<String, Key>()
        val chains = ConcurrentHashMap<String, Array<Certificate>>()
        private val root by lazy { ecKeyPair() }
        private val rootCertificate by lazy { certificate("CN=Stand-in attestation root", root.public, "CN=Stand-in attestation root", root.private) }

        fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, challenge: ByteArray? = null): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 86_400_000L),
                Date(now + 365 * 86_400_000L), X500Name(subject), key)
            if (challenge != null) builder.addExtension(ASN1ObjectIdentifier(ATTESTATION), false, DEROctetString(challenge))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Hands back the stored key object. For AES that is a SecretKeySpec whose getEncoded gives
         * the raw bytes, whereas the real AndroidKeyStore returns keys whose material cannot be
         * read out.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = chains[alias]
        override fun engineGetCertificate(alias: String): Certificate? = chains[alias]?.first()
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); chains.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always null here, while the real AndroidKeyStore reports when an entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys or certificates throws in this stub, while the real AndroidKeyStore
         * accepts imported entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val leaf = certificate("CN=Android Keystore Key", pair.public, rootCertificate.subjectX500Principal.name, root.private,
                spec.attestationChallenge)
            keys[spec.keystoreAlias] = pair.private
            chains[spec.keystoreAlias] = arrayOf(leaf, rootCertificate)
            return pair
        }
    }
}
