// Stand-in for the device's collection of an archive's signers, which Robolectric's archive parser
// lacks (test class path only): the signers come from the APK's own v1 (JAR) signature, verified
// by the JDK as each entry is read.
package com.melvirio.os.mobile.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        int signatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
        // An archive signed only with the v2 or v3 scheme has no v1 signers, so this stub returns
        // null for it, unlike a device, which reads those schemes and still returns the package
        // with its signers.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~signatureFlags);
        if (info == null) return null;
        Signature[] signers = signers(archiveFilePath);
        if (signers == null) return null;
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signingInfo(signers);
        return info;
    }

    /** A SigningInfo naming these signers, as the device gives one. */
    public static SigningInfo signingInfo(Signature... signers) {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(signers);
        return signingInfo;
    }

    /** The certificates that signed every entry, or null when the archive isn't properly signed. */
    private static Signature[] signers(String path) {
        Set<Signature> certificates = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) {
                        // Reading to the end verifies the entry against its signature.
                    }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                List<Signature> entrySigners = new ArrayList<>();
                for (CodeSigner signer : codeSigners) {
                    entrySigners.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                if (!certificates.isEmpty() && !certificates.containsAll(entrySigners)) return null;
                certificates.addAll(entrySigners);
            }
        } catch (IOException | SecurityException | CertificateEncodingException unsigned) {
            return null;
        }
        return certificates.isEmpty() ? null : certificates.toArray(new Signature[0]);
    }
}
