package app.contacts2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DeletedContacts;

import unnamed.AppConfig;

import util.StringUtils;

import java.util.Vector;

public class ContactReader {

    public static void readContacts(Context context, ContactListener contactListener, boolean full) {
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();

            long firstSeen = AppConfig.getInstance().getFirstSeen();
            long lastSeen = AppConfig.getInstance().getLastSeen();

            if (Build.VERSION.SDK_INT >= 18 && !full) {

                if (firstSeen > 0) {
                    queryDataRows(resolver, "mimetype IN (?,?) AND " + Contactables.CONTACT_LAST_UPDATED_TIMESTAMP + " >= ?", new String[]{
                            StructuredName.CONTENT_ITEM_TYPE,
                            Phone.CONTENT_ITEM_TYPE,
                            String.valueOf(firstSeen)}, contactListener);

                    queryDeletedContacts(resolver, DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ? ",
                            new String[]{String.valueOf(lastSeen)},
                            contactListener);
                    return;
                }
                else {
                    AppConfig.getInstance().setFirstSeen(System.currentTimeMillis());
                    AppConfig.getInstance().setLastSeen(System.currentTimeMillis());
                    AppConfig.getInstance().save();
                }
            }

            if (Build.VERSION.SDK_INT >= 11) {
                queryDataRows(resolver, "mimetype IN (?,?)", new String[]{
                        StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE}, contactListener);

            } else {
                String[] projection = {Data.RAW_CONTACT_ID, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME};
                String selection = Data.MIMETYPE + " = ?";
                String[] selectionArgs = {StructuredName.CONTENT_ITEM_TYPE};

                cursor = resolver.query(Data.CONTENT_URI, projection, selection, selectionArgs, null);

                int indexId = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
                int indexGiven = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
                int indexFamily = cursor.getColumnIndex(StructuredName.FAMILY_NAME);

                while (cursor.moveToNext()) {
                    String id = cursor.getString(indexId);
                    String givenName = cursor.getString(indexGiven);
                    String familyName = cursor.getString(indexFamily);

                    Vector<String> numbers = new Vector<String>();

                    Cursor phones = resolver.query(Phone.CONTENT_URI, null, Phone.RAW_CONTACT_ID + " = ?", new String[]{id}, null);

                    while (phones.moveToNext()) {
                        String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                        if (StringUtils.isEmpty(number))
                            continue;
                        numbers.add(number.trim());
                    }

                    phones.close();

                    contactListener.onContact(id, givenName, familyName, numbers);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    private static void queryDataRows(ContentResolver resolver, String selection, String[] selectionArgs, ContactListener contactListener) {
        String[] projection = {Data.RAW_CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME,
                Phone.NUMBER, Data.MIMETYPE};

        String sortOrder = Data.RAW_CONTACT_ID + "," + Data.MIMETYPE;

        Cursor cursor = resolver.query(Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        int indexId = cursor.getColumnIndex(Data.RAW_CONTACT_ID);
        int indexGiven = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
        int indexFamily = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
        int indexNumber = cursor.getColumnIndex(Phone.NUMBER);
        int indexType = cursor.getColumnIndex(Data.MIMETYPE);

        String givenName = "";
        String familyName = "";
        Vector<String> numbers = new Vector<>();
        String lastId = null;
        String id;

        // rows are sorted by raw contact id, so a change of id completes the previous contact
        while (cursor.moveToNext()) {
            id = cursor.getString(indexId);

            if (lastId == null) {
                lastId = id;
            }
            if (!lastId.equals(id)) {
                contactListener.onContact(lastId, givenName, familyName, numbers);
                givenName = "";
                familyName = "";
                numbers = new Vector<>();
                lastId = id;
            }

            String type = cursor.getString(indexType);

            if (type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                givenName = cursor.getString(indexGiven);
                familyName = cursor.getString(indexFamily);
            }
            else if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                String number = cursor.getString(indexNumber);
                if (!StringUtils.isEmpty(number))
                    numbers.add(number.trim());
            }
        }
        cursor.close();

        contactListener.onContact(lastId, givenName, familyName, numbers);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void queryDeletedContacts(ContentResolver resolver, String selection, String[] selectionArgs, ContactListener contactListener) {
        String[] projection = {DeletedContacts.CONTACT_ID};

        String sortOrder = DeletedContacts.CONTACT_DELETED_TIMESTAMP + " desc";

        Cursor cursor = resolver.query(DeletedContacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        int indexId = cursor.getColumnIndex(DeletedContacts.CONTACT_ID);

        while (cursor.moveToNext()) {
            String id = cursor.getString(indexId);
            contactListener.onContactDeleted(id);
        }
        cursor.close();
    }


    public interface ContactListener {
        void onContact(String id, String givenName, String familyName, Vector<String> numbers);

        void onContactDeleted(String id);
    }
}
