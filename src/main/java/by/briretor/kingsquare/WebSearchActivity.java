/*
 * Shows the meaning of one word fetched over HTTP. onCreate builds a scrolling layout in code, a
 * spinner above a text view, then starts SearchTask. Its background step calls
 * HttpUtil.findMeaning, and its UI-thread step hides the spinner, titles the screen with the word
 * and shows the meaning or a fallback message.
 */
package by.briretor.kingsquare;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import by.briretor.kingsquare.http.HttpUtil;

/**
 * Looks up the meaning of the word in the WORD extra on the game server and shows it, or says that
 * none was found. A spinner and the "searching" text are shown while the request runs.
 */
public class WebSearchActivity extends Activity {
    private static final String TAG = WebSearchActivity.class.getSimpleName();

    /**
     * The caller must put the word under this key. Without it, word is null and is passed to
     * findMeaning as it is.
     */
    private static final String WORD = "by.briretor.kingsquare.WORD";

    private String word;
    private ProgressBar progress;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        word = getIntent().getStringExtra(WORD);
        setTitle(R.string.dialog_word_searching_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(this);
        layout.addView(progress);
        text = new TextView(this);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being scaled
        // a second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.word_meaning_dialog_text_size));
        text.setText(R.string.dialog_word_searching);
        layout.addView(text);
        // A ScrollView holds a single child, hence the LinearLayout wrapper, and a long meaning
        // scrolls.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        // The word becomes params[0] in doInBackground.
        new SearchTask().execute(word);
    }

    private class SearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, so the blocking network call does not freeze the screen.
            return HttpUtil.findMeaning(params[0]);
        }

        @Override
        protected void onPostExecute(String meaning) {
            Log.d(TAG, "meaning of " + word + ": " + meaning);
            progress.setVisibility(View.GONE);
            setTitle(word);
            // TextUtils.isEmpty treats both null and "" as no meaning found.
            text.setText(TextUtils.isEmpty(meaning) ? getString(R.string.meaning_not_found) : meaning);
        }
    }
}
