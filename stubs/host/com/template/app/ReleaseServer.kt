/*
 * Stand-in for the release server, a licence server: HTTPS on localhost with a self-signed
 * certificate, speaking the protocol in ../shared/DESIGN.md. It checks a release request (its own
 * challenge, the attestation chain, the leaf's signature) and always refuses it: revoked for the
 * keyIds it is told are revoked, not_licensed for the rest, bad_request when the check fails.
 */
package com.template.app

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.ASN1OctetString
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ReleaseServer(port: Int, private val revoked: Set<String>) : AutoCloseable {
    private val challenges = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)

    /** Trusts this server's certificate alone: the client side of the connection. */
    val clientContext: SSLContext

    init {
        val pair = AndroidKeyStoreStandIn.ecKeyPair()
        val cert = AndroidKeyStoreStandIn.certificate("CN=localhost", pair.public, "CN=localhost", pair.private)
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("tls", pair.private, CharArray(0), arrayOf(cert)) }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("tls", cert) }
        val serverContext = SSLContext.getInstance("TLS")
        serverContext.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers, null, null)
        clientContext = SSLContext.getInstance("TLS")
        clientContext.init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/key/") { ex ->
            val body = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
            val keyId = body.optString("keyId")
            val (code, reply) = when (ex.requestURI.path) {
                "/key/ping" -> 200 to JSONObject()
                "/key/challenge" -> if (keyId in revoked) refuse("revoked") else {
                    val challenge = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                    challenges[challenge] = keyId
                    200 to JSONObject().put("ok", true).put("challenge", challenge)
                }
                "/key/release" -> if (!checked(body)) 400 to JSONObject().put("error", "bad_request")
                    else refuse(if (keyId in revoked) "revoked" else "not_licensed")
                "/key/status" -> if (keyId in revoked) 200 to JSONObject().put("revoked", true) else refuse("not_licensed")
                else -> 404 to JSONObject().put("error", "not_found")
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun refuse(error: String) = 403 to JSONObject().put("error", error)

    /** Its own challenge for this keyId, a chain whose leaf holds it, and the leaf's signature. */
    private fun checked(body: JSONObject): Boolean = try {
        val challenge = body.getString("challenge")
        val raw = Base64.getDecoder().decode(challenge)
        val factory = CertificateFactory.getInstance("X.509")
        val array = body.getJSONArray("chain")
        val chain = (0 until array.length()).map {
            factory.generateCertificate(Base64.getDecoder().decode(array.getString(it)).inputStream()) as X509Certificate
        }
        chain[0].verify(chain[1].publicKey)
        val held = ASN1OctetString.getInstance(ASN1OctetString.getInstance(
            chain[0].getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION)).octets).octets
        val message = "wevlo-release-v1\n${body.getString("package")}\n${body.getString("keyId")}\n".toByteArray() + raw
        challenges.remove(challenge) == body.getString("keyId") && held.contentEquals(raw) &&
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(chain[0].publicKey); update(message); verify(Base64.getDecoder().decode(body.getString("signature")))
            }
    } catch (_: Exception) { false }

    val port get() = server.address.port

    override fun close() = server.stop(0)
}
