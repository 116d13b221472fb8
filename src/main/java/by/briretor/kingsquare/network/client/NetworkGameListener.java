/*
 * Callbacks from GameHandler. onMessageReceived runs on its worker thread and onConnectionLost on
 * the Netty I/O thread. onStateChanged runs on whichever thread calls setState.
 */
package by.briretor.kingsquare.network.client;

import by.briretor.kingsquare.proto.GameMessageProtos;

public interface NetworkGameListener {
    
    int ERROR_NETWORK_PROBLEM = 0;
    int ERROR_OLD_VERSION = 1;
    int ERROR_OPPONENT_QUIT = 2;
    int ERROR_OFFER_DECLINED = 3;
    int ERROR_USER_IS_BUSY = 4;
    int ERROR_OFFER_REJECTED = 5;
    int ERROR_OPPONENT_DISCONNECTED = 6;
    
    void onMessageReceived(GameHandler handler, GameHandler.State state, GameMessageProtos.TransportMessage message);
    
    void onConnectionLost();
    
    void onStateChanged(GameHandler.State oldState, GameHandler.State newState);
    
    void onDisconnect();
}
