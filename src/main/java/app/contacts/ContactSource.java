package app.contacts;

import java.util.ArrayList;

/**
 * The loaded address book.
 */
public class ContactSource {

    private final ArrayList<Contact> contacts;

    public ContactSource(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public ArrayList<Contact> getContactList() {
        return contacts;
    }

    /**
     * Adds each contact's id and name to the lists; returns the number of contacts.
     */
    public int getContacts(ArrayList ids, ArrayList names) {
        for (Contact contact : contacts) {
            ids.add(contact.getId());
            names.add(contact.getDisplayName());
        }
        return contacts.size();
    }
}
