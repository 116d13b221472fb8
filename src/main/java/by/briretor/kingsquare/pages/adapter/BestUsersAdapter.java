/*
 * Fills a ranked list of users, one two-line row per user: rank and name on top, the rating count
 * below. Rows are inflated and given the font only when none is recycled, and each call rewrites
 * both texts.
 */
package by.briretor.kingsquare.pages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.util.PluralFormatter;
import by.briretor.kingsquare.util.StringUtils;

import java.util.List;

public class BestUsersAdapter extends ArrayAdapter<UserInfo> {
    private static final String FORMAT = "%d. %s";

    public BestUsersAdapter(Context context, List<UserInfo> users) {
        super(context, R.layout.two_lines_text_view, R.id.text1, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With no row to reuse, the base adapter inflates two_lines_text_view; the text it
            // puts into text1 is overwritten below.
            convertView = super.getView(position, convertView, parent);
            FontManager.applyFont(FontManager.Font.SEGOE, (ViewGroup) convertView, R.id.text1, R.id.text2);
        }
        UserInfo info = getItem(position);

        TextView nameView = (TextView) convertView.findViewById(R.id.text1);
        String name = StringUtils.truncateString(info.getName());
        // Ranks count from one, so position 0 shows as "1. " followed by the name.
        nameView.setText(String.format(FORMAT, position + 1, name));

        int elo = info.getElo();
        String points = PluralFormatter.format(
                getContext(),
                R.array.best_user_points,
                elo
        );

        TextView pointsView = (TextView) convertView.findViewById(R.id.text2);
        pointsView.setText(points);

        return convertView;
    }
}
