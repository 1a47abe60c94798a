/*
 * Declares certificate-chain trust checks for servers and clients, plus accepted issuers and the
 * backing KeyStore; TrustStoreProvider resolves the implementation.
 */
package config;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface CertTrustStore {

  public void checkServerTrusted(String auth, X509Certificate[] chain)
      throws CertificateException;

  public void checkClientTrusted(X509Certificate[] chain);

  public X509Certificate[] getAcceptedIssuers();

  public KeyStore getKeyStore();

}
