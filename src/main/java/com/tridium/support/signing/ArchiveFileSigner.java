package com.tridium.support.signing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Creates a signed version of an archive file (TAR, ZIP, JAR, optionally GZIP compressed)
 */
public class ArchiveFileSigner extends FileSigner
{
  public ArchiveFileSigner(PrivateKey privateKey, X509Certificate[] certChain)
  {
    super(privateKey, certChain);
  }
  public ArchiveFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa)
  {
    super(privateKey, certChain, tsa);
  }

  /**
   * Generates a signature and applies it to an archive file.  The original file is replaced by this signed version
   * if there is no issue during the process. A temporary file is used for extra working space during the signing
   * process.
   *
   * @param src  File path to the archive file that will receive the signature
   * @param sigName Name to be used as the sf file name
   * @throws Exception  Errors encountered while signing the file are thrown for error handling at the caller
   */
  public void signFile(Path src, String sigName) throws Exception
  {
    // The signed copy is built in a temporary file first, so src is left untouched unless signing
    // completes.
    Path dest = Files.createTempFile("signjar_", ".working");
    try
    {
      signFile(src, dest, sigName);
    }
    catch (Exception e)
    {
      // At this point src has not been moved, so removing the partial output is the only cleanup
      // needed.
      Files.deleteIfExists(dest);
      throw e;
    }
    // Rename source file to <srcFile>.bu
    Path bu = src.resolveSibling(src.getFileName() + ".bu");
    // The original is moved aside rather than overwritten, so it can be put back if the next move
    // fails.
    Files.move(src, bu, StandardCopyOption.REPLACE_EXISTING);
    try
    {
      // Rename temporary file to source file name
      Files.move(dest, src, StandardCopyOption.REPLACE_EXISTING);
    }
    catch(Exception e)
    {
      // Move failed. Restore the original file to its old name.
      Files.move(bu, src, StandardCopyOption.REPLACE_EXISTING);
      // The original is restored before the failure propagates. The finally block then finds no
      // backup to delete.
      throw e;
    }
    // Clean up backup
    finally { Files.deleteIfExists(bu);}
  }

  /**
   * Generates a signature and applies it to an archive file.  This method does not modify the source file; it
   * produces a signed version of the archive at the provided destination file.
   *  @param src  File path to the archive file that will receive the signature
   * @param dest File path where the signed archive will be written.
   * @param sigName Name to be used as the sf file name
   * @throws Exception  Errors encountered while signing the file are thrown for error handling at the caller
   */
  public void signFile(Path src, Path dest, String sigName) throws Exception { signFile(src, dest, sigName, ""); }
  /**
   * Generates a signature and applies it to an archive file.  This method does not modify the source file; it
   * produces a signed version of the archive at the provided destination file.
   *  @param src  File path to the archive file that will receive the signature
   * @param dest File path where the signed archive will be written.
   * @param sigName Name to be used as the sf file name
   * @param sigRoot Root directory prefix used for the META-INF paths and the entries to digest
   * @throws Exception  Errors encountered while signing the file are thrown for error handling at the caller
   */
  public void signFile(Path src, Path dest, String sigName, String sigRoot) throws Exception
  {
    boolean fullDigest = true;

    Manifest manifest = new Manifest(); // For in memory MF file
    byte[] mfBytes = null; // Original MANIFEST.MF file for .SF generation
    boolean wasSigned = false; // Was the original manifest signed prior
    boolean mfModified = false; // Does the manifest need updated
    // One MessageDigest is shared by every digest step. Each digest() call resets it, so each
    // computation must end with digest() before the next one starts.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The key algorithm becomes the block file extension. For example, sigName "my.key" with an
    // RSA key and an empty sigRoot gives META-INF/MY_KEY.SF and META-INF/MY_KEY.RSA.
    String keyAlg = privateKey.getAlgorithm();
    // Master signature file name, without .Rsa or .Dsa and sigRoot
    String sigFileBaseName = getSigFileName(sigName);
    // Signature file
    String sfFileName = sigRoot + "META-INF/" + sigFileBaseName + ".SF";
    // Signed block file, RSA or Ec
    String bkFileName = sigRoot + "META-INF/" + sigFileBaseName + '.' + keyAlg;

    ArchiveEntry mfEntry  = null;
    // Gzip is detected once, and every later stream over src reuses this flag.
    boolean isGzipped = ArchiveStreamUtil.isGzipped(src.toFile());

    // Reads the MANIFEST.MF if it exists
    try(ArchiveInputStream mfInput = ArchiveStreamUtil.getArchiveInputStream(src.toFile(),isGzipped))
    {
      ArchiveEntry entry;
      while((entry=mfInput.getNextEntry()) !=null)
      {
        // This pass only locates the manifest, matching its name case-insensitively. Archive
        // streams read forward only, so each later pass reopens src.
        if(entry.getName().equalsIgnoreCase(sigRoot+"META-INF/MANIFEST.MF"))
        {
          mfEntry = entry;
          mfBytes = getBytes(mfInput);
          manifest.read(new ByteArrayInputStream(mfBytes));
          break;
        }
      }
    }

    String archiverName;
    try(ArchiveInputStream input = ArchiveStreamUtil.getArchiveInputStream(src.toFile(), isGzipped);)
    {
      // Only jar, zip and tar are recognised. For any other type this is null and
      // createArchiveEntry throws NullPointerException.
      archiverName = ArchiveStreamUtil.getArchiverName(input);
      // Create a new MANIFEST.MF
      if(mfEntry==null)
      {
        // Write header info into metadata as quick replacement tag if manifest is missing
        Attributes mainAttr = manifest.getMainAttributes();
        // A manifest is synthesised only when none was found. mfModified forces it to be
        // serialised and written.
        mainAttr.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        String javaVendor = System.getProperty("java.vendor");
        String jdkVersion = System.getProperty("java.version");
        mainAttr.putValue("Created-By", jdkVersion + " (" + javaVendor + ')');
        mfModified = true;
        mfEntry = ArchiveStreamUtil.createArchiveEntry(archiverName, sigRoot+"META-INF/MANIFEST.MF");
      }
      ArchiveEntry entry;
      // Fill MANIFEST.MF with the digests of all files in scope
      String upperRoot = sigRoot.toUpperCase();
      while ((entry = input.getNextEntry()) !=null)
      {
        // Directories, the manifest and existing .SF/.DSA/.RSA/.EC files under META-INF are not
        // digested. The name is uppercased so these checks ignore case.
        String name = entry.getName().toUpperCase();
        if (!entry.isDirectory() && name.startsWith(upperRoot+"META-INF/") && name.endsWith(".SF"))
          wasSigned = true;
        if(!entry.isDirectory() && !name.equals(upperRoot+"META-INF/MANIFEST.MF") &&
          !(name.startsWith(upperRoot+"META-INF/") && (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC"))))
        {
          name = entry.getName();
          // Only entries below sigRoot are digested, and the sigRoot directory entry itself is
          // skipped. An empty sigRoot matches every entry.
          if (name.startsWith(sigRoot) && !name.equals(sigRoot))
          {
            // Strip off the root from the entry name
            String relName = name.substring(sigRoot.length());
            // An existing section is rewritten only if its digest changed. A missing section is
            // always added.
            if (manifest.getAttributes(relName) != null)
            {
              if (updateDigest(relName, manifest, input, digest)) mfModified = true;
            } else
            {
              addDigest(relName, manifest, input, digest);
              mfModified = true;
            }
          }
        }
      }
      // Create a new ArchiveEntry for the new manifest with size
      if(mfModified)
      {
        // A fresh entry is used so its size is taken from the rewritten bytes below and not from
        // the source entry.
        mfEntry = ArchiveStreamUtil.createArchiveEntry(archiverName, sigRoot+"META-INF/MANIFEST.MF");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        manifest.write(bos);
        if(wasSigned) // Make sure the original manifest match what is in the sigfile
        {
          byte[] newBytes = bos.toByteArray();
          if(mfBytes!=null)
          {
            // The original main-section bytes are kept verbatim, because Manifest.write may
            // reorder or rewrap them.
            int newMainEnd = getNextSectionEnd(newBytes, 0);
            int origMainEnd = getNextSectionEnd(mfBytes, 0);
            if(newMainEnd==origMainEnd) // Preserve the exact bytes of the original main attributes section
              System.arraycopy(mfBytes, 0, newBytes, 0, origMainEnd);
            else
            {
              // Preserve original main section in new manifest bytes
              byte[] lastBytes = new byte[origMainEnd + newBytes.length - newMainEnd];
              // Example: origMainEnd 40, newMainEnd 36 and 100 new bytes give 40 + (100 - 36) =
              // 104 bytes, the old main section followed by the new entry sections.
              System.arraycopy(mfBytes, 0, lastBytes, 0, origMainEnd);
              // Copy in the new sections
              System.arraycopy(newBytes, newMainEnd, lastBytes, origMainEnd, newBytes.length - newMainEnd);
              newBytes = lastBytes;
            }
          }
          mfBytes = newBytes;
        }
        else mfBytes = bos.toByteArray();
      }
    }
    // SigFile
    Manifest sigFile = generateSigFile(mfBytes, digest);

    // Write the signature to file
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    sigFile.write(bos);
    // These exact bytes are both signed and written to the archive, so they must not be serialised
    // again in between.
    byte[] sfBytes = bos.toByteArray();

    // The block is a signature over sfBytes; tsa may be null.
    byte[] bkBytes = SigningUtil.generateSignature(sfBytes, tsa, privateKey, certChain);

    // Now write the new signed archive file
    try (ArchiveOutputStream out = ArchiveStreamUtil.getArchiveOutputStream(dest.toFile(), isGzipped, archiverName))
    {
      // Write the corresponding META-INF/
      out.putArchiveEntry(ArchiveStreamUtil.createArchiveEntry(archiverName, sigRoot+"META-INF/"));
      // The directory entry carries no data. META-INF/ and MANIFEST.MF are written first because
      // JarInputStream only finds the manifest among the leading entries.
      out.closeArchiveEntry();

      // Write MANIFEST.MF data including size to the signed archive file
      ArchiveStreamUtil.setSize(mfEntry, mfBytes.length);
      // The size must be set before putArchiveEntry, because a tar header records it up front and
      // the stream rejects writing more bytes than that.
      out.putArchiveEntry(mfEntry);
      out.write(mfBytes);
      out.closeArchiveEntry();

      // Create the SigFile and signature block entries
      ArchiveEntry sfFile = ArchiveStreamUtil.createArchiveEntry(archiverName, sfFileName);
      ArchiveEntry bkFile = ArchiveStreamUtil.createArchiveEntry(archiverName, bkFileName);

      // Both new entries share one timestamp. Jar entries pass setTime because JarArchiveEntry is
      // a ZipArchiveEntry.
      long time = System.currentTimeMillis();
      ArchiveStreamUtil.setTime(sfFile, time);
      ArchiveStreamUtil.setTime(bkFile, time);

      // Write SigFile byte data to result archive file
      ArchiveStreamUtil.setSize(sfFile, sfBytes.length);
      out.putArchiveEntry(sfFile);
      out.write(sfBytes);
      out.closeArchiveEntry();
      // Write the SigFileBlock data to result archive file
      ArchiveStreamUtil.setSize(bkFile, bkBytes.length);
      out.putArchiveEntry(bkFile);
      out.write(bkBytes);
      out.closeArchiveEntry();

      // Copy any existing signature files, but the ones just written in their place
      try(ArchiveInputStream sigInput = ArchiveStreamUtil.getArchiveInputStream(src.toFile(), isGzipped))
      {
        ArchiveEntry entry;
        while ((entry = sigInput.getNextEntry()) != null)
        {
          String name = entry.getName();
          if (name.startsWith(sigRoot+"META-INF/") && !name.equalsIgnoreCase(sfFileName) && !name.equalsIgnoreCase(bkFileName) &&
            (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC")))
            writeEntry(entry, sigInput, out);
        }
      }
      // Write all the original non metadata files to the signed archive file
      try (ArchiveInputStream input = ArchiveStreamUtil.getArchiveInputStream(src.toFile(), isGzipped))
      {
        ArchiveEntry entry;
        // All remaining entries are copied in source order, skipping the manifest, the META-INF/
        // directory and the signature files already written.
        while ((entry = input.getNextEntry()) != null)
        {
          String name = entry.getName();
          if (!name.equals(sigRoot+"META-INF/MANIFEST.MF") && !name.equals(sigRoot+"META-INF/") &&
            !(name.startsWith(sigRoot+"META-INF/") && (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC"))))
            writeEntry(entry, input, out);
        }
      }
    }
  }

  /**
   * Returns a byte array representation of the supplied InputStream of a single archive entry
   *
   * @param in  ArchiveInputStream positioned at a single entry
   * @return Contents of the input stream as a byte array
   * @throws IOException Read errors are thrown
   */
  private static byte[] getBytes(ArchiveInputStream in) throws IOException
  {
    // Reading stops at the end of the current entry, not the end of the archive.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer, 0, buffer.length)) != -1)
      baos.write(buffer, 0, n);

    return baos.toByteArray();
  }

  /**
   * Updates the digest value on the given entry in the Manifest and returns true if those values were modified
   *
   * @param entryName Name of the given entry in the Manifest
   * @param manifest  Manifest gives the entry and contains the digest
   * @param in  Entry input stream used to calculate the digest value
   * @param digest  Digest object to gather the value
   * @return boolean based on whether digest vales were modified
   */
  private static boolean updateDigest(String entryName, Manifest manifest, ArchiveInputStream in, MessageDigest digest) throws IOException
  {
    // The caller has already checked that this section exists, so attributes is not null.
    Attributes attributes = manifest.getAttributes(entryName);

    String base64Digest = getDigest(in, digest);
    String digestName = digest.getAlgorithm() + "-Digest";
    String digestStr = attributes.getValue(digestName);
    // Returning false for an unchanged digest lets an unmodified archive keep mfModified false and
    // reuse its manifest bytes.
    if (!base64Digest.equalsIgnoreCase(digestStr))
    {
      attributes.putValue(digestName, base64Digest);
      return true;
    }
    return false;
  }

  /**
   * Returns a base64 encoded string representing the given digest of the reference ArchiveInputStream
   *
   * @param in  ArchiveInputStream representing a single entry in an archive file
   * @param digest  MessageDigest object that will be given input data to be digested
   * @return Base64 string encoded from the digested byte array data
   * @throws IOException Read errors from the stream are thrown to the caller
   */
  private static String getDigest(ArchiveInputStream in, MessageDigest digest) throws IOException
  {
    // This consumes the rest of the current entry, so the same entry cannot be copied afterwards
    // from this stream.
    byte[] buffer = new byte[8192];
    int n = 0;
    while ((n = in.read(buffer, 0, buffer.length)) != -1)
      digest.update(buffer, 0, n);

    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * Adds an entry to the given manifest and updates it with the supplied digest byte array data
   *
   * @param entryName Name of the new entry in Manifest
   * @param manifest  Working Manifest object that will receive the new entry
   * @param in  ArchiveInputStream containing the data to be digested generating entry digest values
   * @param digest  Digest object that will digest data
   * @throws IOException  Read errors are thrown as IOExceptions for caller to handle
   */
  private static void addDigest(String entryName, Manifest manifest, ArchiveInputStream in, MessageDigest digest)
    throws IOException
  {
    String base64Digest = getDigest(in, digest);
    Attributes attributes = new Attributes();
    String digestName = digest.getAlgorithm() + "-Digest";
    attributes.putValue(digestName, base64Digest);

    // An existing section with the same name is replaced.
    manifest.getEntries().put(entryName, attributes);
  }

  /**
   * The source entry is reused as is, keeping its size and time. It must be of the output's
   * format, and in must be positioned at that entry.
   */
  private static void writeEntry(ArchiveEntry entry, ArchiveInputStream in, ArchiveOutputStream out)
    throws IOException
  {
    out.putArchiveEntry(entry);

    byte[] buffer = new byte[8192];
    int n = 0;

    while ((n = in.read(buffer, 0, buffer.length)) != -1)
      out.write(buffer, 0, n);

    out.closeArchiveEntry();
  }

  /**
   * Finds the end of the section (blank line or end of data) in the manifest byte array data starting at an offset
   *
   * @param mfBytes Manifest file data in byte array
   * @param offset Offset to start searching
   * @return Index just past the section end.  -1 if not found
   */
  private static int getNextSectionEnd(byte[] mfBytes, int offset)
  {
    // A section ends at the first empty line; CRLF counts as one line break. Example: "A:
    // b\n\nName: x\n" from offset 0 returns 6. A line break on the final byte also ends the
    // section, and data with no line break left returns -1.
    int len = mfBytes.length;
    boolean allBlank = true;

    for (int i = offset; i < len; i++)
      switch (mfBytes[i])
      {
        case '\r':
          if (i + 1 < len && mfBytes[i + 1] == '\n') i++;
          if (allBlank || i == len - 1) return i + 1;
          else allBlank = true;
          break;
        case '\n':
          if (allBlank || i == len - 1) return i + 1;
          else allBlank = true;
          break;
        default:
          allBlank = false;
          break;
      }
    return -1;
  }
  /**
   * Generates a SigFile from the supplied MANIFEST.MF bytearray and Digest object.
   *
   * @param mfBytes  MANIFEST.MF in a byte array
   * @param digest MessageDigest object
   * @return SigFile (Manifest)
   */
  private static Manifest generateSigFile(byte[] mfBytes, MessageDigest digest)
  {
    // Create signature file
    Manifest sigFile = new Manifest();
    Attributes mainAttributes = sigFile.getMainAttributes();

    mainAttributes.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");
    String version  = System.getProperty("java.version");
    String javaVendor = System.getProperty("java.vendor");
    mainAttributes.putValue("Created-By", version + " (" + javaVendor + ')');

    mainAttributes.putValue(digest.getAlgorithm() +
      "-Digest-Manifest", getManifestDigest(mfBytes, digest));

    Map<String, Attributes> digests = getManifestEntryDigests(mfBytes, digest);
    Attributes mainAttributeDigest = digests.remove("Manifest-Main-Attributes");

    mainAttributes.putValue(digest.getAlgorithm() +
      "-Digest-Manifest-Main-Attributes", mainAttributeDigest.getValue(digest.getAlgorithm() + "-Digest"));

    Map<String, Attributes> entries = sigFile.getEntries();
    for (Map.Entry<String, Attributes> entry : digests.entrySet())
      entries.put(entry.getKey(), entry.getValue());
    return sigFile;
  }

  /**
   * Generates mapping of digests for all sections in the supplied MANIFEST.MF bytearray.
   *
   * @param mfBytes  MANIFEST.MF in a byte array
   * @param digest MessageDigest object
   * @return Map of section names to their digest attributes
   */
  private static Map<String, Attributes> getManifestEntryDigests(byte[] mfBytes, MessageDigest digest)
  {
    Map<String, Attributes> digests = new HashMap<>();
    int len = 0;
    // A -1 section end makes len negative and offset -1, which ends the loop. Example: offset 10
    // gives len -11 and offset -1.
    for (int offset = 0; offset < mfBytes.length && offset > -1; offset += len)
    {
      String digestString;
      len = getNextSectionEnd(mfBytes, offset) - offset;
      String sectionName = extractSectionName(mfBytes, offset, len);

      if (sectionName != null)
      {
        // The digested range includes the section's terminating blank line.
        digest.update(mfBytes, offset, len);
        digestString = Base64.getEncoder().encodeToString(digest.digest());
        Attributes attr = new Attributes();
        attr.putValue(digest.getAlgorithm() + "-Digest", digestString);
        digests.put(sectionName, attr);
      }
    }
    return digests;
  }

  /**
   * Extracts the name of the manifest attribute in the provided section of byte array data
   *
   * @param mfBytes  bytearray file data
   * @param offset  Section start index (0 returns Manifest Main Attributes section name)
   * @param len Section length index (~7 / 1 line min) used to return null responses based on lack of a name attribute
   * @return String name of the next Name Attribute in the manifest byte array data
   */
  private static String extractSectionName(byte[] mfBytes, int offset, int len)
  {
    // The main section is always the first section, and generateSigFile removes it from the map
    // under this name.
    if (offset == 0)
      return "Manifest-Main-Attributes";

    // Sections that do not start with a Name attribute get no digest.
    if (!isNameAttr(mfBytes, offset, len))
      return null;

    // Next line is not truncated (in bytes), so okay to assume
    // number of bytes in one line is the same as the number of characters.
    int nameLen = getEndOfFirstLine(mfBytes, offset) - offset + 1;
    StringBuilder nameBuilder = new StringBuilder(len);
    // The name follows the 6 bytes "Name: ". Example: "Name: a/b.class\r\n" at offset 100 gives a
    // line end of 114, nameLen 15 and 9 bytes read from 106.
    nameBuilder.append(new String(mfBytes, offset + 6, nameLen - 6, StandardCharsets.UTF_8));

    int i = offset + nameLen;
    // This skips CRLF or LF after the first line.
    i += (mfBytes[i] == '\r') ? 2 : 1;
    // Append continuation lines, which start with a space
    while (i - offset < len && mfBytes[i++] == ' ')
    {
      int wrapStart = i;
      while ((i - offset < len) && (mfBytes[i++] != '\n')) ;
      // The continuation text excludes its trailing LF or CRLF.
      int wrapLen = i - wrapStart - ((mfBytes[i - 2] == '\r') ? 2 : 1);
      nameBuilder.append(new String(mfBytes, wrapStart, wrapLen, StandardCharsets.UTF_8));
    }
    return nameBuilder.toString();
  }

  /**
   * Determines whether an attribute name follows the byte pattern for a name. Note: Only the first 6 characters are
   * checked, so this condition will be satisfied for truncated name attributes.
   *
   * @param bytes  Attribute byte array
   * @param start  Start of the bytes
   * @param end  Number of bytes to consider (~7 / 1 line min) used to return null responses based on lack of name attribute
   * @return boolean
   */
  private static boolean isNameAttr(byte[] bytes, int start, int end)
  {
    // At least 7 bytes are required: "Name: " plus one name character. "Name" is matched in any
    // case, but ": " must match exactly.
    if (end <= 6)
      return false;

    return (bytes[start] == 'N' || bytes[start] == 'n')
      && (bytes[start + 1] == 'a' || bytes[start + 1] == 'A')
      && (bytes[start + 2] == 'm' || bytes[start + 2] == 'M')
      && (bytes[start + 3] == 'e' || bytes[start + 3] == 'E')
      && bytes[start + 4] == ':'
      && bytes[start + 5] == ' ';
  }

  /**
   * Gets the index of the last byte of the first line
   *
   * @param mfBytes bytearray of the file
   * @param offset  Index offset where to begin the search
   * @return index of the byte before the first line break found or -1 if not found
   */
  private static int getEndOfFirstLine(byte[] mfBytes, int offset)
  {
    int len = mfBytes.length;
    for (int i = offset; i < len; i++)
      if (mfBytes[i] == '\r' || mfBytes[i] == '\n')
        return i - 1;
    // Returns offset - 1 when the line break is at offset itself.
    return -1;
  }

  /**
   * Returns the Base64 Encoded digest value for the givin byte array
   *
   * @param mfBytes MANIFEST.MF data in bytes
   * @param digest  Digest object
   * @return String base64 version of the digest
   */
  private static String getManifestDigest(byte[] mfBytes, MessageDigest digest)
  {
    // This digests the whole manifest exactly as written to the archive.
    digest.update(mfBytes, 0, mfBytes.length);
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * Converts an alias to a valid signature file name
   *
   * The converted name will have a maximum of 8 characters consisting only of A-Z, 0-9, - and _
   *
   * @param alias Original alias of keystore entry used for signing
   * @return Signature file base name
   */
  private static String getSigFileName(String alias)
  {
    // Example: "my.signer-1" is cut to "my.signe", uppercased to "MY.SIGNE" and becomes
    // "MY_SIGNE". An empty alias yields an empty base name.
    String baseName;
    // Restrict length to 8 characters at most
    if (alias.length() > 8)
      baseName = alias.substring(0, 8);
    else
      baseName = alias;

    // Limit the characters to A-Z, 0-9 , - and _
    StringBuilder builder = new StringBuilder(baseName.length());
    baseName = baseName.toUpperCase();
    for (int j = 0; j < baseName.length(); j++)
    {
      char c = baseName.charAt(j);
      if ((c >= 'A' && c <= 'Z') || (c >= '0' && c<= '9') || c == '-' || c == '_')
        builder.append(c);
      else
        builder.append('_');
    }
    return builder.toString();
  }

  /**
   * Utility class to handle operations on archives that is common for `tar` `zip` and `jar` files
   */
  private static class ArchiveStreamUtil
  {
    /**
     * Gets the archiver name matching the type of the input stream
     *
     * @param in ArchiveInputStream
     * @return archiver name or null if InputStream type is not supported
     */
    public static String getArchiverName(ArchiveInputStream in)
    {
      // Jar is tested before zip because JarArchiveInputStream is a ZipArchiveInputStream.
      if(in instanceof JarArchiveInputStream)
        return "jar";
      else if(in instanceof ZipArchiveInputStream)
        return "zip";
      else if(in instanceof TarArchiveInputStream)
        return "tar";
      return null;
    }

    /**
     * Creates the build-in ArchiveEntry corresponding to ArchiverName and ArchiveEntry name
     *
     * @param archiverName Archiver name of the archive file
     * @param entryName Name of the entry
     * @return The ArchiveEntry or null if the ArchiverName is not supported
     */
    public static ArchiveEntry createArchiveEntry(String archiverName, String entryName)
    {
      ArchiveEntry result = null;
      if(archiverName.equals("jar"))
        result = new JarArchiveEntry(entryName);
      else if(archiverName.equals("zip"))
        result = new ZipArchiveEntry(entryName);
      else if(archiverName.equals("tar"))
        result = new TarArchiveEntry(entryName);
      // Null for other types; setSize and setTime then throw InvalidParameterException.
      return result;
    }

    /**
     * Gets an InputStream corresponding to the given file
     *
     * @param file Target File
     * @param isGzipped  Determine if the File is already compressed
     * @return The corresponding ArchiveInputStream
     * @throws IOException Is there is a problem in reading the file
     * @throws ArchiveException If the archive type is not supported
     */
    public static ArchiveInputStream getArchiveInputStream(File file, boolean isGzipped) throws IOException, ArchiveException
    {
      FileInputStream fin = new FileInputStream(file);
      try
      {
        InputStream in;
        if (isGzipped)
          in = new BufferedInputStream(new GZIPInputStream(fin));
        else
          in = new BufferedInputStream(fin);

        // ArchiveStreamFactory needs a mark-supporting stream to detect the format, hence the
        // BufferedInputStream.
        return new ArchiveStreamFactory().createArchiveInputStream(in);
      }
      catch (IOException | RuntimeException e)
      {
        fin.close();
        throw e;
      }
    }

    /**
     * Gets an OutputStream corresponding to the given file
     *
     * @param file Target File
     * @param isGzipped Determine if the File is already compressed
     * @param archiverName Archiver name of the output archive
     * @return The corresponding ArchiveOutputStream
     * @throws IOException Is there is a problem in writing the file
     * @throws ArchiveException If the archive type is not supported
     */
    public static ArchiveOutputStream getArchiveOutputStream(File file, boolean isGzipped, String archiverName) throws IOException, ArchiveException
    {
      OutputStream out;
      if (isGzipped)
        out = new GZIPOutputStream(new FileOutputStream(file));
      else
        out = new FileOutputStream(file);
      // The output is gzipped only when the source was, so compression is preserved.
      return new ArchiveStreamFactory().createArchiveOutputStream(archiverName, out);
    }

    /**
     * Attempts to read the file as a gzip archive
     *
     * @param file  File to check
     * @return boolean test result
     * @throws IOException when can't determine if the File is compressed
     */
    public static boolean isGzipped(File file) throws IOException
    {
      try(FileInputStream fin = new FileInputStream(file))
      {
        // The GZIPInputStream constructor reads the header and throws ZipException on a wrong
        // magic number. An empty file throws EOFException, which propagates.
        new GZIPInputStream(fin).close();
        return true;
      }
      catch (ZipException ze)
      {
        return false;
      }
    }

    /**
     * The metadata timestamp might include environment specific values that we want to override.
     * We remove that information from these two formats
     *
     * @param entry Entry in the archive file
     * @param time Value to set the timestamp to
     */
    public static void setTime(ArchiveEntry entry, long time)
    {
      if(entry instanceof ZipArchiveEntry)
        ((ZipArchiveEntry)entry).setTime(time);
      else if(entry instanceof TarArchiveEntry)
        ((TarArchiveEntry) entry).setModTime(time);
      else
        throw new InvalidParameterException("ZipArchiveEntry or TarArchiveEntry required to set time");
    }

    /**
     * Sets the size of a zip or tar entry
     *
     * @param entry Entry in the archive file
     * @param size Value to set the size to
     */
    public static void setSize(ArchiveEntry entry, long size)
    {
      // Jar entries pass as ZipArchiveEntry instances.
      if(entry instanceof ZipArchiveEntry)
        ((ZipArchiveEntry)entry).setSize(size);
      else if(entry instanceof TarArchiveEntry)
        ((TarArchiveEntry) entry).setSize(size);
      else
        throw new InvalidParameterException("ZipArchiveEntry or TarArchiveEntry required to set time");
    }
  }
}
