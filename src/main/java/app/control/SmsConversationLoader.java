/*
 * Loads all SMS from the store, groups them into conversations by number, links each conversation
 * to a contact and hands the sorted list to callers. A request made in the idle state starts a
 * fetch through the SMS storage; requests that arrive while a fetch or grouping is under way are
 * queued. The storage answers through onFetchSmsResult, which starts a background thread. That
 * thread groups messages by number, matches each group to a contact and sorts conversations newest
 * first. It then stores the list and, under the shared lock, calls every queued callback and
 * resets the state to idle.
 */
package app.control;

import app.contacts.Contact;
import app.control.SmsStorage.SmsMessage;
import app.telephony.PhoneNumber;
import app.telephony.SmsFetchListener;
import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SmsConversationLoader implements SmsFetchListener
{
    /**
     * Supplies both the SMS storage used for fetching and the two contact lists read during
     * grouping.
     */
    SmsStore store;

    public SmsConversationLoader(SmsStore store)
    {
        this.store = store;
    }

    /**
     * Lifecycle of one load: idle until something is requested, fetching until the storage
     * answers, grouping while the background thread runs, then resolved until replyToAll sets it
     * back to idle.
     */
    enum FetchState
    {
        idle,
        fetching,
        grouping,
        resolved
    }

    /**
     * A queued caller waiting for the grouped list; its token is handed back unchanged in
     * onResult, and every request queued in this class has a null number.
     */
    class PendingRequest
    {
        public Object token;
        public ResultCallback callback;
        public PhoneNumber number;

        public PendingRequest(Object token, ResultCallback callback, PhoneNumber number)
        {
            this.token = token;
            this.callback = callback;
            this.number = number;
        }
    }

    /**
     * Changed by the request methods, the fetch callback and the grouping thread, each time while
     * lock is held.
     */
    private FetchState state = FetchState.idle;
    /**
     * Guards state, the pending queue, the handoff of fetchedSms and the publication of
     * conversations.
     */
    private final Object lock = new Object();
    /**
     * The raw list from the last fetch; onFetchSmsResult sets it and the grouping thread reads it
     * once.
     */
    private ArrayList fetchedSms;
    private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    /**
     * The last grouped and sorted list of Conversation objects; the grouping thread replaces it as
     * a whole.
     */
    private ArrayList conversations;
    /**
     * Scratch map from the first number seen for a group to that group's messages; it is used only
     * inside the grouping thread and cleared at the start of each run.
     */
    private HashMap<PhoneNumber,ArrayList<SmsMessage>> conversationsByNumber = new HashMap<PhoneNumber,ArrayList<SmsMessage>>();
    
    /**
     * Called on the grouping thread while lock is held; succeeded is always true in this class,
     * and result is the full conversation list, which is empty if the fetch delivered null.
     */
    public interface ResultCallback
    {
        public void onResult(Object token, boolean succeeded, ArrayList result);
    }
    
    /**
     * Expects the new result to be in conversations already. It answers the queued requests in
     * queue order and empties the queue, so each caller is answered once per load. Setting idle at
     * the end means the next request starts a new fetch.
     */
    private void replyToAll()
    {
        Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] replyToAll()");
        synchronized (lock)
        {
            for (PendingRequest request : pendingRequests)
            {
                request.callback.onResult(request.token, true, conversations);
            }
            pendingRequests.clear();
        }
        
        state = FetchState.idle;
    }

    /**
     * Passes a null token and this loader as the listener; the answer arrives through
     * onFetchSmsResult.
     */
    private void startFetching()
    {
        Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] startFetching()");
        store.getSmsStorage().fetchSms(null, this);
    }
    
    //#####################################
    //
    // L i s t e n e r
    //
    //#####################################

    @Override
    public void onIndexChanged(Object token, int index)
    {

    }

    /**
     * SmsFetchListener requires these callbacks, but they do nothing here; only fetch results
     * drive the loader.
     */
    @Override
    public void onStateChanged(Object token, boolean running)
    {

    }

    @Override
    public void onItemSaved(Object token, boolean succeeded, long newIndex)
    {

    }

    /**
     * A result is accepted only in the fetching state; in any other state the list is dropped, so
     * a stray or repeated answer cannot start a second grouping.
     */
    @Override
    public void onFetchSmsResult(Object token, ArrayList smsList)
    {
        Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] ISmsStorageFetchSmsResult() -> resolveState: " + state + ", smsArrayList size: " + smsList.size());
        synchronized (lock)
        {
            switch (state)
            {
                case fetching:
                    // Start
                    state = FetchState.grouping;
                    fetchedSms = smsList;
                    // Each load gets a new thread, but every thread runs the same shared
                    // ContactMatcher, so grouping happens away from the thread that delivered the
                    // result.
                    groupingThread = new Thread(groupingTask);
                    groupingThread.start();
                    break;
            }
        }
    }
    
    //#####################################
    //
    // I n t e r f a c e
    //
    //#####################################
        
    public ArrayList getConversations(Object token, ResultCallback callback)
    {
        return getFilteredConversations(token, callback, null);
    }
    
    /**
     * Returns the list directly only in the resolved state. Otherwise it queues the caller and
     * returns null, and the complete, unfiltered list arrives later through the callback.
     */
    public ArrayList getFilteredConversations(Object token, ResultCallback callback, ArrayList userNumbers)
    {
        Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] GetConversations() -> resolveState: " + state);
        synchronized (lock)
        {
            switch (state)
            {
                case resolved:
                    // With no filter, the shared list itself is returned, not a copy.
                    if (userNumbers == null)
                    {
                        return conversations;
                    }
                    else
                    {
                        // Stays null when no conversation matches, so callers get null rather than
                        // an empty list; a conversation is added once for each user number it
                        // matches.
                        ArrayList resultList = null;
                        for (Conversation conversation : (ArrayList<Conversation>)conversations)
                        {
                            for (PhoneNumber userNumber : (ArrayList<PhoneNumber>)userNumbers)
                            {
                                // Compares against the number of the conversation's newest
                                // message.
                                if (conversation.matchesNumber(userNumber))
                                {
                                    if (resultList == null)
                                    {
                                        resultList = new ArrayList();
                                    }
                                    resultList.add(conversation);
                                }
                            }
                        }
                        return resultList;
                    }
                    
                case grouping:
                case fetching:
                    pendingRequests.add(new PendingRequest(token, callback, null));
                    return null;
                    
                case idle:
                    // The state is set before the fetch starts, so a result delivered during
                    // startFetching is already accepted. Because the lock is still held, the
                    // grouping thread cannot reply before this request is queued.
                    state = FetchState.fetching;
                    startFetching();
                    pendingRequests.add(new PendingRequest(token, callback, null));
                    return null;
            }
        }
        
        return null;
            
    }

    /**
     * Unlike getFilteredConversations, a resolved state here returns no cached data and starts a
     * new fetch instead. During a running load the caller just joins the queue and receives that
     * load's result.
     */
    public void refreshConversations(Object token, ResultCallback callback)
    {
        Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] RefreshConversations() -> resolveState: " + state);
        synchronized (lock)
        {
            switch (state)
            {
                case grouping:
                case fetching:
                    pendingRequests.add(new PendingRequest(token, callback, null));
                    break;
                
                case resolved:
                case idle:
                    state = FetchState.fetching;
                    startFetching();
                    pendingRequests.add(new PendingRequest(token, callback, null));
                    break;
            }
        }
    }
    
    
    //######################################
    //
    // G r o u p i n g
    //
    //######################################

    private Runnable groupingTask = new ContactMatcher();
    /**
     * Reassigned for each load in onFetchSmsResult.
     */
    private Thread groupingThread = null;

    /**
     * The background work of one load: it takes the fetched list under the lock, builds groups and
     * conversations without the lock, then publishes the result and replies under the lock.
     */
    private class ContactMatcher implements Runnable
    {

        @Override
        public void run()
        {
            ArrayList newConversations = new ArrayList();

            Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] run() -> resolveState: " + state + ", fetchedSmsArrayList size: " + fetchedSms.size());

            
            ArrayList tmpFetchedSms = null;
            synchronized (lock)
            {
                // Only the reference is taken under the lock; the list itself is iterated after
                // the lock is released.
                tmpFetchedSms = fetchedSms;
            }
                    
            if (tmpFetchedSms != null)
            {
                // Both contact sources are collected into the same list
                ArrayList contacts = new ArrayList();
                store.getAddressBookContacts(contacts, "", false);
                store.getDatabaseContacts(contacts, "", false);
                // Cleared so that groups from an earlier load do not carry into this one.
                conversationsByNumber.clear();

                // 1. Nachrichten nach Nummern sortieren
                for (SmsMessage message : (ArrayList<SmsMessage>)tmpFetchedSms)
                {
                    try
                    {
                        // Each message joins the first existing group whose number matches it;
                        // otherwise it opens a new group keyed by its own number object.
                        Map.Entry<PhoneNumber, ArrayList<SmsMessage>> foundEntry = findMatchingEntry(message.number.getNumber());
                        ArrayList<SmsMessage> entryArray;
                        if (foundEntry == null)
                        {
                            entryArray = new ArrayList<SmsMessage>();
                            conversationsByNumber.put(message.number, entryArray);
                        }
                        else
                        {
                            entryArray = foundEntry.getValue();
                        }
                        entryArray.add(message);
                    }
                    catch (Exception e)
                    {
                        // A message whose matching throws is logged and left out, and the other
                        // messages are still grouped.
                        Logger.error("mobilevoip", e);
                    }
                }

                // 2. Nummer den Contacts zuordnen
                for (Map.Entry<PhoneNumber, ArrayList<SmsMessage>> entry : conversationsByNumber.entrySet())
                {
                    // Each group becomes one conversation, linked to a contact through the number
                    // of the message that opened the group; the contact is null when nothing
                    // matches.
                    Conversation conversation = new Conversation(entry.getKey(), findMatchingContact(entry.getKey().getNumber(), contacts));
                    conversation.addMessages(entry.getValue());
                    newConversations.add(conversation);
                }

                // Newest conversations first, judged by each conversation's latest message.
                Collections.sort(newConversations, new ConversationComparator());
            }
            
            synchronized (lock)
            {
                Logger.debug("SMSTHREAD", "[" + this.getClass().getName() + "] run() -> resolveState: " + state
                        + ", ** UPDATE lastConversations **");
                // When the fetch delivered null, an empty list is published here and callers are
                // still told succeeded.
                conversations = newConversations;
                state = FetchState.resolved;
                replyToAll();
            }

        }

        // Exact number matches win over matches on the number's ending
        private Contact findMatchingContact(String number, ArrayList contacts)
        {
            HashSet<Contact> partialMatchContact = new HashSet<Contact>();
            HashSet<Contact> matchingContact = new HashSet<Contact>();
            
            for (Contact contact : (ArrayList<Contact>)contacts)
            {
                for (String c : (ArrayList<String>)contact.getPhoneNumbers())
                {
                    // Contact numbers are normalized before comparing, while the searched number
                    // is compared as passed.
                    String clearNr = PhoneNumber.normalize(c);
                    if (number.contentEquals(clearNr))
                    {
                        matchingContact.add(contact);
                    }
                    else
                    {
                        // A suffix match needs both numbers to be longer than four characters. For
                        // example, 301234567 and 0301234567 match because the longer one ends with
                        // the shorter, while 4567 never matches by suffix.
                        if ((clearNr.length() > 4) && (number.length() > 4))
                        {
                            if (clearNr.endsWith(number) || number.endsWith(clearNr))
                            {
                                partialMatchContact.add(contact);
                            }
                        }
                    }
                }
            }
            
            if (matchingContact.size() > 0)
            {
                // When several contacts qualify, HashSet iteration order decides which one is
                // returned.
                return matchingContact.iterator().next();
            }
            else if (partialMatchContact.size() > 0)
            {
                return partialMatchContact.iterator().next();
            }
            return null;
        }

        /**
         * Returns the first map entry, in HashMap iteration order, that matches exactly through
         * compareNumber or by suffix. Each entry is tested both ways before the next one, so an
         * earlier suffix match is returned ahead of a later exact match.
         */
        private Map.Entry<PhoneNumber, ArrayList<SmsMessage>> findMatchingEntry(String number)
        {
            // Try to match the number against conversation numbers directly -> return found array
            for (Map.Entry<PhoneNumber, ArrayList<SmsMessage>> entry : conversationsByNumber.entrySet())
            {
                if (entry.getKey().compareNumber(number) == 0)
                {
                    return entry;
                }
                else if ((number.length() > 4) && (entry.getKey().getNumber().length() > 4))
                {
                    if (number.endsWith(entry.getKey().getNumber()) || entry.getKey().getNumber().endsWith(number))
                    {
                        return entry;
                    }
                }
            }

            // Not found: create new
            return null;
        }

        /**
         * Compares the second date with the first, which gives descending order: a conversation
         * whose latest message is newer sorts earlier.
         */
        private class ConversationComparator implements Comparator
        {
            public int compareByLastMessage(Conversation c1, Conversation c2)
            {
                return c2.getLastMessage().date.compareTo(c1.getLastMessage().date);
            }

            public int compare(Object o1, Object o2)
            {
                return compareByLastMessage((Conversation) o1, (Conversation) o2);
            }
        }

    }

    public static class Conversation
    {
        private Contact contact;
        private ArrayList<SmsMessage> messages = new ArrayList<>();

        public Conversation(PhoneNumber number, Contact contact)
        {
            this.contact = contact;
        }

        /**
         * Re-sorts the whole list after each add, so messages stay in date order even when they
         * arrive in several batches.
         */
        public void addMessages(ArrayList<SmsMessage> messagesToAdd)
        {
            messages.addAll(messagesToAdd);
            Collections.sort(messages, new MessageTimeComparator());
        }

        public ArrayList<SmsMessage> getMessages()
        {
            return messages;
        }

        public boolean hasContact()
        {
            return contact != null;
        }

        /**
         * Without a contact, the display number of the newest message is shown.
         */
        public String getDisplayName()
        {
            if (hasContact())
            {
                return contact.getDisplayName();
            }
            else
            {
                return getLastMessage().number.getDisplayNumber();
            }
        }

        /**
         * The newest message, because messages are kept in ascending date order. An empty
         * conversation throws IndexOutOfBoundsException, but the grouping thread adds a message to
         * each group as it creates it.
         */
        public SmsMessage getLastMessage()
        {
            return messages.get(messages.size() - 1);
        }


        public boolean matchesNumber(PhoneNumber number)
        {
            return getLastMessage().number.matches(number);
        }

        /**
         * Ascending by date, so earlier messages sort first.
         */
        private static class MessageTimeComparator implements Comparator
        {
            public int compareByTime(SmsMessage m1, SmsMessage m2)
            {
                return m1.date.compareTo(m2.date);
            }

            public int compare(Object o1, Object o2)
            {
                return compareByTime((SmsMessage) o1, (SmsMessage) o2);
            }
        }


    }


}
