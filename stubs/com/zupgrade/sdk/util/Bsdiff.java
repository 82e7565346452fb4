/*
 * Stand-in for the upgrade SDK's native bspatch wrapper (com.zupgrade.sdk.util.Bsdiff): applies a
 * BSDIFF40 patch to the installed APK through io.sigpipe:jbsdiff.
 */
package com.zupgrade.sdk.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

public class Bsdiff {

    /** Writes newApkPath = oldApkPath patched with patchPath; returns 0. */
    public int applyPatchToOldApk(String oldApkPath, String newApkPath, String patchPath)
            throws IOException, CompressorException, InvalidHeaderException {
        byte[] oldBytes = Files.readAllBytes(Paths.get(oldApkPath));
        byte[] patch = Files.readAllBytes(Paths.get(patchPath));
        try (OutputStream out = new FileOutputStream(newApkPath)) {
            Patch.patch(oldBytes, patch, out);
        }
        return 0;
    }
}
