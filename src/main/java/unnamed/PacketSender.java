package unnamed;

public interface PacketSender {

   String nextPacketId();

   void disconnect(Account2 account);

   void submit(Runnable runnable);

   void submitOnTop(Runnable runnable);

   void send(Account2 account, String destination, String payload, boolean flag);

   boolean submitRequired();

   public interface PacketListener {
      void onOpen(PacketSender packetSender, Account2 account);
      void onData(PacketSender packetSender, Account2 account, Object value);
      void onSecure(PacketSender packetSender, Account2 account, boolean secure);
      void onClose(PacketSender packetSender, Account2 account);
      void onError(PacketSender packetSender, Account2 account, Object value);
      void onMessage(PacketSender packetSender, Account2 account, Object value);
      void onReady(PacketSender packetSender, Account2 account);
      void onStop(PacketSender packetSender, Account2 account);
   }
}
