package app.contacts2;

import android.content.Context;
import android.os.Build;

import unnamed.Contact3;
import unnamed.PhoneContact;
import unnamed.ResultListener;

import storage.ByteSink;
import storage.RecordStoreException;

import util.PhoneNormalizer;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ContactSerializer implements ResultListener {

    protected int countryCode;
    protected ByteSink output;
    private final Context context;
    private Map<String, Contact3> contacts = new LinkedHashMap<>();
    private byte[] buffer;
    private int bytesWritten;


    public ContactSerializer(Context context) {
        this.context = context;
        this.buffer = new byte[4096];
    }

    @Override
    public void onResult(ByteSink p) {
        this.output = p;
    }

    @Override
    public void onError(int countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void onComplete() throws Throwable {

        ContactReader.readContacts(context, new ContactReader.ContactListener() {
            @Override
            public void onContact(String uid, String givenName, String familyName, Vector<String> numbers) {
                if (StringUtils.isEmpty(uid))
                    return;

                String givenLabel = givenName == null ? "" : givenName.trim();
                String familyLabel = familyName == null ? "" : familyName.trim();

                if (givenLabel.length() == 0 && familyLabel.length() == 0) {
                    return;
                }

                List<PhoneContact> phones = new ArrayList<>();

                Enumeration<String> en = numbers.elements();
                while (en.hasMoreElements()) {
                    String msisdn = en.nextElement();
                    if (PhoneNormalizer.isValidNumber(countryCode, msisdn)) {
                        phones.add(new PhoneContact(msisdn, false));
                    }
                }

                if (phones.size() == 0) {
                    return;
                }

                Contact3 record = new Contact3(uid, givenLabel, familyLabel, phones);
                contacts.put(uid, record);
            }

            @Override
            public void onContactDeleted(String uid) {
                contacts.remove(uid);
            }
        }, false);

        for (Map.Entry<String, Contact3> entry : contacts.entrySet()) {
            writeRecord(entry.getValue());
        }
        if (bytesWritten > 0) {
            output.addRecord(buffer, 0, bytesWritten);
        }
    }


    private void writeRecord(Contact3 r) throws RecordStoreException {
        try {
            bytesWritten += r.write(buffer, bytesWritten);
        } catch (ArrayIndexOutOfBoundsException e) {
            // buffer full: flush it and start the record again at the beginning
            output.addRecord(buffer, 0, bytesWritten);
            bytesWritten = r.write(buffer, 0);
        }
    }

    @Override
    public void onResults(Map<String, Contact3> results) {
        if (results.size() > 0 && results.get("") != null || Build.VERSION.SDK_INT < 18) {
            contacts = new LinkedHashMap<>();
        } else {
            contacts = results;
        }

    }
}
