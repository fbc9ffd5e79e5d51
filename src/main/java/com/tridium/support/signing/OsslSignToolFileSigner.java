/*
 * Signs a file with the osslsigncode command-line tool, using the PKCS#12 file and password from
 * getPfxKey. The three-argument signFile writes the password to a temporary file that the tool
 * reads with -readpass, and writes the signed output to dest. It collects the tool's combined
 * output and throws with that text when the exit code is non-zero. The two-argument signFile signs
 * into a new temporary directory and then copies the result over src, so src is overwritten only
 * after the tool succeeds.
 */
package com.tridium.support.signing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A FileSigner implementation that uses osslsigncode.
 *
 */
public class OsslSignToolFileSigner extends Win32NativeFileSigner {
	public OsslSignToolFileSigner(PrivateKey privateKey, X509Certificate[] certChain) {
		super(privateKey, certChain);
	}
	
	public OsslSignToolFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa) {
		super(privateKey, certChain, tsa);
	}
	
	@Override
	public void signFile(Path src, Path dest, Path signtoolPath) throws Exception {
		PfxKey pfx = getPfxKey();
		// The password file is created before the try block, so the finally block deletes it
		// whether the tool succeeds, fails or cannot start.
		Path passFile = Files.createTempFile("osslsigncode", ".pass");
		try {
		Files.write(passFile, pfx.getPass().getBytes(StandardCharsets.UTF_8));
		// A null signtoolPath falls back to the bare name "osslsigncode", which the operating
		// system resolves through its search path.
		String osslSignToolPath = signtoolPath != null ? signtoolPath.toAbsolutePath().toString() : "osslsigncode";

		ArrayList<String> cmd = new ArrayList<>(Arrays.asList(new String[] {
		  osslSignToolPath, "sign",
		  "-pkcs12", pfx.getKey().toAbsolutePath().toString(),
		  "-readpass", passFile.toAbsolutePath().toString(),
		  "-h", "sha256",
		  "-in", src.toAbsolutePath().toString(), "-out", dest.toAbsolutePath().toString()
		}));
		if(tsa != null) {
			cmd.add("-t");
			cmd.add(tsa.toString());
		}

		ProcessBuilder signtool = new ProcessBuilder(cmd);
		signtool.redirectErrorStream(true);
		
		Process signToolProc = signtool.start();
		BufferedReader stdout = new BufferedReader(new InputStreamReader(signToolProc.getInputStream()));
		// All output is read to the end before waitFor, so the child process cannot stall on a
		// full output pipe.
		String msg = stdout.lines().collect(Collectors.joining("\r\n"));
		

		signToolProc.waitFor();
		if(signToolProc.exitValue() != 0) {
			StringBuilder err = new StringBuilder();
			err.append("Problem signing file file: ");
			for(String arg: cmd) {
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
		} finally {
			Files.deleteIfExists(passFile);
		}
	}
		
	@Override
	public void signFile(Path src, Path signtoolPath) throws Exception {
		// The signed copy keeps the source's file name but sits in a fresh directory, so it cannot
		// clash with src.
		Path tmpOut = Files.createTempDirectory("osslsigncode").resolve(src.getFileName());
		try {
			signFile(src, tmpOut, signtoolPath);
			Files.copy(tmpOut, src, StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e) {
			throw e;
		} finally {
			Files.deleteIfExists(tmpOut);
			// The directory is deleted after the file inside it, because deleteIfExists fails on a
			// directory that is not empty.
			Files.deleteIfExists(tmpOut.getParent());
		}
	}
}
