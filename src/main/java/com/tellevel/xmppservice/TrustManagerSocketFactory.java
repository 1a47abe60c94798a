package com.tellevel.xmppservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import config.CertTrustStore;
import config.ConnectionBuilder;

/**
 * TLS socket factory whose server-certificate check is the app's CertTrustStore;
 * registered as the ConnectionBuilder that makes one for a host
 */
public class TrustManagerSocketFactory extends SSLSocketFactory implements ConnectionBuilder {
	private final SSLSocketFactory delegate;

	public TrustManagerSocketFactory() {
		delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public TrustManagerSocketFactory(final CertTrustStore store) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				store.checkClientTrusted(chain);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				store.checkServerTrusted(authType, chain);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public ConnectionBuilder connect(String host, int port, CertTrustStore keyStore) {
		try {
			return new TrustManagerSocketFactory(keyStore);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("TLS not available", e);
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}
