/*
 * Reads an app's signing certificate, either from an installed package through PackageManager or
 * from an APK file through the certificate on its AndroidManifest.xml jar entry, and turns those
 * bytes into a hex digest with the chosen algorithm. Failures are printed and swallowed: the byte
 * getters return null, and the digest getters then return an empty string. The overloads without a
 * type use MD5, and the ones without a package name use the calling app's own package.
 */
package cn.jallavio.lib.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.jallavio.lib.utils.ByteUtils;
import cn.jallavio.lib.utils.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignUtils {

    public static final String TYPE_MD5 = "MD5";

    public static final String TYPE_SHA1 = "SHA1";

    public static final String TYPE_SHA256 = "SHA256";

    /**
     * Hashes the bytes and formats them through ByteUtils.toHex with ':' as the separator; an
     * unknown algorithm name or null input throws inside the try, so the result is an empty
     * string.
     */
    private static String digest(byte[] bytes, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] messageDigestBytes = messageDigest.digest(bytes);
            return ByteUtils.toHex(messageDigestBytes, ":");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * App打包的签名，getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()[0]
     */
    public static byte[] getSignature(Context context, String packageName) {
        byte[] signs = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
            // Only the first APK content signer is used; a package that is not installed makes
            // getPackageInfo throw NameNotFoundException, which is caught, so null is returned.
            signs = signatures[0].toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return signs;
    }

    public static byte[] getSignature(Context context) {
        return getSignature(context, context.getPackageName());
    }

    public static String getSignatureDigest(Context context, String packageName, String type) {
        return digest(getSignature(context, packageName), type);
    }

    public static String getSignatureDigest(Context context, String type) {
        return digest(getSignature(context), type);
    }

    public static String getSignatureDigest(Context context) {
        return digest(getSignature(context), TYPE_MD5);
    }

    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry jarEntry) {
        InputStream inputStream = null;
        try {
            // The buffer's contents are discarded; the loop only drives the stream to its end.
            byte[] buffer = new byte[8192];
            inputStream = jarFile.getInputStream(jarEntry);
            // The entry must be read completely before its certificates are available
            while (inputStream.read(buffer) != -1) {
            }
            // JarEntry.getCertificates returns null for an unsigned entry, which the caller treats
            // as having no signature.
            return jarEntry.getCertificates();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            StreamUtils.close(inputStream);
        }
    }

    /**
     * apk文件的签名
     */
    public static byte[] getSignature(File apkFile) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apkFile);
            // Only the manifest entry's certificates are checked, so the result reflects whoever
            // signed that entry.
            JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
            Certificate[] certificates = loadCertificates(jarFile, jarEntry);
            // Returns the encoded form of the first certificate; when no certificates were found,
            // it returns null, which later gives an empty digest.
            return null != certificates ? certificates[0].getEncoded() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            StreamUtils.close(jarFile);
        }
    }

    public static String getSignatureDigest(File apkFile, String type) {
        return digest(getSignature(apkFile), type);
    }

    public static String getSignatureDigest(File apkFile) {
        return digest(getSignature(apkFile), TYPE_MD5);
    }

}
