package app.control;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.contacts.Contact;
import app.contacts.ContactSource;
import app.contacts.ContactSync;

/**
 * Where the messages screen finds its texts and the people they are with: address-book contacts
 * and the VoIP contacts, filtered by name.
 */
public class SmsStore {

    private final Context context;
    private final VoipContacts voipContacts;
    private final SmsStorage storage;

    public SmsStore(Context context, VoipContacts voipContacts) {
        this.context = context;
        this.voipContacts = voipContacts;
        storage = new SmsStorage(context);
    }

    public SmsStorage getSmsStorage() {
        return storage;
    }

    /**
     * Adds the address book's contacts whose name contains the filter, waiting while it loads;
     * nothing without READ_CONTACTS.
     */
    public void getAddressBookContacts(ArrayList list, String filter, boolean sorted) {
        ContactSource source = ContactSync.getInstance().awaitSource(context);
        addMatching(list, source == null ? new ArrayList<Contact>() : source.getContactList(), filter, sorted);
    }

    public void getDatabaseContacts(ArrayList list, String filter, boolean sorted) {
        addMatching(list, voipContacts.getContacts(), filter, sorted);
    }

    private void addMatching(ArrayList list, ArrayList<Contact> contacts, String filter, boolean sorted) {
        ArrayList<Contact> matching = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getDisplayName().toLowerCase().contains(filter.toLowerCase())) {
                matching.add(contact);
            }
        }
        if (sorted) {
            Collections.sort(matching, new Comparator<Contact>() {
                @Override
                public int compare(Contact c1, Contact c2) {
                    return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
                }
            });
        }
        list.addAll(matching);
    }
}
