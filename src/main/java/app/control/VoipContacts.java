/*
 * Collects one Contact per contact the engine reports, guarded by the object's lock. getContacts
 * hands out a copy of the list, and clear empties it.
 */
package app.control;

import java.util.ArrayList;

import app.contacts.Contact;

/**
 * The VoIP contacts the engine reports, until the user logs off.
 */
public class VoipContacts {

    private final ArrayList<Contact> contacts = new ArrayList<>();

    public synchronized void onVoipClientContact(String sNumber, String sInformation, String sStatus, String sTitle, int iPresense, String[] asGroup, int[] aiPresense) {
        ArrayList<String> numbers = new ArrayList<>();
        numbers.add(sNumber);
        // A null or empty title falls back to the number as the name; a repeated number is added
        // again.
        contacts.add(new Contact(sNumber, sTitle == null || sTitle.isEmpty() ? sNumber : sTitle, numbers));
    }

    public synchronized ArrayList<Contact> getContacts() {
        return new ArrayList<>(contacts);
    }

    public synchronized void clear() {
        contacts.clear();
    }
}
