/*
 * Copies each field of a StartGameMessage into a new Bundle under fixed string keys, and adds
 * start_new_game set to true, so the start parameters travel as one extras bundle.
 */
package by.briretor.kingsquare.network.client;

import android.os.Bundle;

import by.briretor.kingsquare.proto.GameMessageProtos;

public class MessageUtils {
    
    public static Bundle createBundleFromStartMessage(GameMessageProtos.TransportMessage.StartGameMessage start) {
        final Bundle data = new Bundle();
        data.putBoolean("start_new_game", true);
        data.putString("extra_start_word", start.getWord());
        data.putBoolean("extra_first_turn", start.getFirstTurn());
        data.putInt("extra_timeout", start.getTimeout());
        data.putString("extra_second_player_name", start.getOpponentName());
        data.putString("extra_second_player_token", start.getToken());
        return data;
    }
    
}
