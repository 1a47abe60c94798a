package unnamed;

import java.util.ArrayList;

/** The per-account managers that ConnectionManager hands out */
class AccountSession
{
  ContactsManager infoQueryManager;
  ChatManager avatarLoader;
  CallManager repository;
  MucRoomManager discoManager;
  AccountStatusTracker presenceManager;
  CallManager chatSessionController;
  PhonebookRegistrationManager refreshTask;
  JingleFileTransferManager vCardManager;

  AccountSession(ConnectionManager manager, Account2 account)
  {
    ChatHistoryStore histories = new ChatHistoryRepository(account);
    infoQueryManager = new ContactsManager(account);
    try
    {
      avatarLoader = new ChatManager(account, histories,
          (SecureStorage) ServiceContainer.resolve(SecureStorage.class),
          (MessageStore2) ServiceContainer.resolve(MessageStore2.class));
    }
    catch (IllegalAccessException | InstantiationException e)
    {
      throw new IllegalStateException("chat stores not registered", e);
    }
    repository = new CallManager(account);
    discoManager = new MucRoomManager(account, histories);
    presenceManager = new AccountStatusTracker();
    chatSessionController = repository;
    refreshTask = new PhonebookRegistrationManager(new SubscriptionCreator(Repository.getInstance(), infoQueryManager),
        account.getServer(), new ArrayList<String>());
    vCardManager = new JingleFileTransferManager(account);
  }

  void switchAccount(Account2 account)
  {
    infoQueryManager.onAttached(account);
    avatarLoader.onAttached(account);
    repository.onAttached(account);
    discoManager.onAttached(account);
    presenceManager.onAttached(account);
    refreshTask.onAttached(account);
    vCardManager.onAttached(account);
  }

  void destroy()
  {
    avatarLoader.closeAllChats();
    infoQueryManager.destroy();
  }
}
