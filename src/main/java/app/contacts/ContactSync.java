package app.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The phone's address book, loaded once on a worker thread and again when it changes. Listeners
 * that asked while it loaded are told on the main thread when it is ready. Without READ_CONTACTS
 * it is empty and is not loaded; it is loaded when asked for once the permission is granted.
 */
public class ContactSync {

    private static final ContactSync instance = new ContactSync();

    private final ContactDataSource dataSource = new ContactDataSource();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<ContactListener> listeners = new ArrayList<>();
    private ContactSource source = null;
    private boolean loading = false;
    private Context context;

    public static ContactSync getInstance() {
        return instance;
    }

    /**
     * The loaded address book, or null while it loads; the listener, when given, is then told.
     */
    public synchronized ContactSource getSource(ContactListener listener, Context context) {
        // the loaded address book belongs to the application that loaded it
        if (this.context != context.getApplicationContext()) {
            source = null;
            loading = false;
        }
        if (source != null) {
            return source;
        }
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!loading && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loading = true;
            this.context = context.getApplicationContext();
            dataSource.setContext(this.context);
            load();
            dataSource.registerContentObserver(new ContentObserver(mainHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    load();
                }
            });
        }
        return null;
    }

    /**
     * The address book, waited for while it loads (not on the main thread); null without
     * READ_CONTACTS.
     */
    public synchronized ContactSource awaitSource(Context context) {
        try {
            while (getSource(null, context) == null && loading) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return source;
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContactSource loaded = new ContactSource(readContacts());
                final ArrayList<ContactListener> waiting;
                synchronized (ContactSync.this) {
                    source = loaded;
                    loading = false;
                    waiting = new ArrayList<>(listeners);
                    listeners.clear();
                    ContactSync.this.notifyAll();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ContactListener listener : waiting) {
                            listener.onContactsLoaded(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    private ArrayList<Contact> readContacts() {
        LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(dataSource.getContentUri(),
                new String[] { dataSource.getContactIdColumn(), dataSource.getDisplayNameColumn(), dataSource.getNumberColumn() },
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (!contacts.containsKey(id)) {
                    contacts.put(id, new Contact(id, cursor.getString(1), new ArrayList<String>()));
                }
                contacts.get(id).getPhoneNumbers().add(cursor.getString(2));
            }
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
