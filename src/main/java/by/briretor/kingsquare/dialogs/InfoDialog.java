/*
 * Builds a styled dialog with a title, a scrolling message, up to three buttons and a tappable
 * face icon that marks a user's standing in the black/white lists. setUserInfo sets the icon's
 * level from BlackWhiteUsersListManager: 0 for neither list, 1 for white, 2 for black. Each tap
 * moves the level on by one, wrapping after 2. When the dialog stops, a level that differs from
 * the starting one is written back through the manager and announced with a broadcast. While the
 * icon is visible, setUserInfo must be called before every show or onStart throws.
 */
package by.briretor.kingsquare.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.network.lists.BlackWhiteUsersListManager;
import by.briretor.kingsquare.network.lists.ListEntity;

public class InfoDialog extends Dialog implements View.OnClickListener {

	private final BlackWhiteUsersListManager manager;
	private TextView messageView;
	private TextView titleView;
	private TextView positiveButton;
	private TextView negativeButton;
	private ImageView neutralButtonImage;
	private TextView neutralButtonText;
	private ImageView icon;
	private String name;
	private String token;
	private int level;
	private static final int MAX_LEVELS = 3;
	private LevelListDrawable smileDrawable;
	private boolean hasUserInfo = false;

	public InfoDialog(Context context, int layout) {
		super(context, R.style.InfoDialog);
		// The content view must be set before any findViewById below, or those lookups find
		// nothing.
		setContentView(layout);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		FontManager.applyFont(FontManager.Font.SEGOE, content, R.id.message);
		FontManager.applyFont(FontManager.Font.VESNA, content, R.id.dialog_btn_left,
				R.id.dialog_btn_right, R.id.dialog_btn_center_text, R.id.title);
		messageView = (TextView) findViewById(R.id.message);
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
		titleView = (TextView) findViewById(R.id.title);
		positiveButton = ((TextView) findViewById(R.id.dialog_btn_left));
		negativeButton = ((TextView) findViewById(R.id.dialog_btn_right));
		neutralButtonText = (TextView) findViewById(R.id.dialog_btn_center_text);
		neutralButtonImage = (ImageView) findViewById(R.id.dialog_btn_center_image);
		icon = (ImageView) findViewById(R.id.dialog_icon);
		icon.setOnClickListener(this);
		// The cast requires the icon's drawable in the layout to be a LevelListDrawable; all level
		// reads and writes go through this reference.
		smileDrawable = (LevelListDrawable) icon.getDrawable();
		manager = BlackWhiteUsersListManager.getInstance(context);
	}

	public InfoDialog(Context context) {
		this(context, R.layout.custom_dialog);
	}

	public void setIconVisible(boolean visible) {
		icon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setMessage(Spanned message) {
		messageView.setText(message);
	}

	public void setMessage(int messageId) {
		messageView.setText(messageId);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getMessageView() {
		return messageView;
	}

	/**
	 * The id may name a drawable or a string; a drawable shows the image button, otherwise the id
	 * is used as text, and either branch hides the other view so only one centre button shows.
	 */
	public void setNeutralButton(int id, View.OnClickListener listener) {
		View parent = (View) neutralButtonText.getParent();
		if (parent.getVisibility() != View.VISIBLE) {
			parent.setVisibility(View.VISIBLE);
		}
		Drawable drawable = null;
		try {
			drawable = getContext().getResources().getDrawable(id);
		} catch (Resources.NotFoundException e) {
			// not a drawable id, the text button is used instead
		}
		if (drawable != null) {
			neutralButtonImage.setImageDrawable(drawable);
			neutralButtonImage.setOnClickListener(listener);
			neutralButtonText.setVisibility(View.GONE);
		} else {
			neutralButtonText.setText(id);
			neutralButtonText.setOnClickListener(listener);
			neutralButtonImage.setVisibility(View.GONE);
		}
	}

	public void setNegativeButton(int id, View.OnClickListener listener) {
		View parent = (View) negativeButton.getParent();
		if (parent.getVisibility() != View.VISIBLE) {
			parent.setVisibility(View.VISIBLE);
		}
		String text = getContext().getString(id);
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);
	}

	public TextView getNegativeButton() {
		return negativeButton;
	}

	/**
	 * Unlike the other two setters, this leaves the container's visibility as the layout defines
	 * it.
	 */
	public void setPositiveButton(int id, View.OnClickListener listener) {
		String text = getContext().getString(id);
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
	}

	public void setUserInfo(String name, String token) {
		this.name = name;
		this.token = token;
		// Example: a token found in the white list gives level 1, which is kept in the field as
		// the starting point onStop compares against.
		ListEntity.Type type = manager.getUserType(token);
		if (type == ListEntity.Type.WHITE_LIST_ITEM) {
			level = 1;
		} else if (type == ListEntity.Type.BLACK_LIST_ITEM) {
			level = 2;
		} else {
			level = 0;
		}
		smileDrawable.setLevel(level);
		hasUserInfo = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Dialogs that show no user must call setIconVisible(false) before showing, or this check
		// throws.
		if (!hasUserInfo && (icon.getVisibility() == View.VISIBLE)) {
			throw new RuntimeException("User info was not set!");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared on every stop so each later show needs setUserInfo again while the icon is
		// visible.
		hasUserInfo = false;
		if (name != null && token != null) {
			int newLevel = smileDrawable.getLevel();
			if (newLevel != level) {
				ListEntity.Type type = null;
				// A level of 0 passes a null type to the manager.
				if (newLevel == 2) {
					type = ListEntity.Type.BLACK_LIST_ITEM;
				} else if (newLevel == 1) {
					type = ListEntity.Type.WHITE_LIST_ITEM;
				}
				manager.updateListEntity(name, token, type);
				Intent intent = new Intent(
						"by.briretor.kingsquare.pages.ATTITUDE_CHANGED_ACTION");
				getContext().sendBroadcast(intent);
				// These are cleared only after a write; when the level is unchanged the name and
				// token stay until the next setUserInfo.
				name = null;
				token = null;
				level = 0;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The local variable shadows the field, so the field keeps the starting level; for example
		// level 2 becomes (2 + 1) % 3 = 0.
		int level = (smileDrawable.getLevel() + 1) % MAX_LEVELS;
		smileDrawable.setLevel(level);
	}

}
