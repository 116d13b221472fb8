/*
 * Runs the game client's network session on a Handler thread: callers post MSG_* codes, and
 * handleMessage turns each one into a protobuf TransportMessage and writes it over one Netty
 * channel, updating State along the way. Every State change goes through setState, so the
 * NetworkGameListener sees each transition. Incoming messages are decoded by the pipeline and
 * handed to the listener on a single worker thread, together with the State at that moment. A
 * dropped channel posts MSG_RECONNECT back to this handler, which retries for a limited time and
 * sends GET_STATUS if it succeeds. setListener must come first, because handleMessage drops every
 * message while listener is null. MSG_CHECK_VERSION opens the connection, and MSG_DESTROY tears
 * everything down.
 */
package by.briretor.kingsquare.network.client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import by.briretor.balda.common.TimeoutConsts;
import by.briretor.kingsquare.Consts;
import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.ChangeSettingsMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.CheckVersionMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Language;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.LoginMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.MakeGameOfferMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.OutgoingChatMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.QuitGameMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * The default Handler constructor binds this object to the Looper of the thread that creates it.
 * MSG_DESTROY quits that Looper, which ends its message loop.
 */
public class GameHandler extends Handler {

    /**
     * Bundle keys in msg.getData() that MSG_SEND_CHAT_MESSAGE reads for the destination token and
     * the chat text.
     */
    public static final String TOKEN_EXTRA = "token";
    public static final String TEXT_EXTRA = "text";
    
    /**
     * Client protocol state. It is read by both the handler thread and the worker thread.
     * handleMessage checks LOGGED_IN, WAITING_FOR_OPPONENT and PLAYING before sending most
     * requests, and MSG_RECONNECT and chat are skipped only in IDLE.
     */
    public enum State {
        IDLE, CHECK_VERSION, VERSION_OK, LOGGED_IN, WAITING_FOR_OPPONENT, PLAYING
    }
    
    private static final String TAG = GameHandler.class.getSimpleName();
    
    // public messages
    public static final int MSG_CHECK_VERSION = 0;
    public static final int MSG_DESTROY = 1;
    public static final int MSG_LOGIN = 2;
    public static final int MSG_PLAY_RANDOM_GAME = 3;
    public static final int MSG_STOP_WAITING_OPPONENT = 5;
    public static final int MSG_MAKE_MOVE= 6;
    public static final int MSG_QUIT_GAME = 7;
    public static final int MSG_PLAY = 8;
    public static final int MSG_REJECT_OFFER = 9;
    public static final int MSG_ACCEPT_OFFER = 10;
    public static final int MSG_DECLINE_OFFER = 11;
    public static final int MSG_GAME_FINISHED = 12;
    public static final int MSG_CHANGE_SETTINGS = 13;
    public static final int MSG_RECONNECT = 14;
    public static final int MSG_OFFER_DRAW_GAME = 16;
    public static final int MSG_ACCEPT_DRAW_GAME_OFFER = 17;
    public static final int MSG_DECLINE_DRAW_GAME_OFFER = 18;
    public static final int MSG_SEND_CHAT_MESSAGE = 19;
    
    /**
     * Milliseconds that reconnect() sleeps after each failed attempt before trying again.
     */
    private static final int RECONNECT_FAIL_DELAY = 500;
    
    /**
     * The last upstream handler in the pipeline. Closing a connected channel fires
     * channelDisconnected, so a caught exception ends up on the same reconnect path as a dropped
     * connection.
     */
    private class TransportMessageClientHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
            Log.d(TAG, "exception caught: " + e.getCause());
            e.getChannel().close();
        }
        
        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            super.channelDisconnected(ctx, e);
            // The super call forwards the event first, and then the handler's own disconnect logic
            // runs on the Netty I/O thread.
            onChannelDisconnected();
        }
        
        @Override
        public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
            // Hands the message to the single-thread workerPool so listener code never runs on the
            // Netty I/O thread and messages reach it one at a time, in arrival order. state is
            // read when the task runs, not when the message arrived.
            workerPool.execute(new Runnable() {
                @Override
                public void run() {
                    final TransportMessage message = (TransportMessage) e.getMessage();
                    if (listener != null) {
                        listener.onMessageReceived(GameHandler.this, state, message);
                    }
                }
            });
        }
    }
    
    /**
     * Reacts to events from idleHandler, which is configured with a writer-idle time only. After
     * HEARTBEAT_PERIOD ms with no writes, it sends a HEARTBEAT through the encoders. The connected
     * check skips channels that are closing.
     */
    private static class WriteIdleHandler extends IdleStateAwareChannelHandler {
        @Override
        public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
            if (e.getChannel().isConnected()) {
                e.getChannel().write(TransportMessage.newBuilder().setType(Type.HEARTBEAT).build());
            }
        }
    }
    
    private final Context ctx;
    private final ClientBootstrap bootstrap;
    /**
     * Set by connect() and reconnect(), and cleared on the I/O thread by onChannelDisconnected and
     * by MSG_DESTROY. Readers copy it into a local first, so the null check and the later use see
     * the same channel.
     */
    private volatile Channel channel;
    private NetworkGameListener listener;
    /**
     * The Wi-Fi lock and CPU lock below are acquired by connect() and released only by
     * releaseNetworkResources(). A disconnect alone does not release them.
     */
    private WifiLock wifiLock;
    private WakeLock cpuLock;
    private volatile State state = State.IDLE;
    /**
     * One thread, so listener callbacks for received messages never overlap. It is shut down by
     * MSG_DESTROY.
     */
    private final ExecutorService workerPool = Executors.newFixedThreadPool(1);
    private final Timer timer = new HashedWheelTimer();
    /**
     * A single IdleStateHandler instance that every pipeline built by the factory shares, driven
     * by the shared timer, which MSG_DESTROY stops.
     */
    private final ChannelHandler idleHandler = new IdleStateHandler(timer, 0, TimeoutConsts.HEARTBEAT_PERIOD, 0, TimeUnit.MILLISECONDS);
    /**
     * Written by destroy() without taking the lock. reconnect() polls it on each loop pass, so it
     * can stop retrying even while it holds the monitor.
     */
    private volatile boolean destroyed = false;
    
    /**
     * Keeps only the application Context, not the caller's. No network activity happens here. A
     * failure while building the bootstrap is logged and rethrown as ExceptionInInitializerError.
     */
    public GameHandler(Context ctx) throws ExceptionInInitializerError {
        this.ctx = ctx.getApplicationContext();
        try {
            // A blocking-I/O channel factory whose threads come from a fixed pool of one.
            bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newFixedThreadPool(1)));
            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    // Inbound bytes are split on varint32 length prefixes and then parsed as
                    // TransportMessage. Downstream events run from tail to head, so an outbound
                    // message is serialized by protobufEncoder before frameEncoder prepends its
                    // length.
                    final ChannelPipeline p = Channels.pipeline();
                    p.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
                    p.addLast("protobufDecoder", new ProtobufDecoder(TransportMessage.getDefaultInstance()));
                    p.addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender());
                    p.addLast("protobufEncoder", new ProtobufEncoder());
                    p.addLast("handler", new TransportMessageClientHandler());
                    p.addLast("readIdleHandler", idleHandler);
                    p.addLast("writeIdlehandler", new WriteIdleHandler());
                    return p;
                }
            });
        } catch(Exception ex) {
            Log.e(TAG, "can't initialize", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    /**
     * Runs on the Netty I/O thread. Clearing channel makes writeMessage and isLoggedIn treat the
     * connection as gone. Posting MSG_RECONNECT moves the retry onto the handler thread.
     * MSG_DESTROY sets IDLE before it closes the channel, so the MSG_RECONNECT that its close
     * triggers is ignored.
     */
    private void onChannelDisconnected() {
        if (listener != null) {
            listener.onConnectionLost();
        }
        Log.w(TAG, "disconnected from server in state " + state);
        channel = null;
        sendEmptyMessage(MSG_RECONNECT);
    }
    
    /**
     * The listener is called before the field changes, so a listener that reads
     * getNetworkGameState inside onStateChanged still sees the old value. Setting the same state
     * again still notifies the listener.
     */
    public void setState(State state) {
        if (listener != null) {
            listener.onStateChanged(this.state, state);
        }
        this.state = state;
    }
    
    /**
     * Returns true at once if a channel already exists. The locks are acquired only once per
     * connection cycle. Any failure releases the locks; the worker pool, the channel factory and
     * the timer stay for a later attempt.
     */
    private boolean connect() {
        // Stays true when channel is already set, because the whole block is then skipped.
        boolean ok = true;
        try {
            if (channel == null) {

                // 1. acquire wake lock to prevent from cpu sleep
                if (wifiLock == null) {
                    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                    wifiLock.acquire();
                }
                if (cpuLock == null) {
                    PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                    cpuLock.acquire();
                }

                // 2. try to establish connection
                final ChannelFuture future = bootstrap.connect(new InetSocketAddress(Consts.SERVER_IP, 25927));
                // Waits at most 10000 ms. On a timeout or failure isSuccess() is false, and the
                // IOException sends control to the catch, which releases the locks.
                future.awaitUninterruptibly(10000);
                if (future.isSuccess()) {
                    channel = future.getChannel();
                    Log.d(TAG, "successfully connected");
                } else {
                    throw new IOException("can't connect to the server");
                }
            }
        } catch(Exception e) {
            releaseNetworkResources();
            Log.w(TAG, "can't connect to server in state " + state, e);
            ok = false;
        }
        return ok;
    }
    
    /**
     * Releases each held lock and nulls it so the next connect() acquires a fresh one. A lock that
     * is already null is skipped.
     */
    private void releaseNetworkResources() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        if (cpuLock != null) {
            cpuLock.release();
            cpuLock = null;
        }
    }
    
    /**
     * Runs on the Looper thread and shares the monitor with reconnect() and writeMessage(). With
     * no listener every message is dropped, including MSG_DESTROY.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        if (listener == null) {
            Log.e(TAG, "listener is null");
            return;
        }
        
        // Teardown order: IDLE comes first so the listener is told and the disconnect caused by
        // closing is not retried. Then the close is awaited, the locks are released, and the
        // worker pool, the Netty threads and the timer are stopped. Any exception is swallowed so
        // the Looper still quits and no later message is processed.
        if (msg.what == MSG_DESTROY) {
            setState(State.IDLE);
            try {
                if (channel != null) {
                    channel.close().awaitUninterruptibly();
                    channel = null;
                }
                releaseNetworkResources();
                workerPool.shutdown();
                bootstrap.getFactory().releaseExternalResources();
                timer.stop();
            } catch (Exception e) {}
            getLooper().quit();
            return;
        }
        
        Log.d(TAG, "msg: " + msg.what + ", state: " + state);
        try {
            switch (msg.what) {
                // State becomes CHECK_VERSION before the write, so the reply is handled against
                // that state. If the connection fails, onDisconnect is reported and the state is
                // left as it was.
                case MSG_CHECK_VERSION: // open connection and check version
                    if (connect()) {
                        setState(State.CHECK_VERSION);
                        CheckVersionMessage message = CheckVersionMessage.newBuilder().setVersion(VersionHelper.getVersion(ctx)).build();
                        writeMessage(TransportMessage.newBuilder().setType(Type.CHECK_VERSION).setCheckVersionMessage(message));
                    } else {
                        Log.w(TAG, "can't check version - connection problem");
                        listener.onDisconnect();
                    }
                    break;
                // Has no state check: VERSION_OK is set on each MSG_LOGIN, whatever the current
                // state.
                case MSG_LOGIN: // login after checking version
                    setState(State.VERSION_OK);
                    LoginMessage login = LoginMessage.newBuilder()
                                    .setUsername(getUserName())
                                    .setLanguage(getLanguage())
                                    .build();
                    writeMessage(TransportMessage.newBuilder().setType(Type.LOGIN).setLoginMessage(login));
                    break;
                // The state is set before the write so a quick server reply, which the worker
                // reads through the volatile field, is handled as WAITING_FOR_OPPONENT.
                case MSG_PLAY_RANDOM_GAME:
                    if (state == State.LOGGED_IN) {
                        setState(State.WAITING_FOR_OPPONENT);
                        writeMessage(TransportMessage.newBuilder().setType(Type.PLAY_RANDOM_GAME));
                    }
                    break;
                case MSG_STOP_WAITING_OPPONENT:
                    setState(State.LOGGED_IN);
                    writeMessage(TransportMessage.newBuilder().setType(Type.STOP_WAITING_FOR_OPPONENT));
                    break;
                // A null msg.obj sends MAKE_MOVE without move info. An obj of another type throws
                // ClassCastException, which the catch turns into IDLE plus onDisconnect.
                case MSG_MAKE_MOVE: {
                    TransportMessage.Builder message = TransportMessage.newBuilder().setType(Type.MAKE_MOVE);
                    final TransportMessage.MoveInfo info = (TransportMessage.MoveInfo) msg.obj;
                    if (info != null) {
                        message.setMoveInfo(info);
                    }
                    writeMessage(message);
                    Log.d(TAG, "move info is sent");
                    break;
                }
                case MSG_QUIT_GAME:
                    setState(State.LOGGED_IN);
                    QuitGameMessage quit = QuitGameMessage.newBuilder()
                                    .setNoAnswer(false)
                                    .build();
                    writeMessage(TransportMessage.newBuilder().setType(Type.QUIT_GAME).setQuitGameMessage(quit));
                    break;
                // msg.obj must be the remote player's token String. Protobuf setters throw
                // NullPointerException on null, so a missing token ends in the catch below.
                case MSG_PLAY:
                    if (state == State.LOGGED_IN) {
                        MakeGameOfferMessage makeOffer = MakeGameOfferMessage
                                .newBuilder()
                                .setRemoteToken((String) msg.obj)
                                .build();
                        setState(State.WAITING_FOR_OPPONENT);
                        writeMessage(TransportMessage.newBuilder().setType(Type.MAKE_GAME_OFFER).setMakeGameOfferMessage(makeOffer));
                    }
                    break;
                // Unlike the other cases, the write here comes before the state change back to
                // LOGGED_IN.
                case MSG_REJECT_OFFER:
                    if (state == State.WAITING_FOR_OPPONENT) {
                        writeMessage(TransportMessage.newBuilder().setType(Type.REJECT_OFFER));
                        setState(State.LOGGED_IN);
                    }
                    break;
                case MSG_ACCEPT_OFFER:
                    if (state == State.LOGGED_IN) {
                        setState(State.WAITING_FOR_OPPONENT);
                        writeMessage(TransportMessage.newBuilder().setType(Type.ACCEPT_GAME_OFFER));
                    }
                    break;
                // Leaves the state at LOGGED_IN.
                case MSG_DECLINE_OFFER:
                    if (state == State.LOGGED_IN) {
                        writeMessage(TransportMessage.newBuilder().setType(Type.DECLINE_OFFER));
                    }
                    break;
                // Only changes local state; nothing is sent.
                case MSG_GAME_FINISHED:
                    if (state == State.PLAYING) {
                        setState(State.LOGGED_IN);
                    }
                    break;
                case MSG_CHANGE_SETTINGS:
                    if (state == State.LOGGED_IN) {
                        final ChangeSettingsMessage changeSettings = ChangeSettingsMessage.newBuilder()
                                        .setUsername(getUserName())
                                        .setLanguage(getLanguage())
                                        .build();
                        writeMessage(TransportMessage.newBuilder().setType(Type.CHANGE_SETTINGS).setChangeSettingsMessage(changeSettings));
                    }
                    break;
                // reconnect() blocks the handler thread for up to its whole time budget, and other
                // queued messages wait until it returns.
                case MSG_RECONNECT: {
                    if (state != State.IDLE) {
                        reconnect();
                    }
                    break;
                }
                case MSG_OFFER_DRAW_GAME: {
                    if (state == State.PLAYING) {
                        writeMessage(TransportMessage.newBuilder().setType(Type.OFFER_DRAW_GAME));
                    }
                    break;
                }
                case MSG_ACCEPT_DRAW_GAME_OFFER: {
                    if (state == State.PLAYING) {
                        writeMessage(TransportMessage.newBuilder().setType(Type.ACCEPT_DRAW_GAME_OFFER));
                    }
                    break;
                }
                case MSG_DECLINE_DRAW_GAME_OFFER: {
                    if (state == State.PLAYING) {
                        writeMessage(TransportMessage.newBuilder().setType(Type.DECLINE_DRAW_GAME_OFFER));
                    }
                    break;
                }
                // A missing Bundle key yields null, and the protobuf setter's NullPointerException
                // lands in the catch below.
                case MSG_SEND_CHAT_MESSAGE: {
                    if (state != State.IDLE) {
                        final String destToken = msg.getData().getString(GameHandler.TOKEN_EXTRA);
                        final String text = msg.getData().getString(GameHandler.TEXT_EXTRA);
                        final OutgoingChatMessage chatMessage = OutgoingChatMessage
                                .newBuilder()
                                .setDestToken(destToken)
                                .setMessage(text)
                                .build();
                        writeMessage(TransportMessage.newBuilder().setType(Type.OUTGOING_CHAT_MESSAGE).setOutgoingChatMessage(chatMessage));
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure while building or sending puts the client in IDLE and reports
            // onDisconnect. The channel itself is left as it is.
            Log.e(TAG, "error while sending message", ex);
            setState(State.IDLE);
            listener.onDisconnect();
        }
    }
    
    /**
     * Time budget: 30000 doubled to 60000 ms in PLAYING, and 10000 doubled to 20000 ms otherwise.
     * Example in LOGGED_IN, where each attempt times out: the first ends near 10000 ms and sleeps
     * to 10500. The second ends near 20500 and sleeps to 21000, and the loop then exits. Refused
     * connections fail fast, so they are retried about every 500 ms.
     */
    private synchronized void reconnect() {
        final long start = System.currentTimeMillis();
        int timeout = (state == State.PLAYING) ? 30000 : 10000;
        timeout *= 2;
        Log.w(TAG, "have " + timeout + " ms to reconnect in state " + state);
        while (System.currentTimeMillis() - start < timeout && !destroyed) {
            try {
                final ChannelFuture future = bootstrap.connect(new InetSocketAddress(Consts.SERVER_IP,
                        25927));
                future.awaitUninterruptibly(10000);
                if (future.isSuccess()) {
                    channel = future.getChannel();
                    break;
                }
            } catch (Exception e) {
                Log.d(TAG, "reconnect failed");
            }
            try {
                Thread.sleep(RECONNECT_FAIL_DELAY);
            } catch (InterruptedException e) {}
        }
        // A local copy, because the I/O thread may null the field at any moment.
        final Channel channel = this.channel;
        if (channel != null && channel.isConnected()) {
            // On success only GET_STATUS is sent and the state is not changed. Failure reports
            // onDisconnect and also leaves the state unchanged.
            writeMessage(TransportMessage.newBuilder().setType(Type.GET_STATUS));
            Log.d(TAG, "reconnected successfully");
        } else {
            Log.w(TAG, "can't reconnect, showing error message");
            listener.onDisconnect();
        }
    }
    
    /**
     * Stamps the device id and token on each outgoing message. The write is asynchronous and its
     * future is ignored. With no connected channel the message is only logged and not sent.
     */
    private synchronized void writeMessage(TransportMessage.Builder message) {
        message = message.setDeviceId(Credentials.getDeviceId(ctx)).setToken(Credentials.getToken(ctx));
        final TransportMessage tcpMessage = message.build();
        final Channel channel = this.channel;
        if (channel != null && channel.isConnected()) {
            channel.write(tcpMessage);
        } else {
            Log.e(TAG, "channel is null or not connected");
        }
    }
    
    /**
     * Reports only whether a channel is connected, whatever the State is.
     */
    public boolean isLoggedIn() {
        final Channel channel = this.channel;
        return channel != null && channel.isConnected();
    }
    
    private String getUserName() {
        return Credentials.getUserNickname();
    }
    
    private Language getLanguage() {
        return Language.RUSSIAN;
    }
    
    public void setListener(NetworkGameListener listener) {
        this.listener = listener;
    }
    
    public State getNetworkGameState() {
        return state;
    }
    
    /**
     * Only raises the flag that stops a running reconnect loop. Freeing resources still needs
     * MSG_DESTROY.
     */
    public void destroy() {
        destroyed = true;
    }
}
