/*
 * Fakes the phone's content providers for tests. Table keeps rows as maps from column name to
 * value and answers a query with a MatrixCursor that holds only the requested columns, for every
 * row in the order the rows were added. fill registers a new Table with Robolectric under an
 * authority and cuts a flat argument list into rows. addressBook and messages use fill for the
 * contacts authority and for "sms".
 */
package support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The phone's own content providers, as the test fills them: the address book and the SMS store.
 */
public class Phone {

    /** Rows of named columns; a query gets the columns it asks for. */
    public static class Table extends ContentProvider {
        final List<Map<String, Object>> rows = new ArrayList<>();
        /**
         * Counts the calls to query, so a test can see how often the app read this table.
         */
        public int queries = 0;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            queries++;
            // The projection must not be null, because its length sets the size of each row;
            // selection, arguments and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested column that the row lacks gives null in that cell.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** Every file of this provider is a 512x256 image. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each call writes a new temporary PNG; the uri and mode are ignored and the file
                // is always opened read-only.
                File photo = File.createTempFile("photo", ".png");
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so an I/O failure is passed on as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static Table fill(String authority, String[] columns, Object... values) {
        Table table = Robolectric.buildContentProvider(Table.class).create(authority).get();
        // Values are taken columns.length at a time, so the count must be a multiple of it: three
        // columns and six values give two rows, while seven values fail at values[7] on the third
        // row.
        for (int i = 0; i < values.length; i += columns.length) {
            Map<String, Object> row = new HashMap<>();
            for (int c = 0; c < columns.length; c++) {
                row.put(columns[c], values[i + c]);
            }
            table.rows.add(row);
        }
        return table;
    }

    /** Contacts as (id, name, number) triples. */
    public static void addressBook(Object... idNameNumber) {
        // The table is not returned here; messages returns its table so a test can read queries or
        // add rows.
        fill(ContactsContract.AUTHORITY, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, idNameNumber);
    }

    /** Text messages as (address, body, date in ms) triples. */
    public static Table messages(Object... addressBodyDate) {
        return fill("sms", new String[] { Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE }, addressBodyDate);
    }
}
