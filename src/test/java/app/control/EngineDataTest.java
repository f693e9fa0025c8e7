/*
 * Checks four engine-backed areas through the application's own objects: the diagnostic test
 * controller with its progress and result, the SMS conversation list and a loader that lets
 * waiting callers share one fetch, the contacts source with photos, labels and its observer, and
 * the feature flags that gate buying credit. Engine answers are simulated by calling the engine's
 * callbacks with the reference of a recorded request, and the Phone helper fills the phone's
 * message and contact tables.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;

import app.contacts.ContactDataSource;
import app.telephony.SmsFetchListener;

import finarea.MobileVoip.ui.activities.MainActivity;
import finarea.MobileVoip.ui.fragments.MessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import keycollect.MobiCalls.R;

import support.Engine;
import support.Phone;

/**
 * The diagnostic test, the SMS conversations, the phone's contacts and the feature flags, each
 * through the application's own objects.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDataTest {

    @Test
    public void diagnosticTestRunsThroughTheEngine() {
        DiagnosticTestController test = Engine.app().diagnosticTestController;
        // A null intro text, so the progress starts with the first step line.
        test.startTest(null, "full");
        // The reference of the StartTest request is the handle the engine callbacks must carry.
        int handle = Engine.reference("StartTest full");
        assertTrue(test.isRunning());
        assertEquals(FlowState.inStep.getValue(), Engine.last("finarea.MobileVoip.BroadCastId.TEST_CHANGED").getIntExtra("finarea.MobileVoip.Value.TEST_STATE", -1));

        CJavaVoipCommonCodebaseItf.getInstance().test.ITestTestDataEachStep(handle, "Network", "ok");
        CJavaVoipCommonCodebaseItf.getInstance().test.ITestTestDataEachStep(handle, "Audio", "fail");
        // Each step adds its name, " ...", and its result, joined by newlines.
        assertEquals("Network ...ok\nAudio ...fail", test.getProgressText());
        CJavaVoipCommonCodebaseItf.getInstance().test.ITestResultFailed(handle, true, false, "subject", "title", "no audio");
        // A failed result ends the flow as finished_failed and keeps the failure text as the
        // result.
        assertEquals(FlowState.finished_failed.getValue(), Engine.last("finarea.MobileVoip.BroadCastId.TEST_CHANGED").getIntExtra("finarea.MobileVoip.Value.TEST_STATE", -1));
        assertEquals("no audio", test.getResult().text);

        test.startTest("Starting", "quick");
        CJavaVoipCommonCodebaseItf.getInstance().test.ITestTestDataEachStep(Engine.reference("StartTest quick"), "Network", "ok");
        // With intro text "Starting" the progress opens with that line.
        assertEquals("Starting\nNetwork ...ok", test.getProgressText());
        // The previous run's result stays until the new run finishes.
        assertEquals("no audio", test.getResult().text);
        CJavaVoipCommonCodebaseItf.getInstance().test.ITestResultOk(Engine.reference("StartTest quick"));
        assertEquals(FlowState.finished_success.getValue(), Engine.last("finarea.MobileVoip.BroadCastId.TEST_CHANGED").getIntExtra("finarea.MobileVoip.Value.TEST_STATE", -1));

        test.startTest(null, "again");
        test.cancelTest();
        // cancelTest sends CancelTest with this run's reference and stops the run.
        assertTrue(Engine.requested("CancelTest " + Engine.reference("StartTest again")));
        assertFalse(test.isRunning());
    }

    /**
     * Conversations load on another thread, so this polls up to 500 times at 10 ms, idling the
     * main looper each round, and returns whatever is listed then, possibly empty.
     */
    private static List<String> awaitListed(MessagesFragment screen) throws InterruptedException {
        for (int i = 0; i < 500 && Engine.listed(screen).isEmpty(); i++) {
            Thread.sleep(10);
            Engine.idle();
        }
        return Engine.listed(screen);
    }

    @Test
    public void conversationsAreGroupedMatchedToContactsAndNewestFirst() throws Exception {
        // Messages as number, text and time triples; 30111111 lacks the country code yet must
        // still match Dora.
        Phone.messages("+4930111111", "hello", 1000L, "+4930222222", "yo", 3000L, "30111111", "bye", 2000L, "1234", "code", 500L);
        // Contacts as id, name and number triples, with Dora's number stored with spaces.
        Phone.addressBook("1", "Dora", "+49 30 111111", "2", "Eve", "+4930222222");
        Engine.app().userControl.IUserAccountVoipClientContact("30222222", "", "", "Carol", 0, null, null);
        shadowOf(Engine.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Engine.startMain();

        main.navigateTo(R.id.nav_messages, null);
        Engine.idle();
        MessagesFragment screen = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag(MessagesFragment.class.getName());
        // One line per conversation, newest first by time 3000, 2000, 500; hello at 1000 joins
        // Dora's thread, whose newest message is bye, and 1234 has no contact so it shows by
        // number.
        assertEquals(List.of("Eve: yo", "Dora: bye", "1234: code"), awaitListed(screen));

        Bundle args = new Bundle();
        // A number argument narrows the list to that conversation, matched despite the spaces.
        args.putString("number", "+49 30 222222");
        main.navigateTo(R.id.nav_messages, args);
        Engine.idle();
        screen = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag(MessagesFragment.class.getName());
        assertEquals(List.of("Eve: yo"), awaitListed(screen));
    }

    @Test
    public void waitingRequestsShareOneFetchAndRefreshFetchesAgain() throws Exception {
        Phone.Table sms = Phone.messages("+4930111111", "hello", 1000L);
        SmsConversationLoader loader = new SmsConversationLoader(Engine.app().smsStore);
        final List<ArrayList> answers = new ArrayList<>();
        SmsConversationLoader.ResultCallback callback = (token, succeeded, result) -> {
            synchronized (answers) {
                answers.add(result);
            }
        };
        // While a fetch runs each request returns null at once and is answered later through the
        // callback.
        assertNull(loader.getConversations("a", callback));
        assertNull(loader.getConversations("b", callback));
        awaitAnswers(answers, 2, 500);
        assertEquals(2, answers.size());
        // Both waiting callers were served by a single query of the message table.
        assertEquals(1, sms.queries);
        assertEquals(1, answers.get(0).size());

        // Refresh queries again even though conversations are already loaded.
        loader.refreshConversations("c", callback);
        awaitAnswers(answers, 3, 500);
        assertEquals(2, sms.queries);
    }

    @Test
    public void aRequestMadeWhileTheFetchStartsIsAnsweredAndSoIsTheFirst() throws Exception {
        Phone.messages("+4930111111", "hello", 1000L);
        final List<Object> answered = new ArrayList<>();
        final SmsConversationLoader.ResultCallback callback = (token, succeeded, result) -> {
            synchronized (answered) {
                answered.add(token);
            }
        };
        // A one-slot array lets the storage subclass, built first, reach the loader built after
        // it.
        final SmsConversationLoader[] loader = new SmsConversationLoader[1];
        final SmsStorage storage = new SmsStorage(Engine.app()) {
            private boolean asked = false;

            @Override
            public void fetchSms(Object token, SmsFetchListener listener) {
                // Only the first fetch starts the concurrent request.
                if (!asked) {
                    asked = true;
                    // another caller asks while this fetch starts, and the fetch gets its time
                    new Thread(() -> loader[0].getConversations("b", callback)).start();
                    super.fetchSms(token, listener);
                    // Waits up to 200 rounds of 10 ms for one answer.
                    awaitAnswers(answered, 1, 200);
                }
                else {
                    super.fetchSms(token, listener);
                }
            }
        };
        loader[0] = new SmsConversationLoader(new SmsStore(Engine.app(), Engine.app().voipContacts) {
            @Override
            public SmsStorage getSmsStorage() {
                return storage;
            }
        });
        assertNull(loader[0].getConversations("a", callback));
        awaitAnswers(answered, 2, 200);
        // Both tokens must be answered; the list's text is the failure message.
        assertTrue(answered.toString(), answered.contains("a") && answered.contains("b"));
    }

    /** Waits up to tries times 10 ms for that many answers. */
    private static void awaitAnswers(List<?> answered, int count, int tries) {
        // Returns quietly on timeout or interruption; callers assert the count themselves.
        for (int i = 0; i < tries && answered.size() < count; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void contactSourceColumnsLabelsAndPhotos() {
        ContactDataSource source = new ContactDataSource();
        source.setContext(Engine.app());
        // The source queries the phone rows of the contacts provider.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, source.getContentUri());

        // photos and the observer need no getTypeLabel call before them
        assertNull(source.loadPhotoById(null));
        // Empty and non-numeric ids give null instead of throwing.
        assertNull(source.loadPhotoById(""));
        assertNull(source.loadPhotoById("not a number"));
        assertNull(source.loadScaledPhoto("not a number"));
        Phone.addressBook("5", "Finn", "+4930555555");
        Bitmap photo = source.loadScaledPhoto("5");
        // The loaded photo is scaled to 256 by 256.
        assertEquals(256, photo.getWidth());
        assertEquals(256, photo.getHeight());

        ContentObserver observer = new ContentObserver(null) {
        };
        // Without READ_CONTACTS registering adds no observer; after the grant one observer is on
        // RawContacts.
        source.registerContentObserver(observer);
        assertTrue(shadowOf(Engine.app().getContentResolver()).getContentObservers(ContactsContract.RawContacts.CONTENT_URI).isEmpty());
        shadowOf(Engine.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        source.registerContentObserver(observer);
        assertEquals(1, shadowOf(Engine.app().getContentResolver()).getContentObservers(ContactsContract.RawContacts.CONTENT_URI).size());

        assertEquals("Mobile", source.getTypeLabel(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, Engine.app()));

        // A context whose first getResources call throws.
        Context failingOnce = new ContextWrapper(Engine.app()) {
            private boolean failed = false;

            @Override
            public Resources getResources() {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("resources not ready");
                }
                return super.getResources();
            }
        };
        // When the resources fail, the label falls back to the unspecified text.
        assertEquals(Engine.text(R.string.CManagedContactQueryNew_UNSPECIFIED), source.getTypeLabel(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, failingOnce));
    }

    @Test
    public void flagsComeFromTheResourcesAndGateBuyingCredit() {
        // By default every key reads enabled.
        for (ConfigFlagSource.ConfigKey key : ConfigFlagSource.ConfigKey.values()) {
            assertTrue(key.name(), Engine.app().flagReader.isFlagEnabled(key));
        }
        Engine.app().flagReader = key -> key != ConfigFlagSource.ConfigKey.buy_credit;
        // With buy_credit off, showBuyCreditDialog returns false.
        assertFalse(Engine.app().userControl.showBuyCreditDialog());
        Engine.app().flagReader = key -> key != ConfigFlagSource.ConfigKey.inapp_billing;
        // With inapp_billing off, startBuyCredit marks in-app billing impossible and sends no
        // credit update broadcast.
        Engine.app().userControl.startBuyCredit();
        assertTrue(Engine.app().userControl.getBillingHandler().isInAppBillingNotPossible());
        assertTrue(Engine.broadcasts("finarea.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE").isEmpty());
    }
}
