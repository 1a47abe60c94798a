package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.melreno.astrachat.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone book is imported from the device's contacts, indexed by first and last name, and searched after a restart. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookStorageTest {
    @Test
    public void importedPhoneBookIsSearchedByNameAfterARestart() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        AppDriver.inNewProcess(ImportAndIndex.class);
        AppDriver.inNewProcess(SearchAfterRestart.class);
    }

    /** The device's address book: three people with phone numbers, one without. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean agusRemoved = System.getProperty("t4.agusRemoved") != null;
            if (uri.equals(ContactsContract.DeletedContacts.CONTENT_URI)) {
                MatrixCursor deleted = new MatrixCursor(new String[] {ContactsContract.DeletedContacts.CONTACT_ID});
                if (agusRemoved) {
                    deleted.addRow(new Object[] {"3"});
                }
                return deleted;
            }
            String name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.MIMETYPE});
            c.addRow(new Object[] {"1", "Alice", "Wonder", null, name});
            c.addRow(new Object[] {"1", null, null, "+62 811 1111 1111", phone});
            c.addRow(new Object[] {"2", "Budi", "Santoso", null, name});
            c.addRow(new Object[] {"2", null, null, "0812 2222 2222", phone});
            if (!agusRemoved) {
                c.addRow(new Object[] {"3", "Agus", "Salim", null, name});
                c.addRow(new Object[] {"3", null, null, "0813-3333-3333", phone});
            }
            c.addRow(new Object[] {"4", "Sari", "Nophone", null, name});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Repository startAndRefresh() {
        // the subscriber check (the contacts issue's) has no host set, so it stops the refresh at once, offline
        AppDriver.startApplication();
        Repository repository = Repository.getInstance();
        repository.setRetryCount(62);
        repository.applyState(null, true);
        long end = System.currentTimeMillis() + 20000;
        while (ReflectionHelpers.getField(repository, "operation") != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return repository;
    }

    static List<String> search(Repository repository, String query) {
        List<String> names = new ArrayList<>();
        try {
            for (Enumeration<?> e = repository.lookupEntries(query, 10, null); e.hasMoreElements(); ) {
                Contact3 contact = (Contact3) e.nextElement();
                names.add(contact.getFirstName() + " " + contact.getLastName());
            }
        } catch (TooManyResultsException e) {
            throw new AssertionError(e);
        }
        Collections.sort(names);
        return names;
    }

    public static class ImportAndIndex implements Runnable {
        @Override
        public void run() {
            Repository repository = startAndRefresh();
            // imported, then held at the subscriber check
            assertEquals(1, repository.state.getState());
            repository.state.setState(2);
            repository = startAndRefresh();
            assertTrue(repository.isLoaded());
            assertEquals(java.util.Arrays.asList("Agus Salim", "Alice Wonder"), search(repository, "a"));
        }
    }

    public static class SearchAfterRestart implements Runnable {
        @Override
        public void run() {
            Repository repository = startAndRefresh();
            assertEquals(java.util.Arrays.asList("Agus Salim"), search(repository, "Ag"));
            assertEquals(java.util.Arrays.asList("Agus Salim", "Budi Santoso"), search(repository, "sa"));
            assertEquals(java.util.Arrays.asList(), search(repository, "nop"));
            // Agus leaves the device's book; the indices alternate between two slots, so the third build reuses
            // the first one's slot, whose old index must go first
            System.setProperty("t4.agusRemoved", "yes");
            repository.state.setState(2);
            startAndRefresh(); // second build, of the import above
            repository = startAndRefresh(); // the changed book is imported
            repository.state.setState(2);
            repository = startAndRefresh(); // third build
            assertEquals(java.util.Arrays.asList(), search(repository, "Ag"));
            assertEquals(java.util.Arrays.asList("Budi Santoso"), search(repository, "sa"));
        }
    }
}
