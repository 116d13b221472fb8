/*
 * Lists users with their name and rating, and marks each user with a sad or happy face when the
 * shared list manager puts that user on the black or white list. Unlike the other adapters, this
 * one applies the font on every call, to recycled rows as well.
 */
package by.briretor.kingsquare.pages.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.network.lists.BlackWhiteUsersListManager;
import by.briretor.kingsquare.network.lists.ListEntity;

import java.util.List;

public class UsersListAdapter extends ArrayAdapter<UserInfo> {
    private final BlackWhiteUsersListManager manager;
    private final Resources resources;

    public UsersListAdapter(Context context, List<UserInfo> users) {
        super(context, R.layout.user_text_view, users);
        // The manager is fetched once per adapter, and each row looks up its user in it by the
        // user's token.
        manager = BlackWhiteUsersListManager.getInstance(context);
        resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.user_text_view, null);
        }

        Typeface typeface = FontManager.getTypeface(FontManager.Font.SEGOE, getContext());
        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        textView.setTypeface(typeface);

        UserInfo info = getItem(position);
        textView.setText(info.getName());

        TextView rank = (TextView) convertView.findViewById(R.id.user_rank);
        rank.setTypeface(typeface);
        rank.setText(String.valueOf(info.getElo()));

        // Any type other than the two list types, including null, leaves the row without an icon.
        ListEntity.Type type = manager.getUserType(info.getToken());

        Drawable left = null;
        if (type == ListEntity.Type.BLACK_LIST_ITEM) {
            left = resources.getDrawable(R.drawable.smile_sad);
        } else if (type == ListEntity.Type.WHITE_LIST_ITEM) {
            left = resources.getDrawable(R.drawable.smile_happy);
        }

        // Passing a null drawable clears any icon left on a recycled row.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        return convertView;
    }
}
