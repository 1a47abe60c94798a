package unnamed;

import java.util.Map;

import storage.ByteSink;

// Imports the phone book into a record store (registered implementation: app.contacts2.ContactSerializer).
public interface ResultListener {
    void onResults(Map<String, Contact3> existingContacts);

    void onResult(ByteSink store);

    void onError(int countryCode);

    void onComplete() throws Throwable;
}
