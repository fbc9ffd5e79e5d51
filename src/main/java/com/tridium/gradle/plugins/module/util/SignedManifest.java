/*
 * Builds a signature manifest from another manifest's raw bytes, holding Base64 digests of the
 * whole input, its main section and each named section under attribute names prefixed with the
 * digest algorithm. generateSigFile stamps the main attributes, digests the full input, then
 * splits the bytes into sections with getNextSectionEnd, names each with extractSectionName and
 * digests it. The one MessageDigest is reused for every digest, relying on digest() resetting it
 * after each. Each parse call writes into the same manifest.
 */
package com.tridium.gradle.plugins.module.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.gradle.api.UncheckedIOException;

/**
 * Builds a signature manifest holding digests of a given manifest and its sections.
 *
 */
public class SignedManifest {
    public SignedManifest(MessageDigest digest) {
        this.digest = digest;
    }

    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Serialises the current manifest into memory; an I/O error is rethrown unchecked.
     */
    public byte[] getManifestBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            manifest.write(baos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return baos.toByteArray();
    }

    public void parse(InputStream in) throws IOException {
        byte[] mfBytes = IOUtils.toByteArray(in);
        parse(mfBytes);

    }

    public void parse(byte[] bytes) {
        generateSigFile(bytes);
    }

    private void generateSigFile(byte[] mfBytes) {
        Attributes mainAttributes = manifest.getMainAttributes();

        mainAttributes.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");

        String version = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");

        mainAttributes.putValue("Created-By", version + " (" + javaVendor + ')');

        mainAttributes.putValue(digest.getAlgorithm() + "-Digest-Manifest", getManifestDigest(mfBytes));

        Map<String, Attributes> digests = getManifestEntryDigests(mfBytes);

        // Taking the main-section digest out keeps it from the named entries copied below, since
        // it is stored as a main attribute instead.
        Attributes mainAttributeDigest = digests.remove(MAIN_ATTR_NAME);

        mainAttributes.putValue(digest.getAlgorithm() + "-Digest-Manifest-Main-Attributes",
        mainAttributeDigest.getValue(digest.getAlgorithm() + "-Digest"));

        Map<String, Attributes> entries = manifest.getEntries();

        for (Map.Entry<String, Attributes> entry : digests.entrySet()) {
            entries.put(entry.getKey(), entry.getValue());
        }
    }

    private String getManifestDigest(byte[] mfBytes) {
        digest.update(mfBytes, 0, mfBytes.length);

        return Base64.getEncoder().encodeToString(digest.digest());
    }

    private Map<String, Attributes> getManifestEntryDigests(byte[] mfBytes) {
        int offset = 0;
        Map<String, Attributes> digests = new HashMap<>();

        // Each pass measures from offset to the next section end and advances by that length;
        // sections without a name are skipped without a digest. The loop ends at the end of the
        // bytes or when offset becomes negative, which follows a -1 from getNextSectionEnd.
        while (offset < mfBytes.length && offset > -1) {
            int len = getNextSectionEnd(mfBytes, offset) - offset;
            String sectionName = extractSectionName(mfBytes, offset, len);

            if (sectionName != null) {
                digest.update(mfBytes, offset, len);

                String digestString = Base64.getEncoder().encodeToString(digest.digest());

                Attributes attr = new Attributes();

                attr.putValue(digest.getAlgorithm() + "-Digest", digestString);

                digests.put(sectionName, attr);
            }

            offset += len;
        }

        return digests;
    }

    private static String extractSectionName(byte[] mfBytes, int offset, int len) {
        String name;
        if (offset == 0) {
            name = SignedManifest.MAIN_ATTR_NAME;
        } else if (isNameAttr(mfBytes, offset, len)) {
            // Length runs from the section start through the byte before the first line break; the
            // six bytes matched by isNameAttr are then dropped, leaving only the value.
            int nameLen = getEndOfFirstLine(mfBytes, offset) - offset + 1;
            StringBuilder nameBuilder = new StringBuilder(len);
            nameBuilder.append(new String(mfBytes, offset + 6, nameLen - 6, StandardCharsets.UTF_8));
            int i = offset + nameLen;
            // Steps past the line ending: two bytes if the byte here equals 13, otherwise one.
            i += mfBytes[i] == 13 ? 2 : 1;
            // Append continuation lines of a wrapped name
            while ((i - offset < len) && mfBytes[i++] == 32) {
                int wrapStart = i;
                while ((i - offset < len) && mfBytes[i++] != 10) {
                }
                int wrapLen = i - wrapStart - (mfBytes[i - 2] == 13 ? 2 : 1);
                nameBuilder.append(new String(mfBytes, wrapStart, wrapLen, StandardCharsets.UTF_8));
            }
            name = nameBuilder.toString();
        } else {
            name = null;
        }

        return name;
    }

    private static boolean isNameAttr(byte[] bytes, int start, int len) {
        // Needs more than six bytes and matches the first six against fixed values, accepting
        // either of two values in each of the first four positions.
        return len > 6 && (bytes[start] == 78 || bytes[start] == 110) && (bytes[start + 1] == 97 || bytes[start + 1] == 65) && (bytes[start + 2] == 109 || bytes[start + 2] == 77) && (bytes[start + 3] == 101 || bytes[start + 3] == 69) && bytes[start + 4] == 58 && bytes[start + 5] == 32;
    }

    private static int getEndOfFirstLine(byte[] mfBytes, int offset) {
        int len = mfBytes.length;

        for (int i = offset; i < len; ++i) {
            if (mfBytes[i] == 13 || mfBytes[i] == 10) {
                return i - 1;
            }
        }

        return -1;
    }

    /**
     * Returns the index just past a break that closes a blank line, or past a break on the final
     * byte, so each section includes its terminating blank line; 13 followed by 10 counts as one
     * break. Since allBlank starts true, a break at offset ends the section at once. Returns -1 if
     * neither occurs.
     */
    private static int getNextSectionEnd(byte[] mfBytes, int offset) {
        int len = mfBytes.length;
        boolean allBlank = true;

        for (int i = offset; i < len; ++i) {
            switch (mfBytes[i]) {
                case 10:
                    if ((allBlank || i == len - 1)) {
                        return i + 1;
                    }

                    allBlank = true;
                    break;
                case 13:
                    if (i + 1 < len && mfBytes[i + 1] == 10) {
                        i++;
                    }

                    if ((allBlank || i == len - 1)) {
                        return i + 1;
                    }

                    allBlank = true;
                    break;
                default:
                    allBlank = false;
            }
        }

        return -1;
    }

    private final Manifest manifest = new Manifest();
    private final MessageDigest digest;
    private static final String MAIN_ATTR_NAME = "Manifest-Main-Attributes";
}
