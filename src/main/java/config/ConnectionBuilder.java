/*
 * Declares one connect step taking host, port and a certificate trust store, returning a builder.
 */
package config;

public interface ConnectionBuilder {

  public ConnectionBuilder connect(String host, int port, CertTrustStore keyStore);

}
