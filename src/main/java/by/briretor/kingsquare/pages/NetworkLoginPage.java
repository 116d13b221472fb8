/*
 * Lets the player choose a network nickname and sign in with Google before entering the lobby.
 * While shown, the page is the activity's Google+ listener: every sign-in outcome refreshes the
 * icon, the account label and the nickname field. On hide it unregisters and saves the nickname
 * under the current account id. The login button validates the name and forces sign-in if needed.
 * It then stores the nickname and a token made from the MD5 hex of the account id in Credentials,
 * switches the language to Russian and slides to the lobby. In debug builds the device id is used
 * as the account id, and the nickname as the account label.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import by.briretor.kingsquare.Consts;
import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.ChangeAccountFragmentDialog;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.PageContainer;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class NetworkLoginPage extends Page implements Main.GooglePlusListener {

    private static final String TAG = NetworkLoginPage.class.getSimpleName();
    /**
     * Length bounds are checked on the name after trimming and line-break removal.
     */
    private static final int MAX_NAME_LENGTH = 30;
    private static final int MIN_NAME_LENGTH = 3;

    private EditText nameEditText;
    private TextView accountTextView;
    private ImageButton signInIcon;
    private Settings settings;

    public NetworkLoginPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onShow() {
        super.onShow();
        getActivity().setGooglePlusListener(this);
        // Opening the page starts the sign-in prompt at once when the user is not signed in.
        if (!getActivity().isSignedIn()) {
            getActivity().beginUserInitiatedSignIn();
        }
        invalidateNickname();
        invalidateSignInIcon();
        invalidateAccountTextView();
    }

    /**
     * When signed in, fills the field with the nickname saved for this account, but only if one is
     * stored. When signed out, it clears the field.
     */
    private void invalidateNickname() {
        if (getActivity().isSignedIn()) {
            final String id = getGooglePlusId();
            String name = settings.getNetworkNickname(id);
            if (!TextUtils.isEmpty(name)) {
                nameEditText.setText(name);
            }
        } else {
            nameEditText.setText("");
        }
    }

    @Override
    public void onHidden() {
        getActivity().setGooglePlusListener(null);
        // Leaving the page keeps the typed name tied to the signed-in account.
        saveAttachedNickname();
    }

    /**
     * Returns true as soon as any code point falls in the range 0x0600 to 0x06E0. Example: "Ali"
     * gives false, and a name with one such letter anywhere gives true.
     */
    public static boolean isProbablyArabic(String s) {
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c >= 0x0600 && c <= 0x06E0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the name, strips CR and LF, and writes it back to the field if anything changed. It
     * then checks, in order: empty, too short, equal to the default player name, Arabic, too long.
     * Each failure shows a toast and returns false. Example: "  ab " becomes "ab", length 2, so it
     * is rejected as too short.
     */
    private boolean checkUserName() {
        String name = nameEditText.getText().toString();
        if (name != null) {
            String replaced = name.trim().replace("\n", "").replace("\r", "");
            if (!replaced.equals(name)) {
                name = replaced;
                nameEditText.setText(name);
            }
        }

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.network_force_change_name, Toast.LENGTH_SHORT).show();
        } else if (name.length() < MIN_NAME_LENGTH) {
            Toast.makeText(context, R.string.network_force_change_too_short, Toast.LENGTH_SHORT).show();
        } else if (context.getString(R.string.default_player_1_name).equals(name)) {
            Toast.makeText(context, R.string.network_force_change_default, Toast.LENGTH_SHORT).show();
        } else if (isProbablyArabic(name)) {
            Toast.makeText(context, R.string.network_force_change_arabic, Toast.LENGTH_SHORT).show();
        } else if (name.length() > MAX_NAME_LENGTH) {
            Toast.makeText(context, R.string.network_force_change_too_long, Toast.LENGTH_SHORT).show();
            // A 35-character name is cut to its first 30 characters, but false is still returned,
            // so the user must press login again.
            name = name.substring(0, MAX_NAME_LENGTH);
            nameEditText.setText(name);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs in order: validate the name (wobble the field on failure), require sign-in (wobble the
     * sign-in area and prompt on failure), then store credentials and open the lobby.
     */
    private void signIn() {
        if (!checkUserName()) {
            final Animation wobble = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
            nameEditText.startAnimation(wobble);
            return;
        }

        if (!getActivity().isSignedIn()) {
            final Animation wobble = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
            View target = findViewById(R.id.network_login_sign_container);
            target.startAnimation(wobble);
            // Sign-in starts 600 ms after the wobble begins.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    getActivity().beginUserInitiatedSignIn();
                }
            }, 600);
            return;
        }

        // Read again because checkUserName may have rewritten the field.
        final String name = nameEditText.getText().toString();
        Credentials.setUserNickname(name);
        final String id = getGooglePlusId();
        if (id == null) {
            // no profile: the account label shows the error and signs out
            invalidateAccountTextView();
            return;
        }
        // MD5 gives 16 bytes, and hex encoding turns them into a 32-character lowercase string.
        final String token = new String(Hex.encodeHex(DigestUtils.md5(id)));
        Credentials.setToken(token);
        // Each successful login sets the language to Russian if it is not already Russian.
        if (settings.getLanguage() != Settings.Language.RUSSIAN) {
            settings.setLanguage(Settings.Language.RUSSIAN);
        }
        Log.d(TAG, "user with credentials: device id = " + Credentials.getDeviceId(getContext().getApplicationContext()));
        animateTo(NetworkLobbyPage.class, PageContainer.Direction.RIGHT);
    }

    /**
     * Signs out and refreshes all three sign-in dependent views.
     */
    private void onSignOutClick() {
        getActivity().signOut();
        invalidateSignInIcon();
        invalidateAccountTextView();
        invalidateNickname();
    }

    /**
     * When not signed in, starts sign-in. When signed in, shows a confirmation whose positive
     * button signs out.
     */
    private void onSignInClick() {
        if (!getActivity().isSignedIn()) {
            getActivity().beginUserInitiatedSignIn();
        } else {
            final ChangeAccountFragmentDialog dialog = new ChangeAccountFragmentDialog();
            dialog.setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onSignOutClick();
                }
            });
            dialog.setNegativeListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            dialog.show(transaction, "dialog");
        }
    }

    /**
     * Saves the name under the account id only when signed in, the name is non-empty, the id is
     * non-null and the name differs from the stored one.
     */
    private void saveAttachedNickname() {
        if (getActivity().isSignedIn()) {
            String name = nameEditText.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                final String id = getGooglePlusId();
                final String attachedName = settings.getNetworkNickname(id);
                if (id != null && !name.equals(attachedName) && getActivity().isSignedIn()) {
                    settings.setNetworkNickname(name, id);
                }
            }
        }
    }

    @Override
    public void onInflated() {
        settings = Settings.getInstance(getContext().getApplicationContext());
        nameEditText = (EditText) findViewById(R.id.network_login_user_name);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The Done key validates and saves. Returning false leaves the event unconsumed,
                // so the editor's default Done handling still runs.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    checkUserName();
                    saveAttachedNickname();
                }
                return false;
            }
        });
        accountTextView = (TextView) findViewById(R.id.network_login_account);
        signInIcon = (ImageButton) findViewById(R.id.network_login_sign_google_plus);

        accountTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSignInClick();
            }
        });

        signInIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSignInClick();
            }
        });

        final View login = findViewById(R.id.network_login_signin);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * The light icon marks the signed-in state and the dark icon the signed-out state.
     */
    private void invalidateSignInIcon() {
        if (getActivity().isSignedIn()) {
            signInIcon.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light);
        } else {
            signInIcon.setBackgroundResource(R.drawable.common_google_signin_btn_icon_dark);
        }
    }

    @Override
    public void onSignInFailed() {
        invalidateSignInIcon();
        invalidateAccountTextView();
        invalidateNickname();
    }

    /**
     * In debug builds, returns the device id. Otherwise it returns the Plus profile id, or null
     * when no profile is available.
     */
    private String getGooglePlusId() {
        String id;
        if (Consts.DEBUG) {
            id = Credentials.getDeviceId(getContext().getApplicationContext());
        } else {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(getActivity().getGoogleApiClient());
            // Null when the profile is not available.
            id = currentPerson != null ? currentPerson.getId() : null;
        }
        return id;
    }

    @Override
    public void onBackPressed() {
        animateTo(MenuPage.class, PageContainer.Direction.LEFT);
    }

    /**
     * When signed in outside debug, shows the profile's display name; with no profile, it shows an
     * error toast and signs out through onSignOutClick. In debug it shows the stored nickname, and
     * when signed out it clears the label.
     */
    private void invalidateAccountTextView() {
        if (getActivity().isSignedIn()) {
            if (!Consts.DEBUG) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(getActivity().getGoogleApiClient());
                if (currentPerson != null) {
                    accountTextView.setText(currentPerson.getDisplayName());
                } else {
                    Toast.makeText(getContext(), R.string.network_login_signin_error, Toast.LENGTH_SHORT).show();
                    onSignOutClick();
                }
            } else {
                accountTextView.setText(Credentials.getUserNickname());
            }
        } else {
            accountTextView.setText("");
        }
    }

    /**
     * Success and failure refresh the same three views, because the signed-in state decides what
     * each view shows.
     */
    @Override
    public void onSignInSucceeded() {
        invalidateSignInIcon();
        invalidateAccountTextView();
        invalidateNickname();
    }
}
