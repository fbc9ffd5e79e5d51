/*
 * Shared base for signers that run external tools needing a PFX file. On first use for a private
 * key, getPfxKey stores that key and the certificate chain in a PKCS#12 temporary file protected
 * by a random password. It then caches the file and password in a static map, so every signer
 * instance sharing that key reuses them. Subclasses supply the two signFile forms.
 */
package com.tridium.support.signing;

import com.tridium.support.cert.CertTools;

import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class that implements some common functionality for Win32 specific
 * FileSigner implementations.
 *
 */
abstract public class Win32NativeFileSigner extends FileSigner {
	protected Win32NativeFileSigner(PrivateKey privateKey, X509Certificate[] certChain) {
		super(privateKey, certChain);
	}
		
	protected Win32NativeFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa) {
		super(privateKey, certChain, tsa);
	}

	public abstract void signFile(Path src, Path dest, Path signtoolPath) throws Exception; 
	
	public abstract void signFile(Path src, Path signToolPath) throws Exception;
	
	protected PfxKey getPfxKey() throws Exception{ 
		PfxKey pfx = null;
		// Locking the static map means concurrent callers with the same key create only one PFX
		// file.
		synchronized(pfxKeys) {
			// Lookup depends on the PrivateKey's equals and hashCode, so an equal key object hits
			// the cache.
			if(pfxKeys.containsKey(privateKey)) {
				pfx = pfxKeys.get(privateKey);
			} else {
				String pass = CertTools.createRandomPassword();
				Path pfxPath = Files.createTempFile("win32cert", ".pfx");
				KeyStore pfxKeystore = KeyStore.getInstance("PKCS12", "SunJSSE");
				// Loading with null parameters initialises an empty keystore, which KeyStore
				// requires before entries can be added.
				pfxKeystore.load(null, null);
				// The key entry and the whole store use the same password, the single one the
				// external tools are given.
				pfxKeystore.setKeyEntry("pfxkey", privateKey, pass.toCharArray(), certChain);
				// TRUNCATE_EXISTING is needed because createTempFile has already created the file
				// empty.
				try(OutputStream out = Files.newOutputStream(pfxPath, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
					pfxKeystore.store(out, pass.toCharArray());
				}
				pfx = new PfxKey(pfxPath, pass);
				pfxKeys.put(privateKey, pfx);
			}
		}
		return pfx;
	}
	
	protected static class PfxKey {
		public PfxKey(Path key, String pass) {
			this.key = key;
			this.pass = pass;
		}
		
		public Path getKey() { return key; }
		public String getPass() { return pass; }
		
		private Path key;
		private String pass;
	}
	
	private static final Map<PrivateKey,PfxKey> pfxKeys = new HashMap<PrivateKey,PfxKey>();	
}
