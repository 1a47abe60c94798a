package storage.codec;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;

import otr.DataEncryptor;

// Text columns stored as encrypted UTF-8 blobs.
public class BlobCodec {
    public static void putEncryptedString(DataEncryptor encryptor, ContentValues values, String column, String value) {
        if (value == null) {
            values.putNull(column);
            return;
        }
        try {
            values.put(column, encryptor.encryptOrFallback(value.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static String getDecryptedString(DataEncryptor encryptor, Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        try {
            return new String(encryptor.decryptOrFallback(cursor.getBlob(index)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
