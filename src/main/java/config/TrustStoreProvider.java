package config;

import unnamed.ServiceContainer;

/**
 *  A lazy singleton implementation by the Initialization on Demand Holder class.
 *
 *  this implementation exhibits the unique characteristics of providing lazy loading without
 *  incurring the thread synchronization
 */
public class TrustStoreProvider {

  public static CertTrustStore getInstance() {
    return Holder.INSTANCE;
  }

  private static class Holder {

    /**
     * Resolved once, when the JVM initializes Holder on the first getInstance() call.
     */
    private static final CertTrustStore INSTANCE;

    static {
      try {
        INSTANCE = (CertTrustStore) ServiceContainer.resolve(CertTrustStore.class);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        // The Error fails class initialization; later getInstance() calls then throw
        // NoClassDefFoundError.
        throw new Error("ImageUtil not registered with Container");
      } catch (InstantiationException e) {
        e.printStackTrace();
        throw new Error("ImageUtil not registered with Container");
      }
    }

  }

}
