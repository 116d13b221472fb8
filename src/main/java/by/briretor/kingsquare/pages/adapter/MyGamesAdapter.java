/*
 * Lists past games in two-line rows. The first line combines the opponent name and both scores
 * through a string resource, and the second shows the game date as given. Rows get the font only
 * when the base adapter freshly inflates them.
 */
package by.briretor.kingsquare.pages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.GameHistory;

import java.util.List;

public class MyGamesAdapter extends ArrayAdapter<GameHistory> {
    public MyGamesAdapter(Context context, List<GameHistory> games) {
        super(context, R.layout.two_lines_text_view_games, R.id.text1, games);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = super.getView(position, convertView, parent);
            FontManager.applyFont(FontManager.Font.SEGOE, (ViewGroup) convertView, R.id.text1, R.id.text2);
        }
        GameHistory game = getItem(position);

        TextView scoresView = (TextView) convertView.findViewById(R.id.text1);
        TextView dateView = (TextView) convertView.findViewById(R.id.text2);

        String name = game.getOpponentName();
        String ownScore;
        // A negative score shows as "..." rather than a number; zero and above print as they are,
        // so 0 appears as "0".
        if (game.getOwnScore() >= 0) {
            ownScore = String.valueOf(game.getOwnScore());
        } else {
            ownScore = "...";
        }

        String opponentScore;
        if (game.getOpponentScore() >= 0) {
            opponentScore = String.valueOf(game.getOpponentScore());
        } else {
            opponentScore = "...";
        }

        // The resource format receives three arguments in this order: opponent name, own score,
        // opponent score.
        String text1 = getContext().getString(R.string.my_statistics_text1_format, name, ownScore, opponentScore);
        scoresView.setText(text1);
        dateView.setText(game.getGameDate());

        return convertView;
    }
}
