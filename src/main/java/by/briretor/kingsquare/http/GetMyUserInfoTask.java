/*
 * Runs off the main thread to fetch the current user's statistics, using the token from
 * Credentials. It copies elo, wins, losses and score into Settings. When the lookup returns null
 * because of a network or parse failure, the stored values stay as they were.
 */
package by.briretor.kingsquare.http;

import android.content.Context;
import android.os.AsyncTask;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.settings.Settings;

public class GetMyUserInfoTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = GetMyUserInfoTask.class.getSimpleName();

    private final Context ctx;

    public GetMyUserInfoTask(Context ctx) {
        // Keeps the application context, so the running request holds no reference to an Activity
        // that may finish meanwhile.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String token = Credentials.getToken(ctx);
        UserInfo userInfo = HttpUtil.getUserInfo(token);

        // On a 404, HttpUtil.getUserInfo returns a default record (elo 1000, zero counts). An
        // unknown token therefore resets the stored stats to those defaults.
        if (userInfo != null) {
            Settings settings = Settings.getInstance(ctx);
            settings.setMyElo(userInfo.getElo());
            settings.setMyWins(userInfo.getWins());
            settings.setMyLoses(userInfo.getLoses());
            settings.setMyScore(userInfo.getScore());
            Log.d(TAG, "own status updated from background task");
        }

        return null;
    }
}
