package com.tridium.support.signing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A basic implementation of a class to verify the signatures of signed .sig
 * files using the signatures generated when signing the file.  This
 * is not meant to be used to programatically verify files during product
 * installation since there is nothing stopping the attacker from replacing
 * both the file and signature.
 *
 */
public class SigFileVerifier extends FileVerifier {
	public SigFileVerifier(PublicKey publicKey) {
		super(publicKey);
	}

	@Override
	public void verifyFile(Path src) {
		// The path and the algorithm must match SigFileSigner, or no signature it writes will
		// verify.
		Path sigFile = Paths.get(src.toAbsolutePath().toString() + SIG_FILE_EXTENSION);
		verifyFile(src, sigFile);
	}

	@Override
	public void verifyFile(Path src, Path sigFile) {
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALG);
			signature.initVerify(publicKey);
			
			byte[] buf = new byte[10240];
			
			try(InputStream in = Files.newInputStream(src)) {
				int count = in.read(buf);
				while (count != -1) {
					signature.update(buf, 0, count);
					count = in.read(buf);
				}
			}
			
			ByteArrayOutputStream sig = new ByteArrayOutputStream();
			try(InputStream in = Files.newInputStream(sigFile)) {
				int count = in.read(buf);
				while (count != -1) {
					sig.write(buf, 0, count);
					count = in.read(buf);
				}
			}
			sig.close();
			
			if(!signature.verify(sig.toByteArray())) {
				throw new SecurityException("signature is invalid");
			}
		} catch(SecurityException se) {
			throw se;
		} catch(Exception e) {
			throw new SecurityException(e);
		}
	}
	
	/**
	 * These duplicate the SigFileSigner constants privately and must be kept equal to them.
	 */
	private static final String SIGNATURE_ALG = "SHA256withRSA";
	private static final String SIG_FILE_EXTENSION = ".sig";	
}
