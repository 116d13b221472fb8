package by.briretor.kingsquare;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.network.client.NetworkGameListener;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.MoveInfo;

import java.util.concurrent.CountDownLatch;

/**
 * Bound service that hosts the GameHandler on its own looper thread, so the network work never
 * runs on the UI thread. Each call is handed to the GameHandler as a message. After destroy the
 * GameHandler is finished, so the next bind needs a new service.
 */
public class NetworkService extends Service {

    private static final String TAG = NetworkService.class.getSimpleName();

    public class LocalBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private GameHandler gameHandler;
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // GameHandler takes the looper of the thread that constructs it, so it is built there.
        final CountDownLatch created = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    gameHandler = new GameHandler(NetworkService.this);
                } finally {
                    created.countDown();
                }
            }
        });
        try {
            created.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "interrupted while creating the game handler");
        }
        Log.d(TAG, "created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (!destroyed) {
            destroy();
        }
        Log.d(TAG, "destroyed");
        super.onDestroy();
    }

    public void setListener(NetworkGameListener listener) {
        gameHandler.setListener(listener);
    }

    public GameHandler.State getNetworkGameState() {
        return gameHandler.getNetworkGameState();
    }

    public boolean isLoggedIn() {
        return gameHandler.isLoggedIn();
    }

    public void checkVersion() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_CHECK_VERSION);
    }

    public void login() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_LOGIN);
    }

    public void playRandomGame() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_PLAY_RANDOM_GAME);
    }

    public void play(String token) {
        gameHandler.obtainMessage(GameHandler.MSG_PLAY, token).sendToTarget();
    }

    public void acceptOffer() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_ACCEPT_OFFER);
    }

    public void declineOffer() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_DECLINE_OFFER);
    }

    public void rejectOffer() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_REJECT_OFFER);
    }

    /**
     * A null move is a skip: MAKE_MOVE goes out without move info.
     */
    public void makeMove(MoveInfo info) {
        gameHandler.obtainMessage(GameHandler.MSG_MAKE_MOVE, info).sendToTarget();
    }

    public void quitGame() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_QUIT_GAME);
    }

    public void gameFinished() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_GAME_FINISHED);
    }

    public void changeSettings() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_CHANGE_SETTINGS);
    }

    public void offerDrawGame() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_OFFER_DRAW_GAME);
    }

    public void acceptDrawGameOffer() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_ACCEPT_DRAW_GAME_OFFER);
    }

    public void declineDrawGameOffer() {
        gameHandler.sendEmptyMessage(GameHandler.MSG_DECLINE_DRAW_GAME_OFFER);
    }

    public void sendChatMessage(String destToken, String text) {
        final Message msg = gameHandler.obtainMessage(GameHandler.MSG_SEND_CHAT_MESSAGE);
        final Bundle data = new Bundle();
        data.putString(GameHandler.TOKEN_EXTRA, destToken);
        data.putString(GameHandler.TEXT_EXTRA, text);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Stops a running reconnect loop, then closes the connection, releases the locks and pools and
     * quits the looper thread.
     */
    public void destroy() {
        destroyed = true;
        gameHandler.destroy();
        gameHandler.sendEmptyMessage(GameHandler.MSG_DESTROY);
    }
}
