package com.melletor.karttaselaincore.token;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import org.json.JSONArray;
import org.json.JSONException;

import app.sync.CollectionSummary;

/**
 * Keyword field of a place: each token is a collection, stored in the place as a JSON array of
 * the collection names, for example ["berries","mushrooms"].
 */
public class KeywordCompletitionView extends TokenCompleteTextView<CollectionSummary> {

	public KeywordCompletitionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupTokenView(Context context, TokenListener<CollectionSummary> listener) {
		setTokenListener(listener);
	}

	/**
	 * Adds a token for each non-empty name. Text that is not a JSON array adds nothing.
	 */
	public void addKeywordsFromJson(String keywordsJson) {
		if (TextUtils.isEmpty(keywordsJson)) {
			return;
		}
		try {
			JSONArray keywords = new JSONArray(keywordsJson);
			for (int i = 0; i < keywords.length(); i++) {
				String keyword = keywords.getString(i);
				if (!TextUtils.isEmpty(keyword)) {
					addObjectAsync(new CollectionSummary(keyword));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getKeywordsJson() {
		JSONArray keywords = new JSONArray();
		for (CollectionSummary token : getObjects()) {
			keywords.put(token.name);
		}
		return keywords.toString();
	}

	@Override
	protected View getViewForObject(CollectionSummary token) {
		TextView view = new TextView(getContext());
		view.setText(token.name);
		return view;
	}

	@Override
	protected CollectionSummary defaultObject(String completionText) {
		return TextUtils.isEmpty(completionText) ? null : new CollectionSummary(completionText);
	}
}
