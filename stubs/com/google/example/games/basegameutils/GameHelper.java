// Stand-in for Google Play game services BaseGameUtils: signs in the one local account.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity activity;
    private GoogleApiClient.Builder builder;
    private GoogleApiClient client;
    private GameHelperListener listener;
    private boolean connectOnStart = true;

    public GameHelper(Activity activity) {
        this.activity = activity;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public GoogleApiClient.Builder createApiClientBuilder() {
        if (builder == null) {
            builder = new GoogleApiClient.Builder(activity);
        }
        return builder;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = createApiClientBuilder().build();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client != null && client.isConnected();
    }

    public void onStart() {
        if (connectOnStart) {
            connect();
        }
    }

    public void onStop() {
        client.disconnect();
    }

    /** After a sign-in the next start signs in again, until signOut. */
    public void beginUserInitiatedSignIn() {
        connectOnStart = true;
        connect();
    }

    public void signOut() {
        connectOnStart = false;
        client.disconnect();
    }

    /**
     * Connects at once and always reports success; the real GameHelper connects asynchronously and
     * may call onSignInFailed or start a resolution for the user.
     */
    private void connect() {
        client.connect();
        listener.onSignInSucceeded();
    }
}
