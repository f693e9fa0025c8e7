/*
 * Holds one contact's id, display name and phone numbers; ContactSync builds one per provider id,
 * and VoipContacts builds one per number the engine reports.
 */
package app.contacts;

import java.util.ArrayList;

/**
 * A person with the phone numbers to reach them.
 */
public class Contact {

    private final String id;
    private final String displayName;
    private final ArrayList<String> phoneNumbers;

    public Contact(String id, String displayName, ArrayList<String> phoneNumbers) {
        this.id = id;
        this.displayName = displayName;
        this.phoneNumbers = phoneNumbers;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the stored list itself, which ContactSync appends numbers to while grouping rows.
     */
    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
