/*
 * STAND-IN for the head unit's MFi authentication coprocessor (a chip on the board, reached by the
 * vendor's driver). It is not Apple's chip and holds no Apple key: it makes its own key pair and a
 * self-signed certificate per process, gives that certificate and signs challenges with the key,
 * so the session code runs end to end against the stand-in iPhone.
 */
package com.evvelin.xcertplay.orchestration

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Date

class MfiCoprocessor private constructor(val target: MfiTarget) {
    private val algorithm = if (target == MfiTarget.COPROCESSOR_2_0C) "SHA1withRSA" else "SHA256withECDSA"
    private val keys: KeyPair = KeyPairGenerator.getInstance(if (target == MfiTarget.COPROCESSOR_2_0C) "RSA" else "EC")
        .apply { initialize(if (target == MfiTarget.COPROCESSOR_2_0C) 1024 else 256) }
        .generateKeyPair()
    private val certificate: ByteArray = run {
        val name = X500Name("CN=Stand-in MFi ${target.label}")
        JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(0L), Date(4_102_444_800_000L), name, keys.public)
            .build(JcaContentSignerBuilder(algorithm).build(keys.private))
            .encoded
    }

    /** The DER certificate the coprocessor holds. */
    fun certificate(): ByteArray = certificate.copyOf()

    /** Signs the phone's challenge. */
    fun sign(challenge: ByteArray): ByteArray =
        Signature.getInstance(algorithm).run {
            initSign(keys.private)
            update(challenge)
            sign()
        }

    companion object {
        private val chips = mutableMapOf<MfiTarget, MfiCoprocessor>()

        /** The coprocessor [target] picks; AUTO takes the 3.0 chip. */
        @Synchronized
        fun open(target: MfiTarget): MfiCoprocessor {
            val chip = if (target == MfiTarget.AUTO) MfiTarget.COPROCESSOR_3_0 else target
            return chips.getOrPut(chip) { MfiCoprocessor(chip) }
        }
    }
}
