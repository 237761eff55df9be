/*
 * Stand-in for the card maker's originality key (part of the simulated cards): signs a card's UID
 * with ECDSA on secp128r1 (BouncyCastle), giving the 32-byte r||s originality signature that
 * simulated Ultralight EV1, NTAG and MIFARE Plus cards return. The key pair is made once per run.
 */
package com.obmelio.ddiinterface.sim;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class SimSignature {

    private static final ECDomainParameters DOMAIN;
    private static final ECPrivateKeyParameters KEY;

    static {
        X9ECParameters p = org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName("secp128r1");
        DOMAIN = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
        BigInteger d = new BigInteger(p.getN().bitLength() - 1, new SecureRandom()).add(BigInteger.ONE);
        KEY = new ECPrivateKeyParameters(d, DOMAIN);
    }

    private SimSignature() {
    }

    /** r||s, 16 bytes each. */
    public static byte[] sign(byte[] uid) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(KEY, new SecureRandom()));
        BigInteger[] rs = signer.generateSignature(uid);
        byte[] out = new byte[32];
        put(rs[0], out, 0);
        put(rs[1], out, 16);
        return out;
    }

    private static void put(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 16);
        System.arraycopy(b, b.length - n, out, off + 16 - n, n);
    }
}
