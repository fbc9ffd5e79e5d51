/*
 * Signs a file's bytes with SHA256withRSA using the inherited private key and writes the raw
 * signature bytes to a separate file. By default that file is the source's absolute path plus
 * ".sig".
 */
package com.tridium.support.signing;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * A FileSigner implementation that signs a file by generating a separate
 * detached signature.  This file will be named the same as the file
 * being signed with a ".sig" extension. 
 *
 */
public class SigFileSigner extends FileSigner {
	public SigFileSigner(PrivateKey privateKey, X509Certificate[] certChain) {
		super(privateKey, certChain);
	}
	
	public SigFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa) {
		super(privateKey, certChain, tsa);
	}

	@Override
	public void signFile(Path src) throws Exception {
		// For example, a.exe in /tmp gets its signature written to /tmp/a.exe.sig.
		Path dest = Paths.get(src.toAbsolutePath().toString() + SIG_FILE_EXTENSION);
		signFile(src, dest);
	}

	@Override
	public void signFile(Path src, Path sigFile) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALG);
		signature.initSign(privateKey);
		
		// The file is read in 10240-byte chunks, so a file of any size is streamed rather than
		// held in memory.
		byte[] buf = new byte[10240];
		byte[] sig = null;
		try(InputStream in = Files.newInputStream(src)) {
			int count = in.read(buf);
			while (count != -1) {
				signature.update(buf, 0, count);
				count = in.read(buf);
			}
			sig = signature.sign();
		}
		// CREATE together with TRUNCATE_EXISTING means an older signature file is overwritten, not
		// appended to.
		Files.write(sigFile, sig, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}
		
	/**
	 * SigFileVerifier declares its own private copies of these two values, and they must stay
	 * equal for verification to work.
	 */
	public static final String SIGNATURE_ALG = "SHA256withRSA";
	public static final String SIG_FILE_EXTENSION = ".sig";	
}
