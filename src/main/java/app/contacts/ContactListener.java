package app.contacts;

public interface ContactListener {
    /**
     * The address book has been loaded.
     */
    void onContactsLoaded(ContactSource provider);
}
