package com.melletor.karttaselaincore.token;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import app.sync.CollectionSummary;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keyword field of a place or route: each keyword is a token, and a keyword typed and completed
 * becomes a new one. The keywords are stored as a JSON array of names, as in ["a","b"].
 */
public class KeywordCompletitionView extends TokenCompleteTextView<CollectionSummary> {
    private static final String TAG = KeywordCompletitionView.class.getSimpleName();

    public KeywordCompletitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener hears of each token added or removed.
     */
    public void setupTokenView(Context context, TokenCompleteTextView.TokenListener<CollectionSummary> listener) {
        setTokenListener(listener);
    }

    @Override
    protected View getViewForObject(CollectionSummary keyword) {
        TextView view = new TextView(getContext());
        view.setText(keyword.name);
        return view;
    }

    @Override
    protected CollectionSummary defaultObject(String completionText) {
        return new CollectionSummary(completionText);
    }

    /**
     * An empty or null text adds nothing; a malformed one adds the names read before the fault.
     */
    public void addKeywordsFromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray keywords = new JSONArray(json);
            for (int i = 0; i < keywords.length(); i++) {
                addObjectAsync(new CollectionSummary(keywords.getString(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to read keywords: " + e.toString());
        }
    }

    public String getKeywordsJson() {
        JSONArray keywords = new JSONArray();
        for (CollectionSummary keyword : getObjects()) {
            keywords.put(keyword.name);
        }
        return keywords.toString();
    }
}
