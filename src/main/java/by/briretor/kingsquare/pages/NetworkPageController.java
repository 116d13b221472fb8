/*
 * Connects the app's pages to a bound NetworkService and relays traffic both ways. Outgoing user
 * requests are wrapped in Action objects and passed to execute(). While no service is bound,
 * execute() queues them and starts a single bind, and the connection callback replays the queue
 * once the service arrives. Incoming listener callbacks are reposted through the page container
 * and then routed by message type and by the handler state captured at arrival. Each handler
 * updates pages, dialogs, toasts and the handler state. Chat batches are grouped by sender and
 * stored, then signalled by vibration, sound, page markers or a throttled popup. onInitPages must
 * run before any popup is shown.
 */
package by.briretor.kingsquare.pages;

import static by.briretor.kingsquare.network.client.GameHandler.State.CHECK_VERSION;
import static by.briretor.kingsquare.network.client.GameHandler.State.IDLE;
import static by.briretor.kingsquare.network.client.GameHandler.State.LOGGED_IN;
import static by.briretor.kingsquare.network.client.GameHandler.State.PLAYING;
import static by.briretor.kingsquare.network.client.GameHandler.State.VERSION_OK;
import static by.briretor.kingsquare.network.client.GameHandler.State.WAITING_FOR_OPPONENT;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.NetworkService;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.GetMyUserInfoTask;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.network.actions.AcceptDrawGameOfferAction;
import by.briretor.kingsquare.network.actions.AcceptOfferAction;
import by.briretor.kingsquare.network.actions.Action;
import by.briretor.kingsquare.network.actions.ChangeSettingsAction;
import by.briretor.kingsquare.network.actions.CheckVersion;
import by.briretor.kingsquare.network.actions.DeclineDrawGameOfferAction;
import by.briretor.kingsquare.network.actions.DeclineOfferAction;
import by.briretor.kingsquare.network.actions.ExitAction;
import by.briretor.kingsquare.network.actions.GameFinishedAction;
import by.briretor.kingsquare.network.actions.LoginAction;
import by.briretor.kingsquare.network.actions.MakeMoveAction;
import by.briretor.kingsquare.network.actions.OfferDrawGameAction;
import by.briretor.kingsquare.network.actions.PlayAction;
import by.briretor.kingsquare.network.actions.PlayRandomGameAction;
import by.briretor.kingsquare.network.actions.QuitGameAction;
import by.briretor.kingsquare.network.actions.RejectOfferAction;
import by.briretor.kingsquare.network.actions.SendChatMessageAction;
import by.briretor.kingsquare.network.actions.ServiceNotBindedException;
import by.briretor.kingsquare.network.actions.StopAndExitAction;
import by.briretor.kingsquare.network.chat.ChatHistoryManager;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.network.client.GameHandler.State;
import by.briretor.kingsquare.network.client.MessageUtils;
import by.briretor.kingsquare.network.client.NetworkGameListener;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.CheckVersionResultMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.GameOfferMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.IngoingChatMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.IngoingChatMessage.MessageEntry;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.LoginResultMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.MoveInfo;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.OpponentQuittedMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.StartGameMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.StatusMessage;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.view.PageContainer;
import by.briretor.kingsquare.view.PageContainer.Direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the service's listener on connect, so every server event reaches the
 * dispatch methods below.
 */
public class NetworkPageController implements NetworkGameListener {
    /**
     * Id handed to startForeground while a game is on; stopOngoing removes the notification again
     * through stopForeground(true).
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2525;
    private final String TAG = NetworkPageController.class.getSimpleName();
    private final PageContainer container;
    private final Context context;
    private NetworkService networkService;
    /**
     * Set by play, and read by onUserIsBusy to remove the busy user from the list. It is cleared
     * by rejectOffer, onUserIsBusy and onStartNewGame.
     */
    private String offereeToken; // token of user we offer game to
    /**
     * Actions waiting for a bound service. They are added when networkService is null or an action
     * throws ServiceNotBindedException, and are replayed only from onServiceConnected.
     */
    private LinkedList<Action> pendingActions = new LinkedList<Action>();
    /**
     * True from the bindService call until a connection callback or stopService. It keeps several
     * queued actions from each starting their own bind.
     */
    private boolean binding = false;
    private View popup;
    /**
     * Vibration length in milliseconds, used for every vibrate() call and not only for chat
     * messages.
     */
    private final static int NEW_MESSAGE_VIBRATE = 500;
    private Vibrator vibrator;
    private ChatHistoryManager historyManager;
    private Animation popupAnimation;
    /**
     * Sender remembered by onReceived for the popup. onPopupClicked consumes it together with
     * interlocutorName.
     */
    private String interlocutorToken;
    private Settings settings;
    private String interlocutorName;
    /**
     * -1 means no popup has been shown yet. showPopup treats any value of zero or less as "shown
     * long enough ago".
     */
    private long lastNotificationTime = -1;
    /**
     * Minimum gap in milliseconds between popups. After a popup at t=0, a message at t=10000 shows
     * none, and one at t=15000 shows one again.
     */
    private final static int NOTIFICATION_PERIOD = 15000;

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "Service connected");
            // Cleared before the replay so that execute() sees a non-null service and runs the
            // queued actions directly.
            binding = false;
            networkService = ((NetworkService.LocalBinder) binder).getService();
            // The listener must be set before the replay, or replies to the replayed actions would
            // reach no one.
            networkService.setListener(NetworkPageController.this);

            executePendingActions();
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            binding = false;
            // With networkService null, later calls to execute() queue their actions again and
            // start a new bind.
            networkService = null;

            stopOngoing();
        }
    };

    public NetworkPageController(PageContainer container) {
        this.container = container;
        // Uses the application context, so the bind in execute() and the unbind in stopService go
        // through the same context object.
        this.context = container.getContext().getApplicationContext();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        historyManager = ChatHistoryManager.getInstance(context);
        settings = Settings.getInstance(context);
    }

    public void resetNetworkGamePage() {
        // Clears the game page and then asks the server for fresh statistics of the own user.
        final NetworkGamePage page = container.getPage(NetworkGamePage.class);
        page.resetGame();

        requestOwnStatistics();
    }

    public void stopService() {
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; the error is
            // swallowed so that stopping works even when the service was never bound.
            context.unbindService(connection);
        } catch (Exception e) {
        }

        if (networkService != null) {
            // Stops the service as well as unbinding it. Without stopSelf it would keep running if
            // it had been started by other means.
            networkService.stopSelf();
            networkService = null;
        }
        // A bind still under way is given up with the unbind, so the next execute() binds anew.
        binding = false;

        Log.d(TAG, "service stopped");
    }

    // service could not be bound yet, so use this method carefully
    public GameHandler.State getState() {
        // Reports IDLE whenever no service is bound, so callers cannot tell "not bound" apart from
        // a truly idle session.
        return networkService == null ? IDLE : networkService.getNetworkGameState();
    }

    // called when leaving the playing state
    private void onStopPlaying() {
        // Runs only from onStateChanged when the state leaves PLAYING. It drops the foreground
        // notification and closes every game and connection dialog.
        stopOngoing();
        dismissAllDialogs();
    }

    private void dismissAllDialogs() {
        // dismissDialog throws when the dialog id was never shown. Each id is tried in its own try
        // block so that one failure does not skip the rest.
        Main main = container.getCurrent().getActivity();

        try {
            main.dismissDialog(Page.CONNECTING_TO_SERVER_DIALOG_UNEXPECTED);
        } catch (IllegalArgumentException e) {
        }

        try {
            main.dismissDialog(Page.OFFER_DRAW_GAME_WAIT);
        } catch (Exception e) {
        }

        try {
            main.dismissDialog(Page.INCOMING_DRAW_GAME_OFFER);
        } catch (Exception e) {
        }

        try {
            main.dismissDialog(Page.OFFER_DRAW_GAME);
        } catch (Exception e) {
        }

        try {
            main.dismissDialog(Page.RETURN_FROM_NETWORK_GAME);
        } catch (Exception e) {
        }

        try {
            main.dismissDialog(Page.RETURN_TO_MENU);
        } catch (Exception e) {
        }

        try {
            main.dismissDialog(Page.CONNECTING_TO_SERVER_DIALOG);
        } catch (Exception e) {
        }

        Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            try {
                // The dialog base plus 401 is the same per-page id dismissed by onOfferDeclined,
                // onUserIsBusy and onStartNewGame.
                int dialog = ((BaseNetworkPage) current).getDialogBase() + 401;
                current.dismissDialog(dialog);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public PageContainer getContainer() {
        return container;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    /*
     * action/event handlers
     */

    private void executePendingActions() {
        // Works on a copy and empties the real list first. Any action that queues itself again
        // during this pass goes into the fresh list and is not retried in the same loop.
        LinkedList<Action> actions = new LinkedList<Action>(pendingActions);

        pendingActions.clear();

        while (!actions.isEmpty()) {
            Action action = actions.removeFirst();

            Log.d(TAG, "action run from pendings: " + action.getClass().getSimpleName());
            execute(action);
        }
    }

    private void execute(Action action) {
        // Without a service the action is kept for later. Only the first queued action starts the
        // bind; the rest wait on the same one.
        if (networkService == null) {
            pendingActions.add(action);

            Log.d(TAG, "network_lobby service is not binded yet, action added to pendings");

            // TODO move to more convenient place
            if (!binding) {
                binding = true;
                Intent intent = new Intent(context, NetworkService.class);
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

                Log.d(TAG, "binding network_lobby service...");
            }

        } else {
            try {
                Log.d(TAG, "action run: " + action.getClass().getSimpleName());
                // An action that finds no service is queued again but starts no bind. It runs at
                // the next onServiceConnected.
                action.run();
            } catch (ServiceNotBindedException e) {
                Log.w(TAG, "no service in action: " + action.getClass().getSimpleName());
                pendingActions.add(action);
            }
        }
    }

    public void acceptOffer() {
        // All the public request methods below follow one pattern: build the matching Action with
        // this controller and hand it to execute(), which runs it now or after binding.
        execute(new AcceptOfferAction(this));
    }

    public void declineOffer(boolean randomSearch) {
        execute(new DeclineOfferAction(this, randomSearch));
    }

    public void playRandomGame() {
        execute(new PlayRandomGameAction(this));
    }

    public void play(String selectedUserToken) {
        // Stored before sending, so that a later USER_IS_BUSY reply knows which user to remove
        // from the list.
        offereeToken = selectedUserToken;
        execute(new PlayAction(this, offereeToken));
    }

    public void checkVersion() {
        // Checks the version without contacting the server. onStatusReceived uses
        // checkVersion(true) when a reconnect is needed.
        checkVersion(false);
    }

    public void checkVersion(boolean contactServer) {
        execute(new CheckVersion(this, contactServer));
    }

    public void login() {
        execute(new LoginAction(this));
    }

    public void stopGameAndExit() {
        execute(new StopAndExitAction(this));
    }

    public void exit() {
        execute(new ExitAction(this));
    }

    public void rejectOffer() {
        // Forgets the offer target before telling the server.
        offereeToken = null;
        execute(new RejectOfferAction(this));
    }

    public void gameFinished() {
        execute(new GameFinishedAction(this));
    }

    public void changeSettings() {
        execute(new ChangeSettingsAction(this));
    }

    public void quitGame() {
        execute(new QuitGameAction(this));
    }

    public void makeMove(MoveInfo moveInfo) {
        execute(new MakeMoveAction(this, moveInfo));
    }

    public void offerDrawGame() {
        execute(new OfferDrawGameAction(this));
    }

    public void acceptDrawGameOffer() {
        execute(new AcceptDrawGameOfferAction(this));
    }

    public void declineDrawGameOffer() {
        execute(new DeclineDrawGameOfferAction(this));
    }

    private void resetState(GameHandler handler) {
        // Every offer or game outcome handled here returns the handler to LOGGED_IN, the state in
        // which new offers are accepted.
        handler.setState(LOGGED_IN);
    }

    /*
     * dispatch and handle incoming messages
     */

    // called from non-main thread, we should switch to main thread
    @Override
    public void onDisconnect() {
        // Also called by dispatch on a failed login. In that case it posts a second time even
        // though it already runs inside a posted runnable.
        disconnected();
    }

    private void disconnected() {
        Log.d(TAG, "onDisconnect");

        // Runs later through the container. It closes the dialogs, shows the connection-error
        // toast only on network pages, and then queues an ExitAction.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dismissAllDialogs();

                final Page current = container.getCurrent();
                if (current instanceof BaseNetworkPage ||
                        current instanceof NetworkGamePage) {
                    Toast.makeText(context, R.string.network_connection_error,
                            Toast.LENGTH_SHORT).show();
                }

                exit();
            }
        };

        post(runnable);
    }

    private void startOngoing(String secondPlayerName) {
        // Does nothing while no service is bound, so no notification appears in that case.
        if (networkService != null) {
            Intent notificationIntent = new Intent(context, Main.class);
            // A tap on the notification reopens Main. FLAG_UPDATE_CURRENT reuses any existing
            // PendingIntent for the same intent and updates its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            CharSequence ticker = context.getString(R.string.app_name);
            CharSequence contentText = context.getString(R.string.network_game_notification_text, secondPlayerName);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(contentIntent);
            builder.setContentText(contentText);
            builder.setContentTitle(ticker);
            builder.setOngoing(true);
            Notification notification = builder.getNotification();

            // Puts the service in the foreground with this notification for the rest of the game.
            networkService.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    public void stopOngoing() {
        if (networkService != null) {
            networkService.stopForeground(true);
        }
    }

    private void onVersionIsTooOld() {
        Log.d(TAG, "version is too old");
        // Queues the exit before cleaning up the UI. The dismiss may fail when the dialog is not
        // showing, and that failure is ignored.
        exit();

        try {
            container.getCurrent().getActivity().dismissDialog(Page.CONNECTING_TO_SERVER_DIALOG);
        } catch (Exception e) {
        }

        Toast.makeText(context.getApplicationContext(), R.string.old_version,
                Toast.LENGTH_LONG).show();
    }

    private void requestOwnStatistics() {
        Log.d(TAG, "requesting own statistics");
        // Starts an asynchronous request and returns at once; its result is not handled here.
        new GetMyUserInfoTask(context.getApplicationContext()).execute();
    }

    private void onSuccessfullyLoggedIn(GameHandler handler) {
        Log.d(TAG, "login success");
        requestOwnStatistics(); // send request to update user info

        final Page current = container.getCurrent();
        // The connecting dialog is closed only when the lobby is the current page; the state is
        // reset in every case.
        if (current instanceof NetworkLobbyPage) {
            try {
                current.dismissDialog(Page.CONNECTING_TO_SERVER_DIALOG);
            } catch (IllegalArgumentException e) {
            }

        }

        resetState(handler);
    }

    private void onOfferDeclined(GameHandler handler) {
        // The outgoing offer was declined. The wait dialog and the toast are shown only on network
        // pages, but the state goes back to LOGGED_IN on every page.
        Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            try {
                int dialog = ((BaseNetworkPage) current).getDialogBase() + 401;
                current.dismissDialog(dialog);
            } catch (IllegalArgumentException e) {
            }

            Toast.makeText(context, R.string.network_offer_declined, Toast.LENGTH_SHORT).show();
        }

        resetState(handler);
    }

    private void onUserIsBusy(GameHandler handler) {
        // remove that user from list
        final UsersListPage usersList = container.getPage(UsersListPage.class);
        // Uses the stored target before clearing it. If play was never called, the token passed
        // here is null.
        usersList.removeUserFromList(offereeToken);
        offereeToken = null;

        final Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            try {
                int dialog = ((BaseNetworkPage) current).getDialogBase() + 401;
                current.dismissDialog(dialog);
            } catch (IllegalArgumentException e) {
            }

            Toast.makeText(context, R.string.network_user_is_busy, Toast.LENGTH_SHORT).show();
        }

        resetState(handler);
    }

    private void onStartNewGame(GameHandler handler, Bundle bundle) {
        // Everything after the token reset happens only while a BaseNetworkPage is current. On any
        // other page the state stays WAITING_FOR_OPPONENT and no game is opened.
        offereeToken = null;
        Log.d(TAG, "starting new game");

        final Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            try {
                int dialog = ((BaseNetworkPage) current).getDialogBase() + 401;
                current.dismissDialog(dialog);
            } catch (IllegalArgumentException e) {
            }

            try {
                current.getActivity().dismissDialog(Page.MAKE_GAME_OFFER_DIALOG);
            } catch (IllegalArgumentException e) {
            }

            try {
                current.getActivity().dismissDialog(Page.INCOMING_OFFER_DIALOG);
            } catch (IllegalArgumentException e) {
            }

            try {
                current.getActivity().dismissDialog(Page.BEST_USER_INFO);
            } catch (IllegalArgumentException e) {
            }

            // Switches to PLAYING before the game page is set up, so that the later change away
            // from PLAYING triggers onStopPlaying.
            handler.setState(PLAYING);
            NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
            networkPage.onStartNewGame(bundle);

            // animate to network page
            container.animateTo(NetworkGamePage.class, Direction.RIGHT);

            // start network service as foreground
            String secondPlayerName = bundle.getString("extra_second_player_name");
            startOngoing(secondPlayerName);
        }
    }

    private void onOpponentsMove(MoveInfo moveInfo) {
        // moveInfo may be null when the message carried none, as dispatch shows. The game page
        // receives it unchanged.
        final Page currentPage = container.getCurrent();
        // These pages are the game's side pages. A move brings the player back to the board before
        // the page is updated.
        if (currentPage instanceof AlphabetPage ||
                currentPage instanceof UsedWordsPage ||
                currentPage instanceof MessagePage) {
            container.animateTo(NetworkGamePage.class, Direction.LEFT);
        }

        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onOpponentMove(moveInfo);

        vibrate();
        // Vibrates and plays the turn sound on every opponent move, whichever page is current.
        SoundManager.getInstance(context).myTurn();
    }

    private void onMoveApproved() {
        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onWordAccepted();
    }

    private void onMoveRejected() {
        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onWordRejected();
    }

    private void onOpponentQuitted(GameHandler handler, boolean disconnect) {
        final Page currentPage = container.getCurrent();

        // The game is closed only while the game page or one of its side pages is current.
        // Otherwise the state stays PLAYING.
        if (currentPage instanceof NetworkGamePage ||
                currentPage instanceof AlphabetPage ||
                currentPage instanceof UsedWordsPage ||
                currentPage instanceof MessagePage) {
            container.animateTo(NetworkLobbyPage.class, Direction.LEFT);
            resetNetworkGamePage();

            // The disconnect flag from the message decides whether the toast says the opponent
            // disconnected or left.
            int messageId = disconnect ? R.string.multiplayer_opponent_disconnect : R.string.multiplayer_opponent_exit;

            Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            resetState(handler);
        }
    }

    private void onGameOffer(String tokenInfoJson) {
        Log.d(TAG, "incoming offer");
        final Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            // The offer carries JSON describing the sender. If parsing returns null, the offer is
            // silently ignored.
            UserInfo userInfo = UserInfo.fromJson(tokenInfoJson);
            if (userInfo != null) {
                ((BaseNetworkPage) current).setUser(userInfo);

                // The dialog base plus 402 is the incoming-offer dialog for the page.
                // onOfferRejected dismisses the same id.
                current.showDialog(((BaseNetworkPage) current).getDialogBase() + 402);
                SoundManager.getInstance(context).knock();
                vibrate();
            }
        }
    }

    private void onOfferRejected() {
        // The sender withdrew an incoming offer; its +402 dialog is closed and a toast explains
        // why.
        Page current = container.getCurrent();
        if (current instanceof BaseNetworkPage) {
            try {
                int dialog = ((BaseNetworkPage) current).getDialogBase() + 402;
                current.dismissDialog(dialog);
            } catch (IllegalArgumentException e) {
            }

            Toast.makeText(context, R.string.network_incoming_offer_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    private void onDrawGameOffer() {
        // The three draw handlers share one pattern: bring the game page to the front, then pass
        // the event to it.
        final Page currentPage = container.getCurrent();

        if (!(currentPage instanceof NetworkGamePage)) {
            container.animateTo(NetworkGamePage.class, Direction.LEFT);
        }

        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onDrawGameOffer();
    }

    private void onDrawGameOfferAccepted() {
        final Page currentPage = container.getCurrent();

        if (!(currentPage instanceof NetworkGamePage)) {
            container.animateTo(NetworkGamePage.class, Direction.LEFT);
        }

        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onDrawGameAccepted();
    }

    private void onDrawGameOfferDeclined() {
        final Page currentPage = container.getCurrent();

        if (!(currentPage instanceof NetworkGamePage)) {
            container.animateTo(NetworkGamePage.class, Direction.LEFT);
        }

        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
        networkPage.onDrawGameDeclined();
    }

    /**
     * message comes from the message text of GAME_WIN or GAME_LOSE.
     */
    private void onGameAutoResult(boolean win, String message) {
        // Like the draw handlers, it first makes the game page visible and then forwards the
        // result text.
        final Page currentPage = container.getCurrent();

        if (!(currentPage instanceof NetworkGamePage)) {
            container.animateTo(NetworkGamePage.class, Direction.LEFT);
        }

        NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);

        if (win) {
            networkPage.autoWin(message);
        } else {
            networkPage.autoLose(message);
        }
    }

    private void onStatusReceived(GameHandler handler, State state, StatusMessage statusMessage) {
        final Page current = container.getCurrent();
        // Closes the unexpected-connection dialog that onConnectionLost shows, because a status
        // reply means the server is reachable again.
        try {
            current.dismissDialog(Page.CONNECTING_TO_SERVER_DIALOG_UNEXPECTED);
        } catch (IllegalArgumentException e) {
        }

        switch (statusMessage.getStatus()) {
            case ONLINE:
                // An ONLINE status while the local state is PLAYING drops the local game, reports
                // it finished and returns to the lobby. A login is sent in every ONLINE case.
                if (state == PLAYING) {
                    NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
                    networkPage.resetGame();
                    gameFinished();
                    container.animateTo(NetworkLobbyPage.class, Direction.LEFT);
                }

                Log.d(TAG, "status received: " + statusMessage.getStatus() + ", need to relogin");
                login();
                break;
            case DISCONNECTED:
                // The server lost the session: the user is returned to the lobby and the whole
                // handshake restarts with a version check that contacts the server.
                if (!(current instanceof NetworkLobbyPage)) {
                    container.animateTo(NetworkLobbyPage.class, Direction.LEFT);
                }

                Log.d(TAG, "status received: " + statusMessage.getStatus() + ", need to reconnect");
                checkVersion(true);
                break;
            case PLAYING:
                if (!(current instanceof NetworkGamePage)) {
                    container.animateTo(NetworkGamePage.class, Direction.LEFT);
                }

                // The server reports a running game. The state is forced to PLAYING whatever it
                // was before, and the page rebuilds itself from the status.
                handler.setState(PLAYING);

                Log.d(TAG, "status received: " + statusMessage.getStatus() + ", need to sync game");

                NetworkGamePage networkingGamePage = container.getPage(NetworkGamePage.class);
                networkingGamePage.handleGameStatus(statusMessage);
                break;
        }
    }

    private void dispatch(GameHandler handler, State state, TransportMessage message) {
        // Most message types are handled only in the state in which they are expected; any other
        // state drops them silently. For example, START_GAME that arrives while LOGGED_IN does
        // nothing.
        Log.d(TAG, "received: " + message.getType() + " in state: " + state);

        switch (message.getType()) {
            case CHECK_VERSION_RESULT:
                // The version check is the first step of the handshake. A positive result leads
                // straight to login, which is expected in VERSION_OK.
                if (state == CHECK_VERSION) {
                    CheckVersionResultMessage resultMessage = message.getCheckVersionResultMessage();
                    boolean ok = resultMessage.getOk();
                    if (ok) {
                        login();
                    } else {
                        onVersionIsTooOld();
                    }
                }
                break;
            case LOGIN_RESULT:
                if (state == VERSION_OK) {
                    LoginResultMessage loginResultMessage = message.getLoginResultMessage();
                    boolean ok = loginResultMessage.getOk();
                    if (ok) {
                        onSuccessfullyLoggedIn(handler);
                        Log.d(TAG, "logged in");
                    } else {
                        if (loginResultMessage.hasMessage()) {
                            String resultMessage = loginResultMessage.getMessage();
                            Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
                        }

                        // A failed login is handled as a disconnect: dialogs close, a toast is
                        // shown and the app exits the network session.
                        onDisconnect();
                        Log.d(TAG, "login failed");
                    }
                }
                break;
            case OFFER_DECLINED:
                if (state == WAITING_FOR_OPPONENT) {
                    onOfferDeclined(handler);
                }
                break;
            case OFFER_REJECTED:
                if (state == LOGGED_IN) {
                    onOfferRejected();
                }
                break;
            case USER_IS_BUSY:
                if (state == WAITING_FOR_OPPONENT) {
                    onUserIsBusy(handler);
                }
                break;
            case START_GAME:
                if (state == WAITING_FOR_OPPONENT) {
                    StartGameMessage startGameMessage = message.getStartGameMessage();
                    Bundle bundle = MessageUtils.createBundleFromStartMessage(startGameMessage);
                    onStartNewGame(handler, bundle);
                }
                break;
            case OPPONENT_MADE_MOVE:
                if (state == PLAYING) {
                    // A move message without move info passes null to the handler.
                    onOpponentsMove(message.hasMoveInfo() ? message.getMoveInfo() : null);
                }
                break;
            case MOVE_APPROVED:
                if (state == PLAYING) {
                    onMoveApproved();
                }
                break;
            case MOVE_REJECTED:
                if (state == PLAYING) {
                    onMoveRejected();
                }
                break;
            case OPPONENT_QUITTED:
                if (state == PLAYING) {
                    OpponentQuittedMessage quittedMessage = message.getOpponentQuittedMessage();
                    onOpponentQuitted(handler, quittedMessage.getDisconnect());
                }
                break;
            case GAME_OFFER:
                if (state == LOGGED_IN) {
                    GameOfferMessage offerMessage = message.getGameOfferMessage();
                    onGameOffer(offerMessage.getRemoteToken());
                }
                break;
            case SERVER_MESSAGE:
                // Server notices and kicks are accepted in every state except IDLE.
                if (state != IDLE) {
                    Log.d(TAG, "server message received");
                    if (message.hasMessage()) {
                        container.getCurrent()
                                .getActivity()
                                .showServerMessage(message.getMessage());
                    }
                }
                break;
            case GAME_WIN:
                if (state == PLAYING) {
                    Log.d(TAG, "auto-win");
                    onGameAutoResult(true, message.getMessage());
                }
                break;
            case GAME_LOSE:
                if (state == PLAYING) {
                    Log.d(TAG, "auto-lose");
                    onGameAutoResult(false, message.getMessage());
                }
                break;
            case DISCONNECT:
                if (state != IDLE) {
                    Log.d(TAG, "kicked from the server");
                    exit();
                }
                break;
            case STATUS:
                // STATUS, INGOING_CHAT_MESSAGE and TIME_SINCE_LAST_RANDOM_GAME are handled in any
                // state, including IDLE.
                onStatusReceived(handler, state, message.getStatusMessage());
                break;
            case OFFER_DRAW_GAME:
                if (state == PLAYING) {
                    onDrawGameOffer();
                }
                break;
            case DRAW_GAME_OFFER_ACCEPTED:
                if (state == PLAYING) {
                    onDrawGameOfferAccepted();
                }
                break;
            case DRAW_GAME_OFFER_DECLINED:
                if (state == PLAYING) {
                    onDrawGameOfferDeclined();
                }
                break;
            case INGOING_CHAT_MESSAGE:
                onReceived(state, message.getToken(), message.getIngoingChatMessage());
                break;
            case TIME_SINCE_LAST_RANDOM_GAME:
                final Page current = container.getCurrent();
                // The elapsed value is passed unchanged to the current network page; other pages
                // ignore it.
                if (current instanceof BaseNetworkPage) {
                    ((BaseNetworkPage) current).updateTimeSinceLastGame(message.getEllapsed());
                }
                break;
        }
    }

    /*
     * listener
     */

    @Override
    public void onMessageReceived(final GameHandler handler, final State state,
                                  final TransportMessage message) {
        // The state is captured when the callback fires. dispatch decides on that value even if
        // the state has changed before the runnable runs.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dispatch(handler, state, message);
            }
        };

        post(runnable);
    }

    private void post(Runnable runnable) {
        // Every listener callback that touches the UI goes through here. This is how work reaches
        // the main thread, as the comment on onDisconnect requires.
        container.post(runnable);
    }

    @Override
    public void onStateChanged(State oldState, State newState) {
        // Only a change out of PLAYING cleans up; all other changes are ignored here.
        if (oldState == PLAYING && newState != PLAYING) {
            onStopPlaying();
        }
    }

    private void onPopupClicked() {
        // Opens the chat with the sender remembered by onReceived, then forgets that sender so
        // that a later click cannot reuse it.
        Bundle bundle = new Bundle();
        bundle.putString(MessagePage.TOKEN_EXTRA, interlocutorToken);
        bundle.putString(MessagePage.NAME_EXTRA, interlocutorName);

        container.animateTo(MessagePage.class, Direction.RIGHT, bundle);

        interlocutorToken = null;
        interlocutorName = null;
    }

    public void showPopup() {
        // Needs onInitPages to have run, since popup and popupAnimation are created there. The
        // popup is shown only when notifications are enabled and the gap has passed.
        if (settings.isNotificationEnabled()) {
            if (lastNotificationTime <= 0 || System.currentTimeMillis() - lastNotificationTime >= NOTIFICATION_PERIOD) {
                // A popup that is still animating stays VISIBLE, so it is not restarted; a message
                // arriving then shows nothing.
                if (popup.getVisibility() == View.GONE) {
                    popup.startAnimation(popupAnimation);
                    popup.setVisibility(View.VISIBLE);
                    lastNotificationTime = System.currentTimeMillis();
                    return;
                }
            }
        }


    }

    public void onInitPages(Main main) {
        // The popup is added on top of the activity's content, centered, and stays hidden until
        // showPopup.
        popup = View.inflate(main, R.layout.message_popup, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        main.addContentView(popup, params);

        TextView text = (TextView) popup.findViewById(R.id.popup_text);
        Typeface typeface = FontManager.getTypeface(context);
        text.setTypeface(typeface);

        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPopupClicked();
            }
        });
        popup.setVisibility(View.GONE);

        popupAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_animation);
        // Hides the popup when the animation ends. The popup is therefore visible only while it
        // animates, and GONE again lets the next showPopup run.
        popupAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void onReceived(State state, String token, IngoingChatMessage ingoingChatMessage) {
        // Sorts the batch by sender token. For senders A, B, A the map becomes {A:[a1,a2],
        // B:[b1]}, and the history stores it in that form.
        List<MessageEntry> messages = ingoingChatMessage.getMessagesList();
        if (messages != null && !messages.isEmpty()) {
            Map<String, List<MessageEntry>> messageEntries = new HashMap<String, List<MessageEntry>>();

            for (MessageEntry entry : messages) {
                List<MessageEntry> entries = messageEntries.get(entry.getToken());
                if (entries == null) {
                    entries = new ArrayList<MessageEntry>();
                    messageEntries.put(entry.getToken(), entries);
                }

                entries.add(entry);
            }

            historyManager.saveInHistory(messageEntries, true);

            // During a game every batch vibrates, plays the sound and marks the game page; no
            // popup is shown.
            if (state == PLAYING) {
                notifyAboutMessage();

                final NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
                networkPage.notifyAboutMessage();
            } else {
                final Page current = container.getCurrent();
                if (current instanceof MessagePage) {
                    String activeInterlocutorToken = ((MessagePage) current).getActiveInterlocutorToken();
                    // On a chat page the signal is skipped only when the batch comes solely from
                    // the open conversation. With A open, {A} stays silent, while {A,B}, {B} or no
                    // open conversation all signal.
                    if (activeInterlocutorToken == null || !messageEntries.containsKey(activeInterlocutorToken) || (messageEntries.containsKey(activeInterlocutorToken) && messageEntries.size() > 1)) {
                        notifyAboutMessage();
                    }
                } else {
                    notifyAboutMessage();
                }

                // While an offer is pending, the page does not change beyond the sound and
                // vibration above.
                if (state == WAITING_FOR_OPPONENT) {
                    return;
                }

                // The history page reloads and the lobby shows a marker. A chat page needs nothing
                // more; any other page gets the popup.
                if (current instanceof ChatHistoryPage) {
                    ChatHistoryPage historyPage = (ChatHistoryPage) current;
                    historyPage.loadHistory();
                    return;
                }

                if (current instanceof NetworkLobbyPage) {
                    final NetworkLobbyPage lobbyPage = (NetworkLobbyPage) current;
                    lobbyPage.notifyAboutNewMessage();
                    return;
                }

                if (current instanceof MessagePage) {
                    return;
                }

                interlocutorName = ingoingChatMessage.getName();
                // Remembers the message's own name and the transport token, not the tokens of the
                // entries, for the popup click.
                interlocutorToken = token;
                showPopup();
            }
        }
    }

    private void notifyAboutMessage() {
        vibrate();
        SoundManager.getInstance(context).newMessage();
    }

    public void sendChatMessage(String token, String name, String message) {
        // The message is written to history at once, even when the send action is only queued
        // waiting for a bind.
        execute(new SendChatMessageAction(this, token, message));
        historyManager.onOutgoingMessage(token, name, message);
    }

    public void vibrate() {
        // Honors the vibration setting; with it turned off, every caller stays silent.
        if (settings.isVibrationEnabled()) {
            vibrator.vibrate(NEW_MESSAGE_VIBRATE);
        }
    }

    @Override
    public void onConnectionLost() {
        // The state is read on the callback's thread. IDLE means the session was ended on purpose,
        // for example after exit, so nothing is shown.
        State state = getState();
        if (state == IDLE) {
            Log.d(TAG, "connection lost: normal disconnection");
        } else {
            Log.d(TAG, "connection lost");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    dismissAllDialogs();

                    final Page current = container.getCurrent();
                    if (current instanceof BaseNetworkPage ||
                            current instanceof NetworkGamePage) {
                        // The unexpected-connection dialog appears only on network or game pages.
                        // onStatusReceived closes it once a status arrives.
                        current.showDialog(Page.CONNECTING_TO_SERVER_DIALOG_UNEXPECTED);
                    }

                    // stop the game timer while the connection is lost
                    NetworkGamePage networkPage = container.getPage(NetworkGamePage.class);
                    // Stops the game timer on every page, so the clock does not keep running while
                    // no moves can arrive.
                    networkPage.forceStopTimer();
                }
            };

            post(runnable);
        }
    }
}
