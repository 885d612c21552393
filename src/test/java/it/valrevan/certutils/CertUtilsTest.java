package it.valrevan.certutils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Certificate import as the certificate screens use it: CertUtils over the certutils stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertUtilsTest {

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = CertUtilsTest.class.getResourceAsStream("/certs/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** "AB:CD:..." of the SHA-256 over the DER certificate. */
    private static String fingerprint(byte[] der) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void pemBundleGivesCertificateNameFingerprintAndKey() throws Exception {
        CertUtils.CertificateBundle bundle = CertUtils.parseBundle(resource("certkey.pem"), "");
        assertEquals(1, bundle.getCertificates().size());
        CertUtils.CertificateData cert = bundle.getCertificates().get(0);
        assertEquals("Test Server", cert.getCommonName());
        assertEquals("u42", CertUtils.getUid(cert.getData()));
        assertEquals(fingerprint(resource("cert.der")), CertUtils.getFingerprint(cert.getData()));
        assertTrue(bundle.getPrivateKey().startsWith("-----BEGIN PRIVATE KEY-----"));
        // the key belongs to the certificate
        assertEquals(cert.getData(), CertUtils.findMatch(cert.getData(), bundle.getPrivateKey()));
    }

    @Test
    public void pkcs12AndDerImportAndAWrongPasswordOrJunkIsRefused() throws Exception {
        CertUtils.CertificateBundle p12 = CertUtils.parseBundle(resource("bundle.p12"), "secret");
        assertEquals(1, p12.getCertificates().size());
        assertEquals("Test Server", p12.getCertificates().get(0).getCommonName());
        assertTrue(p12.getPrivateKey().contains("PRIVATE KEY"));
        try {
            CertUtils.parseBundle(resource("bundle.p12"), "wrong");
            fail("a wrong PKCS#12 password must be refused");
        } catch (Exception e) {
            assertTrue(e instanceof PasswordException);
        }
        // a DER certificate imports as the certificate itself
        CertUtils.CertificateBundle der = CertUtils.parseBundle(resource("cert.der"), "");
        assertEquals(1, der.getCertificates().size());
        assertEquals("Test Server", der.getCertificates().get(0).getCommonName());
        assertEquals(fingerprint(resource("cert.der")), CertUtils.getFingerprint(der.getCertificates().get(0).getData()));
        try {
            CertUtils.parseBundle("not a certificate".getBytes(StandardCharsets.UTF_8), "");
            fail("junk must not import");
        } catch (Exception e) {
            assertTrue(e instanceof CertificateParsingException);
        }
    }

    @Test
    public void aPrivateKeyIsProtectedWithAPasswordAndOpenedOnlyWithIt() throws Exception {
        String key = CertUtils.parseBundle(resource("certkey.pem"), "").getPrivateKey();
        String protectedKey = CertUtils.encryptPrivateKey(key, "pw");
        assertTrue(protectedKey.startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        assertEquals(key, CertUtils.decryptWithKey(protectedKey, "pw"));
        assertNull(CertUtils.decryptWithKey(protectedKey, "bad"));
    }
}
