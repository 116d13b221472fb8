/*
 * Shows the signed-in player's lobby: nickname, wins, losses, score, rating and place in the top
 * list, plus buttons that lead to other network pages. Preparing the page starts two background
 * tasks that fetch user info and top position over HTTP with the stored token. Each task writes
 * into text views looked up in onInflated, so results rely on onInflated having run first.
 * Requests are throttled to one per five seconds, and each task field stays non-null while it
 * runs, so a repeated request skips a task still in flight. The page also builds its connection
 * dialogs and may request an interstitial ad when shown.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.dialogs.ProgressDialog;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.PositionInTop;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.view.PageContainer;

public class NetworkLobbyPage extends BaseNetworkPage {

    private static final String TAG = NetworkLobbyPage.class.getSimpleName();
    /**
     * Minimum gap, in milliseconds, between two accepted statistics requests.
     */
    private static final int MIN_REQUEST_PERIOD = 5000; // ms
    private static final int DIALOG_BASE = 10000;

    private TextView winsText;
    private TextView losesText;
    private TextView scoreText;
    private TextView eloText;
    private TextView position;
    /**
     * Time of the last accepted request; it starts at 0, so the first request always passes the
     * throttle.
     */
    private long lastRequestTime;

    /**
     * Non-null only while a task is running; onPostExecute sets it back to null.
     */
    private GetMyUserInfo getMyUserInfo;
    private GetMyPosition getMyPosition;
    private ImageButton messages;

    /**
     * NetworkGamePage show count recorded at the last successful ad request. A new ad is tried
     * only after the game page has been shown again since then.
     */
    private int pageShowCountWhenAdSucceed = 0;

    public NetworkLobbyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the wobble animation on the messages button, then replaces it with the pulse animation
     * when the wobble ends. It relies on onInflated having set messages.
     */
    public void notifyAboutNewMessage() {
        // Drops any running wobble or pulse so the new wobble starts from the beginning.
        messages.clearAnimation();
        final Animation wobble = AnimationUtils.loadAnimation(getContext(), R.anim.wobble_message);
        wobble.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messages.clearAnimation();
                Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
                messages.startAnimation(pulse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        messages.startAnimation(wobble);
    }

    private void requestOwnStatistics() {
        // Example: last request at 7000 and a call at 10000 gives 3000 < 5000, so nothing is
        // requested, even if both tasks are idle.
        if (System.currentTimeMillis() - lastRequestTime < MIN_REQUEST_PERIOD) {
            Log.w(TAG, "requesting own statistics canceled, too fast");
            return;
        }
        // The stamp is taken before the tasks start, so the period counts from the request, not
        // from its completion.
        lastRequestTime = System.currentTimeMillis();
        Log.d(TAG, "requesting own statistics");
        // An AsyncTask instance can execute only once, so a fresh task is made each time; a task
        // that is still running is left alone.
        if (getMyUserInfo == null) {
            getMyUserInfo = new GetMyUserInfo();
            getMyUserInfo.execute();
        }
        if (getMyPosition == null) {
            getMyPosition = new GetMyPosition();
            getMyPosition.execute();
        }
    }

    @Override
    public void onPrepare(Bundle data) {
        super.onPrepare(data);
        requestOwnStatistics();
    }

    @Override
    public void onShow() {
        super.onShow();
        getNetworkPageController().checkVersion();
        final String name = Credentials.getUserNickname();
        TextView textView = (TextView) findViewById(R.id.network_lobby_user_name);
        textView.setText(name);
        messages.clearAnimation();
        // Example: the game page has been shown 2 times and the ad request succeeds, so 2 is
        // stored. Later lobby shows with the count still at 2 skip the ad.
        final int showCount = animator.getShowsCount(NetworkGamePage.class);
        // No ad before the first network game. If the request fails, the count is not stored, so
        // the next show tries again.
        if (showCount > 0 && showCount > pageShowCountWhenAdSucceed) {
            final boolean succeed = getActivity().requestInterstitialAd();
            if (succeed) {
                pageShowCountWhenAdSucceed = showCount;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the network section through the controller instead of sliding to another
        // page.
        getNetworkPageController().exit();
    }

    /**
     * Fetches the player's rank on a background thread using the stored token. The UI-thread
     * result shows either the formatted rank or the placeholder text.
     */
    private class GetMyPosition extends AsyncTask<Void, Void, PositionInTop> {

        @Override
        protected PositionInTop doInBackground(Void... args) {
            Log.d(TAG, "requesting my position in top...");
            final String token = Credentials.getToken(context);
            return HttpUtil.getPositionInTop(token);
        }

        @Override
        protected void onPostExecute(PositionInTop positionInTop) {
            // Clearing the field lets the next requestOwnStatistics start a new task.
            getMyPosition = null;
            // A null result puts back the placeholder text that onInflated sets.
            if (positionInTop == null) {
                position.setText(R.string.network_lobby_top_stub);
            } else {
                // The format string receives the player's position first, then the total count.
                final String message = getContext().getString(R.string.network_lobby_top_format, positionInTop.getPosition(), positionInTop.getCount());
                position.setText(message);
            }
        }
    }

    /**
     * Fetches score, wins, losses and rating with the stored token and writes them as plain
     * numbers.
     */
    private class GetMyUserInfo extends AsyncTask<Void, Void, UserInfo> {

        @Override
        protected UserInfo doInBackground(Void... args) {
            final String token = Credentials.getToken(context);
            return HttpUtil.getUserInfo(token);
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            getMyUserInfo = null;
            // Unlike the position task, a null result leaves the numbers from the previous fetch
            // on screen.
            if (userInfo != null) {
                scoreText.setText(String.valueOf(userInfo.getScore()));
                winsText.setText(String.valueOf(userInfo.getWins()));
                losesText.setText(String.valueOf(userInfo.getLoses()));
                eloText.setText(String.valueOf(userInfo.getElo()));
            }
        }
    }

    /**
     * Cancelling the cancellable connecting dialog leaves the network section.
     */
    private final DialogInterface.OnCancelListener loginOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            getNetworkPageController().exit();
        }
    };

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case CONNECTING_TO_SERVER_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                progressDialog.setCancelable(true);
                progressDialog.setTitle(context.getString(R.string.connecting_title));
                progressDialog.setMessage(context.getString(R.string.connecting_message));
                progressDialog.setOnCancelListener(loginOnCancelListener);
                break;
            }
            case CONNECTING_TO_SERVER_DIALOG_UNEXPECTED: {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                progressDialog.setCancelable(false);
                progressDialog.setTitle(context.getString(R.string.connecting_title));
                progressDialog.setMessage(context.getString(R.string.connecting_message));
                // Because this dialog is not cancellable, Back is caught here and consumed by
                // returning true; other keys pass through.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            showDialog(CONNECTING_TO_SERVER_DIALOG_CANCEL);
                            return true;
                        }
                        return false;
                    }
                });
                break;
            }
            case CONNECTING_TO_SERVER_DIALOG_CANCEL: {
                final InfoDialog stopConnectionDialog = new InfoDialog(context);
                stopConnectionDialog.setIconVisible(false);
                stopConnectionDialog.setCancelable(true);
                stopConnectionDialog.setTitle(R.string.network_stop_connection_title);
                stopConnectionDialog.setMessage(R.string.network_stop_connection_message);
                stopConnectionDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each dismissal is wrapped on its own, so a failure on one still lets the
                        // other dismissal and the exit run.
                        try {
                            dismissDialog(CONNECTING_TO_SERVER_DIALOG_CANCEL);
                        } catch (Exception e) {
                        }
                        try {
                            dismissDialog(CONNECTING_TO_SERVER_DIALOG_UNEXPECTED);
                        } catch (Exception e) {
                        }
                        getNetworkPageController().exit();
                    }
                });
                stopConnectionDialog.setNegativeButton(R.string.no, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dismissDialog(CONNECTING_TO_SERVER_DIALOG_CANCEL);
                        } catch (Exception e) {
                        }
                    }
                });
                dialog = stopConnectionDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onInflated() {
        // Wires the menu entries to the controller or to pages that slide in from the right. It
        // also caches the views that the tasks and notifyAboutNewMessage update.
        TextView v = (TextView) findViewById(R.id.network_random_game);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getNetworkPageController().playRandomGame();
            }
        });
        v = (TextView) findViewById(R.id.network_users_list);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateTo(UsersListPage.class, PageContainer.Direction.RIGHT);
            }
        });
        v = (TextView) findViewById(R.id.network_best_users_list);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateTo(BestUsersPage.class, PageContainer.Direction.RIGHT);
            }
        });
        v = (TextView) findViewById(R.id.my_statistics);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                animateTo(MyStatisticsPage.class, PageContainer.Direction.RIGHT);
            }
        });

        messages = (ImageButton) findViewById(R.id.network_lobby_messages);
        messages.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the chat stops the new-message animation.
                messages.clearAnimation();
                animateTo(ChatHistoryPage.class, PageContainer.Direction.RIGHT);
            }
        });
        scoreText = (TextView) findViewById(R.id.my_statistics_score);
        losesText = (TextView) findViewById(R.id.my_statistics_loses);
        eloText = (TextView) findViewById(R.id.my_statistics_exits);
        winsText = (TextView) findViewById(R.id.my_statistics_wins);
        position = (TextView) findViewById(R.id.network_lobby_top);
        // The placeholder stays until GetMyPosition delivers a result.
        position.setText(R.string.network_lobby_top_stub);
    }

    @Override
    public int getDialogBase() {
        return DIALOG_BASE;
    }
}
