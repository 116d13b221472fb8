// Stand-in for Google Play game services BaseGameUtils: an activity that hands sign-in to its GameHelper.
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity implements GameHelper.GameHelperListener {

    private GameHelper helper;

    /** Made on first use, so it can be configured before onCreate. */
    public GameHelper getGameHelper() {
        if (helper == null) {
            helper = new GameHelper(this);
        }
        return helper;
    }

    protected void setRequestedClients(int requestedClients) {
        // only CLIENT_GAMES exists here
    }

    protected void enableDebugLog(boolean enabled) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGameHelper().setup(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.onStop();
    }

    protected GoogleApiClient getApiClient() {
        return getGameHelper().getApiClient();
    }

    protected boolean isSignedIn() {
        return getGameHelper().isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        getGameHelper().beginUserInitiatedSignIn();
    }

    protected void signOut() {
        getGameHelper().signOut();
    }
}
