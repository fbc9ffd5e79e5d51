/*
 * Computes a digest of each file passed through a Gradle copy stream, without copying anything,
 * and records it as Base64 text keyed by the file's relative path, optionally placed under a root
 * prefix. Gradle drives execute, which hands each file to the inner StreamAction; that action
 * opens the content and feeds it through the one shared MessageDigest. Files are processed one
 * after another on that instance, and the map read through getDigests is filled in as they pass.
 */
package com.tridium.gradle.plugins.module.action;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.UncheckedIOException;
import org.gradle.api.internal.file.CopyActionProcessingStreamAction;
import org.gradle.api.internal.file.copy.CopyAction;
import org.gradle.api.internal.file.copy.CopyActionProcessingStream;
import org.gradle.api.internal.file.copy.FileCopyDetailsInternal;
import org.gradle.api.tasks.WorkResult;

public class FileChecksumCopyAction implements CopyAction {
    /**
     * Maps each file path to its Base64 digest; a repeated path overwrites the earlier entry.
     */
    private final Map<String, String> digests = new HashMap<String, String>();

    public Map<String, String> getDigests() {
        return digests;
    }

    private final String root;
    private final MessageDigest digest;

    /**
     * A non-empty root is prepended to each relative path, so root "lib" and file "a/B.class" give
     * the key "lib/a/B.class".
     */
    public FileChecksumCopyAction(MessageDigest digest, String root) {
        this.digest = digest;
        this.root = root;
    }

    public FileChecksumCopyAction(MessageDigest digest) {
        this(digest, "");
    }

    @Override
    public WorkResult execute(CopyActionProcessingStream fileStream) {
        StreamAction action = new StreamAction();
        fileStream.process(action);
        // Reports that work was done even when the stream held no files.
        return new WorkResult() {
            @Override
            public boolean getDidWork() {
                return true;
            }
        };
    }

    private class StreamAction implements CopyActionProcessingStreamAction {
        @Override
        public void processFile(FileCopyDetailsInternal details) {
            // Directories get no digest entry.
            if (details.isDirectory()) {
                return;
            }

            String path;
            if (!root.isEmpty()) {
                path = details.getRelativePath().prepend(root).getPathString();
            } else {
                path = details.getPath();
            }

            try {
                try (InputStream inputStream = details.open()) {
                    calculateChecksum(path, inputStream);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (UnsupportedOperationException usoe) {
                try (InputStream is = new BufferedInputStream(new FileInputStream(details.getFile()))) {
                    calculateChecksum(path, is);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        private void calculateChecksum(String path, InputStream inputStream) throws IOException {
            // Content is fed to the digest in chunks of up to 8192 bytes, so a 20000-byte file
            // takes three updates of 8192, 8192 and 3616 bytes.
            final byte[] buffer = new byte[8192];
            int n = 0;
            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, n);
            }
            // digest() finishes and resets the shared MessageDigest, so the next file starts from
            // a clean state; a 32-byte result encodes to 44 Base64 characters.
            String digestEncoded = Base64.getEncoder().encodeToString(digest.digest());
            digests.put(path, digestEncoded);
        }
    }
}
