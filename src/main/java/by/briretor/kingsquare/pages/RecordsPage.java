/*
 * Records screen that switches between the device's local score list and a global list downloaded
 * from a server, with a shared progress view shown during the wait. Preparing the page starts a
 * background load of local records, and the two header labels switch lists through onClick. Each
 * list is filled by an AsyncTask: its onPreExecute shows the progress view and hides both lists,
 * and its onPostExecute hides the progress view and shows its own list with a fresh adapter. Only
 * the global load is kept in loadGlobalRecordsTask, so a second tap can wait on the running
 * download, and choosing the local list or destroying the page can cancel it.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.NetworkRecord;
import by.briretor.kingsquare.records.Record;
import by.briretor.kingsquare.records.RecordsManager;
import by.briretor.kingsquare.util.PluralFormatter;
import by.briretor.kingsquare.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecordsPage extends Page implements View.OnClickListener {

	/**
	 * Day, full month name and four-digit year for local record rows. It is read only from getView
	 * on the UI thread.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd MMMM yyyy");
	private ListView globalRecordsList;
	private ListView localRecordsList;
	private LoadGlobalRecordsTask loadGlobalRecordsTask;
	private View progress;

	/**
	 * Each row shows rank, user name and score in the single text line of simple_list_item_1.
	 */
	private class GlobalRecordAdapter extends ArrayAdapter<NetworkRecord> {

		/**
		 * This constant shadows the outer date FORMAT inside this adapter only. At position 2 it
		 * yields "3. ", then the truncated user name, a line break, and the plural-formatted score
		 * in parentheses.
		 */
		private static final String FORMAT = "%d. %s\n(%s)";

		public GlobalRecordAdapter(Context context, List<NetworkRecord> objects) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated through the superclass. Recycled rows are reused as they
			// are, since every text field and style is set again below for each position.
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}
			NetworkRecord record = getItem(position);
			TextView recordText = (TextView) convertView.findViewById(android.R.id.text1);

			String score = PluralFormatter.format(context, R.array.records_score, record.getScore());
			String userName = StringUtils.truncateString(record.getUserName());
			recordText.setText(String.format(FORMAT, position + 1, userName, score));
			recordText.setGravity(Gravity.CENTER);
			recordText.setTextColor(Color.BLACK);
			recordText.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
			return convertView;
		}
	}

	/**
	 * Two-line rows, with the plural-formatted score in text1 and the record date in text2. The
	 * date uses RecordsPage.FORMAT because this adapter declares no FORMAT of its own.
	 */
	private class LocalRecordAdapter extends ArrayAdapter<Record> {

		public LocalRecordAdapter(Context context, List<Record> objects) {
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}
			Record record = getItem(position);
			TextView scoreText = (TextView) convertView.findViewById(android.R.id.text1);
			scoreText.setText(PluralFormatter.format(context, R.array.records_score, record.getScore()));
			scoreText.setGravity(Gravity.CENTER);
			scoreText.setTextColor(Color.BLACK);
			scoreText.setTypeface(FontManager.getTypeface(context));

			TextView dateText = (TextView) convertView.findViewById(android.R.id.text2);
			dateText.setText(FORMAT.format(record.getDate()));
			dateText.setGravity(Gravity.CENTER);
			dateText.setTextColor(Color.BLACK);
			dateText.setTypeface(FontManager.getTypeface(context));
			return convertView;
		}

	}

	private class LoadGlobalRecordsTask extends AsyncTask<Void, Void, List<NetworkRecord>> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			localRecordsList.setVisibility(View.INVISIBLE);
			globalRecordsList.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<NetworkRecord> doInBackground(Void... params) {
			return HttpUtil.getRecords(context);
		}

		@Override
		protected void onPostExecute(List<NetworkRecord> result) {
			// The field is cleared once the download finishes, so the next tap on the global label
			// starts a fresh download instead of waiting on this one.
			loadGlobalRecordsTask = null;
			if (!isCancelled()) {
				globalRecordsList.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				localRecordsList.setVisibility(View.INVISIBLE);
				ArrayAdapter<NetworkRecord> adapter = new GlobalRecordAdapter(context, result);
				globalRecordsList.setAdapter(adapter);
			}
		}
	}

	private class LoadLocalRecordsTask extends AsyncTask<Void, Void, List<Record>> {

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			localRecordsList.setVisibility(View.INVISIBLE);
			globalRecordsList.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<Record> doInBackground(Void... params) {
			return RecordsManager.getInstance(context).fetchScore();
		}

		@Override
		protected void onPostExecute(List<Record> result) {
			if (!isCancelled()) {
				localRecordsList.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				globalRecordsList.setVisibility(View.INVISIBLE);
				ArrayAdapter<Record> adapter = new LocalRecordAdapter(context, result);
				localRecordsList.setAdapter(adapter);
			}
		}
	}

	public RecordsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onInflated() {
		localRecordsList = (ListView) findViewById(R.id.local_records);
		globalRecordsList = (ListView) findViewById(R.id.global_records);
		progress = findViewById(R.id.records_list_progress);
		TextView tv = (TextView) findViewById(R.id.recoredsHeader);
		tv.setTypeface(FontManager.getTypeface(context));

		FontManager.applyFont(FontManager.Font.VESNA, this, R.id.local, R.id.global, R.id.records_updating_text);
		TextView local = (TextView) findViewById(R.id.local);
		local.setOnClickListener(this);
		TextView global = (TextView) findViewById(R.id.global);
		global.setOnClickListener(this);
	}

	private void initList() {
		// Local records load again each time the page is prepared, so the page always opens on the
		// local list.
		new LoadLocalRecordsTask().execute();
	}

	@Override
	public void onPrepare(Bundle data) {
		super.onPrepare(data);
		initList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the worker thread while it is blocked in HttpUtil.getRecords.
		if (loadGlobalRecordsTask != null) {
			loadGlobalRecordsTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.local) {
			if (loadGlobalRecordsTask != null) {
				loadGlobalRecordsTask.cancel(true);
				// a cancelled task never reaches onPostExecute, so release it here
				loadGlobalRecordsTask = null;
			}
			localRecordsList.setVisibility(View.VISIBLE);
			globalRecordsList.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.INVISIBLE);
			new LoadLocalRecordsTask().execute();
		} else if (v.getId() == R.id.global) {
			// Null means no download is running, so a new task starts. Otherwise the running task
			// is kept and only the progress view is shown again, and that task's onPostExecute
			// will reveal the list when it finishes.
			if (loadGlobalRecordsTask == null) {
				loadGlobalRecordsTask = new LoadGlobalRecordsTask();
				loadGlobalRecordsTask.execute();
			} else {
				progress.setVisibility(View.VISIBLE);
				localRecordsList.setVisibility(View.INVISIBLE);
				globalRecordsList.setVisibility(View.INVISIBLE);
			}
		}
	}
}
