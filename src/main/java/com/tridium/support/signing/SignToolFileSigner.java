/*
 * Signs Windows files in place with signtool.exe, using the PFX file and password from getPfxKey.
 * The three-argument signFile copies src to dest and signs dest, leaving src unchanged. The
 * two-argument signFile builds the command and appends /t when a timestamp URL is set. It puts the
 * target path last, runs the tool and throws with the tool's output on a non-zero exit code.
 */
package com.tridium.support.signing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A FileSigner implementation that uses signtool.exe to sign the file
 * in place.  The modified file keeps the same name.
 *
 */
public class SignToolFileSigner extends Win32NativeFileSigner {
	public SignToolFileSigner(PrivateKey privateKey, X509Certificate[] certChain) {
		super(privateKey, certChain);
	}
	
	public SignToolFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa) {
		super(privateKey, certChain, tsa);
	}
	
	@Override
	public void signFile(Path src, Path dest, Path signtoolPath) throws Exception {
		try {
			// REPLACE_EXISTING overwrites any file already at dest, so signing never starts from
			// stale content.
			Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
			signFile(dest, signtoolPath);
		} catch(Exception e) {
			throw e;
		}
	}
		
	/**
	 * Unlike the osslsigncode signer, this method has no default tool path, so signtoolPath must
	 * not be null.
	 */
	public void signFile(Path src, Path signtoolPath) throws Exception {
		PfxKey pfx = getPfxKey();
		ArrayList<String> cmd = new ArrayList<>(Arrays.asList(new String[] {
		  signtoolPath.toAbsolutePath().toString(), "sign", "/f", pfx.getKey().toAbsolutePath().toString(), "/a", "/p", pfx.getPass(),
		}));
		
		if(tsa != null) {
			cmd.add("/t");
			cmd.add(tsa.toString());
		}
		// The file to sign is added only after the optional /t pair, so it stays the final
		// argument.
		cmd.add(src.toAbsolutePath().toString());

		ProcessBuilder signtool = new ProcessBuilder(cmd);
		signtool.redirectErrorStream(true);
		
		Process signToolProc = signtool.start();
		BufferedReader stdout = new BufferedReader(new InputStreamReader(signToolProc.getInputStream()));
		// The output is drained fully before waitFor, so the child cannot block on a full pipe.
		String msg = stdout.lines().collect(Collectors.joining("\r\n"));
		

		signToolProc.waitFor();
		if(signToolProc.exitValue() != 0) {
			StringBuilder err = new StringBuilder();
			err.append("Problem signing file file: ");

			for(String arg: cmd) {
				// The password passed with /p is replaced by **** here, so it does not appear in
				// the exception message.
				if(arg.equals(pfx.getPass())) {
					err.append(" ****");
				} else {
					err.append(" " + arg);
				}
			}
			err.append("\r\n");
			err.append(msg);
			throw new RuntimeException("Failed to sign file " + err);
		}
	}
}
