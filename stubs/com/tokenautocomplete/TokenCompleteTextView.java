// Stand-in for TokenAutoComplete's TokenCompleteTextView (3.x needs the old support library, 4.x
// is not served), over androidx's AppCompatMultiAutoCompleteTextView: keeps the tokens as a list
// and turns typed text into a token on Enter. The tokens are not drawn as chips.
package com.tokenautocomplete;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends AppCompatMultiAutoCompleteTextView {

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);

        void onTokenIgnored(T token);
    }

    private final List<T> objects = new ArrayList<>();
    private TokenListener<T> listener;

    public TokenCompleteTextView(Context context) {
        super(context);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view a token is shown with.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The token for text that the user typed; null ignores the text.
     */
    protected abstract T defaultObject(String completionText);

    public void setTokenListener(TokenListener<T> listener) {
        this.listener = listener;
    }

    public List<T> getObjects() {
        return new ArrayList<>(objects);
    }

    public void addObjectAsync(final T object) {
        post(new Runnable() {
            @Override
            public void run() {
                addObject(object);
            }
        });
    }

    public void removeObjectAsync(final T object) {
        post(new Runnable() {
            @Override
            public void run() {
                if (objects.remove(object) && listener != null) {
                    listener.onTokenRemoved(object);
                }
            }
        });
    }

    private void addObject(T object) {
        objects.add(object);
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(getText())) {
            T object = defaultObject(getText().toString().trim());
            setText("");
            if (object != null) {
                addObject(object);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
