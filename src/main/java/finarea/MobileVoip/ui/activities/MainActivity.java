/*
 * Builds the main screen in code: a number field, a column of call-type buttons, and a content
 * frame that shows menu destinations as fragments on the back stack. A back-stack listener hides
 * the number field and buttons while any destination is shown, and shows them again when the stack
 * is empty. The static instance lets BaseActivity rebuild the buttons after logon. An Intent
 * carrying "navId", as BaseActivity.navigateTo sends, opens that destination at start.
 */
package finarea.MobileVoip.ui.activities;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.contacts.CallTypeItem;
import app.contacts.CallTypeMenu;
import app.control.CallManager;
import app.providers.ProviderListFragment;
import app.sip.SipProviderListFragment;

import finarea.MobileVoip.ui.fragments.MessagesFragment;
import finarea.MobileVoip.ui.fragments.TopUpFragment;

import keycollect.MobiCalls.R;

import shared.MobileVoip.MobileApplication;

import wizard.VerificationHost;

/**
 * The main screen: the number to call and one button per call type the account may use; the
 * menu's destinations take its place until Back returns to it.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set to the most recently created main screen in onCreate. It is not cleared anywhere here.
     */
    public static MainActivity instance = null;

    /**
     * The call buttons read the number from this field at the moment they are tapped.
     */
    public EditText numberField;
    private LinearLayout callTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        numberField = new EditText(this);
        // Giving the field an id lets Android save and restore its text when the activity is
        // recreated.
        numberField.setId(R.id.number);
        numberField.setHint(R.string.MainActivity_NumberHint);
        callTypes = new LinearLayout(this);
        callTypes.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        root.addView(numberField);
        root.addView(callTypes);
        // A height of 0 with weight 1 lets the content frame take all the remaining height.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // For example, after one destination is pushed the count is 1 and both views are
                // GONE. Back pops to 0 and both become VISIBLE again.
                int visibility = getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE;
                numberField.setVisibility(visibility);
                callTypes.setVisibility(visibility);
            }
        });

        // Permissions are asked only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS }, 0);
        }

        // An unknown or missing navId falls through navigateTo without showing anything.
        if (getIntent().hasExtra("navId")) {
            navigateTo(getIntent().getIntExtra("navId", 0), getIntent().getBundleExtra("args"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the buttons follow the account's current call types.
        showCallTypes();
    }

    /**
     * One button per item of CallTypeMenu; a tap places the call of that type to the number.
     */
    public void showCallTypes() {
        // Old buttons are removed first, so rebuilding does not duplicate them.
        callTypes.removeAllViews();
        for (Object type : CallTypeMenu.getInstance().buildCallTypeItems(this, false)) {
            CallTypeItem item = (CallTypeItem) type;
            Button button = new Button(this);
            // The button id carries the menu item id. The click reads it back with v.getId() and
            // passes it as the call type to startCall.
            button.setId(item.getMenuItemId());
            button.setText(item.getLabel());
            button.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read when the button is tapped, not when it is built, and no
                    // name is passed.
                    CallManager.getInstance().startCall("MainActivity", v.getId(), numberField.getText().toString(), null, MainActivity.this);
                }
            });
            callTypes.addView(button);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to navigateTo and is reported as handled, including ids that
        // navigateTo ignores.
        navigateTo(item.getItemId(), null);
        return true;
    }

    @Override
    public void navigateTo(int navId, Bundle args) {
        Fragment destination;
        if (navId == R.id.nav_messages) {
            destination = new MessagesFragment();
        } else if (navId == R.id.nav_topup) {
            destination = new TopUpFragment();
        } else if (navId == R.id.nav_verification) {
            destination = new VerificationHost();
        } else if (navId == R.id.nav_providers) {
            destination = new ProviderListFragment();
        } else if (navId == R.id.nav_sip_providers) {
            destination = new SipProviderListFragment();
        } else {
            // An id with no matching destination shows nothing and adds nothing to the back stack.
            return;
        }
        destination.setArguments(args);
        // The destination replaces whatever is in the content frame and is tagged with its class
        // name. It is added to the back stack so Back removes it and the listener brings back the
        // main views. Each selection adds a new entry, even for the destination already shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, destination, destination.getClass().getName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Back goes one step back in the shown destination's own steps (the wizard's first step stays),
     * else back to the main screen.
     */
    @Override
    public void onBackPressed() {
        Fragment destination = getSupportFragmentManager().findFragmentById(R.id.content);
        // For example, a wizard with two steps on its child stack has a count of 2, so one step is
        // popped. With a count of 1, the activity's own Back removes the whole destination.
        if (destination != null && destination.getChildFragmentManager().getBackStackEntryCount() > 1) {
            destination.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In-app billing is not possible in this program, so credit is bought on the website.
     */
    public void showBuyCreditPage() {
        // Buying credit is handled entirely by the account control's website message.
        MobileApplication.instance.userControl.showDefaultWebsiteMessage();
    }
}
