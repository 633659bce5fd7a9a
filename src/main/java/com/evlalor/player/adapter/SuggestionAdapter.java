/*
 * Cursor-backed search suggestions. As the user types, filtering calls runQueryOnBackgroundThread,
 * which fetches suggestions over the network and builds an in-memory cursor with _id and name
 * columns. Each row is inflated from a simple layout and shows the name column. An empty query
 * yields no cursor, and a failure yields an empty or partial cursor instead of an error.
 */
package com.evlalor.player.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.player.util.ApiClient;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class SuggestionAdapter extends CursorAdapter {

	private Context context;

	public SuggestionAdapter(Context context) {
		// The adapter starts with no cursor; one arrives only after filtering runs.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor != null) {
			TextView textView = (TextView) view.findViewById(R.id.textView);
			String suggestion = cursor.getString(cursor
					.getColumnIndex("name"));
			textView.setText(suggestion);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.suggestion_list_item, null);
		return view;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Null or empty input returns a null cursor, so no suggestions are listed.
		if (TextUtils.isEmpty(constraint)) {
			return null;
		}
		return querySuggestions(context, constraint.toString());
	}

	private Cursor querySuggestions(Context context, String query) {
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID,
				"name" });
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("method", "search"));
		paramsList.add(new BasicNameValuePair("name", query.trim() + ""));

		try {
			// The query is URL-encoded as UTF-8 and substituted into the decoded address template
			// by String.format.
			String rawResponse = ApiClient.fetch(String.format(AppConfig.decode("07dDI3di+GHfcChhLKmRblYe0rUhgzKwy3yLg9DCu8oBQ8fuKac3ffRw3uUwTi79uXV7QYBVya5HSdL9lLlDr6SLTK8rAs747sdzoiqjojJB8hRIGDG6J3um4xTdTKgk2vxsFZtvk90Tv1dxENFUzQ=="), URLEncoder.encode(query, "UTF-8")));
			JSONArray jsonArray = new JSONArray(rawResponse);
			String[] row;
			// The response must be a JSON array whose element 1 is an array of arrays with the
			// suggestion text at index 0; for example, [q, [["cats", ...], ["cat videos", ...]]]
			// gives rows (0, "cats") and (1, "cat videos").
			jsonArray = jsonArray.getJSONArray(1);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray suggestion = jsonArray.getJSONArray(i);
				row = new String[] { i + "",
						Html.fromHtml(suggestion.getString(0)).toString() };
				cursor.addRow(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
}
