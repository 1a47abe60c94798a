/*
 * Contract for a component that hands out packet ids, runs Runnables through submit or
 * submitOnTop, sends payloads for an Account2 and disconnects it.
 */
package unnamed;

public interface PacketSender {

   String nextPacketId();

   void disconnect(Account2 account);

   void submit(Runnable runnable);

   void submitOnTop(Runnable runnable);

   void send(Account2 account, String destination, String payload, boolean flag);

   boolean submitRequired();

   /**
    * Each callback receives the sender and the affected account. notifyChanged also receives a
    * boolean, and notifyUpdated, notifyEvent and notifyStatus receive an untyped value.
    */
   public interface PacketListener {
      void notifyAdded(PacketSender packetSender, Account2 account);
      void notifyUpdated(PacketSender packetSender, Account2 account, Object value);
      void notifyChanged(PacketSender packetSender, Account2 account, boolean secure);
      void notifyRemoved(PacketSender packetSender, Account2 account);
      void notifyEvent(PacketSender packetSender, Account2 account, Object value);
      void notifyStatus(PacketSender packetSender, Account2 account, Object value);
      void notifyEnded(PacketSender packetSender, Account2 account);
      void notifyPaused(PacketSender packetSender, Account2 account);
   }
}
