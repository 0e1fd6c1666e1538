/*
 * Creates an RSA key pair with a PKCS#10 certificate signing request, both returned as PEM text.
 * Later it packs that private key and the signed X.509 certificate into a PKCS#12 keystore encoded
 * in Base64. The second element returned by generateCSR is exactly the PEM input that generateP12
 * expects, so the caller must keep it between the two calls. toPem serialises both PEM outputs
 * through the Bouncy Castle writer.
 */
package com.drateria.sdk.util;

import android.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Makes the device's certificate signing request and joins the signed certificate with its key.
 */
public class VeridiumCSRUtil {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private VeridiumCSRUtil() {}

    /**
     * Makes an RSA key pair and a CSR for CN=cn, OU=ou, O=app signed with it.
     *
     * @return {CSR PEM, PKCS#8 private key PEM}
     */
    public static String[] generateCSR(String cn, String ou, String app) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // The subject is built by plain concatenation, so a comma or equals sign inside cn, ou
            // or app is parsed as X.500 name syntax rather than as literal text.
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=" + cn + ", OU=" + ou + ", O=" + app), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
            // getEncoded on the private key yields PKCS#8 bytes, hence the "PRIVATE KEY" label.
            // generateP12 reads this block back as a PrivateKeyInfo.
            return new String[]{toPem(csr),
                    toPem(new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()))};
        } catch (Exception e) {
            // Every failure, whether from the algorithm lookup, the signer or PEM writing, becomes
            // an unchecked IllegalStateException with the cause attached.
            throw new IllegalStateException("Could not generate CSR", e);
        }
    }

    /**
     * Joins the private key (PEM, from generateCSR) and the PEM certificate in a PKCS#12 keystore
     * protected by password.
     *
     * @return the keystore as Base64 without line breaks
     */
    public static String generateP12(String privateKey, String pemCertificate, String password)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        PrivateKey key;
        try (PEMParser parser = new PEMParser(new StringReader(privateKey))) {
            // The cast requires the first PEM block to be an unencrypted PKCS#8 key, as
            // generateCSR writes it. An "RSA PRIVATE KEY" block parses to a different object and
            // throws ClassCastException.
            key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pemCertificate.getBytes()));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty keystore; setKeyEntry throws
        // KeyStoreException on an uninitialised one.
        keyStore.load(null, null);
        // The same password protects both the key entry, stored under the alias "client", and the
        // whole store written below.
        keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        // NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String toPem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        // Try-with-resources flushes and closes the PEM writer before the StringWriter is read, so
        // the buffered output is complete.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}
