package com.tellevel.xmppservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import config.CertTrustStore;

/**
 * Trusts what the platform trusts plus the certificates in its own key store. A chain it refused is
 * kept (getAcceptedIssuers) so the user can be asked; checkClientTrusted(chain) accepts that chain and writes
 * the key store to its file, from which the next start loads it.
 */
public class CertificateTrustStore implements CertTrustStore {
	private final KeyStore keyStore;
	private final File file;
	private X509Certificate[] refused;

	public CertificateTrustStore(File file) throws GeneralSecurityException, IOException {
		this.file = file;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
			keyStore.load(in, new char[0]);
		}
	}

	@Override
	public synchronized void checkServerTrusted(String auth, X509Certificate[] chain) throws CertificateException {
		try {
			if (keyStore.getCertificateAlias(chain[0]) != null) {
				return;
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					((X509TrustManager) manager).checkServerTrusted(chain, auth);
					refused = null;
					return;
				}
			}
			throw new CertificateException("no trust manager");
		} catch (CertificateException e) {
			refused = chain;
			throw e;
		} catch (GeneralSecurityException e) {
			refused = chain;
			throw new CertificateException(e);
		}
	}

	@Override
	public synchronized void checkClientTrusted(X509Certificate[] chain) {
		try {
			keyStore.setCertificateEntry("accepted-" + keyStore.size(), chain[0]);
			try (OutputStream out = new FileOutputStream(file)) {
				keyStore.store(out, new char[0]);
			}
			refused = null;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized X509Certificate[] getAcceptedIssuers() {
		return refused;
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}
}
