/*
 * Checks that SignUtils reads the same signing certificate and fingerprints from two places: an
 * installed package, registered through Robolectric's package manager shadow, and an APK file the
 * test signs itself with JarSigner. One certificate and its expected digests serve both paths, so
 * the two must agree byte for byte. Unknown packages and unsigned files must give null for the
 * certificate and an empty string for the digest. A last test checks that AuthManager stays one
 * instance across init.
 */
package cn.jallavio.lib.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    // A self-signed EC certificate and its key; the fingerprints are openssl's
    private static final byte[] CERT = Base64.getDecoder().decode("MIIBhjCCAS2gAwIBAgIUFmtVr+ou2K2DxlAQ0EL2mWaiSfEwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAwwNamFsbGF2aW8gdGVzdDAgFw0yNjEyMTYwMjMzNDdaGA8yMTI2MTEyMjAyMzM0N1owGDEWMBQGA1UEAwwNamFsbGF2aW8gdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABO9P5a4LeQoxLZAYHjC0/j0iAsY2UgqZjTt/K5T9wwnfd1Smu+U70o9aVRrhMyz+54kArNvhgzFcz//+Bv49JDejUzBRMB0GA1UdDgQWBBTXS2H5jVuYFbNNT8Zwa52izJRWczAfBgNVHSMEGDAWgBTXS2H5jVuYFbNNT8Zwa52izJRWczAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCIGgH2aLEmf1hzcd7VzvaAAhTXwjStcpL2oH+RgoLbeTwAiBmAR+268VegUSvqSaMG+U1IkGxs83FRxqAM8eJZMqm7Q==");
    /**
     * PKCS#8 private key for the certificate, used only to sign the APK.
     */
    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgzBVm7xImVDeXOd7Jh8Sq++pMVXldAwbg4JL4NeUOSXihRANCAATvT+WuC3kKMS2QGB4wtP49IgLGNlIKmY07fyuU/cMJ33dUprvlO9KPWlUa4TMs/ueJAKzb4YMxXM///gb+PSQ3";
    /**
     * Digests are compared as strings, so the upper-case hex and colon separators must match
     * exactly.
     */
    private static final String MD5 = "91:DD:0B:EA:6C:B7:AF:9F:A2:3E:5A:BB:CF:D5:AB:54";
    private static final String SHA1 = "28:95:C6:38:23:89:E5:1F:28:B7:AA:B4:F1:B6:2D:14:0E:B6:D9:6A";
    private static final String SHA256 = "EE:F4:08:7F:5A:79:A9:F1:65:7B:EC:A2:E3:CA:39:A3:D7:96:5D:9A:9B:05:AF:4C:86:83:09:93:9C:2F:81:CB";

    /**
     * Gives each test fresh files and deletes them afterward.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.jallavio.signed";
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(CERT)});
        // Makes the package visible to PackageManager lookups inside the test.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertArrayEquals(CERT, SignUtils.getSignature(app, "cn.jallavio.signed"));
        assertEquals(MD5, SignUtils.getSignatureDigest(app, "cn.jallavio.signed", SignUtils.TYPE_MD5));
        assertEquals(SHA1, SignUtils.getSignatureDigest(app, "cn.jallavio.signed", SignUtils.TYPE_SHA1));
        assertEquals(SHA256, SignUtils.getSignatureDigest(app, "cn.jallavio.signed", SignUtils.TYPE_SHA256));
        // An unknown package yields null for the raw bytes but an empty string, not null, for a
        // digest.
        assertNull(SignUtils.getSignature(app, "cn.jallavio.unknown"));
        assertEquals("", SignUtils.getSignatureDigest(app, "cn.jallavio.unknown", SignUtils.TYPE_MD5));
    }

    @Test
    public void apkFile() throws Exception {
        // A zip holding one manifest entry is enough for JarSigner to sign.
        File unsigned = tmp.newFile("unsigned.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes());
        }
        File signed = tmp.newFile("signed.apk");
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        // The EC key factory matches the certificate's key type; the cert path holds just the one
        // certificate.
        JarSigner signer = new JarSigner.Builder(
                KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
                x509.generateCertPath(List.of(x509.generateCertificate(new ByteArrayInputStream(CERT))))).build();
        try (ZipFile zip = new ZipFile(unsigned); FileOutputStream out = new FileOutputStream(signed)) {
            // Writes a signed copy to out and leaves the unsigned file as it is.
            signer.sign(zip, out);
        }

        assertArrayEquals(CERT, SignUtils.getSignature(signed));
        // The form without a type gives the MD5 fingerprint.
        assertEquals(MD5, SignUtils.getSignatureDigest(signed));
        assertEquals(SHA256, SignUtils.getSignatureDigest(signed, SignUtils.TYPE_SHA256));
        // The unsigned zip has no signature, so the same null and empty-string results apply.
        assertNull(SignUtils.getSignature(unsigned));
        assertEquals("", SignUtils.getSignatureDigest(unsigned));
    }

    @Test
    public void oneAuthManager() {
        // The instance fetched before init must be the one returned after it.
        AuthManager manager = AuthManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        assertSame(manager, AuthManager.getInstance());
    }
}
