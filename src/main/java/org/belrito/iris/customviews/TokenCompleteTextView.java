/*
 * Keeps a list of objects alongside the field's text. addObject rewrites the text so the new token
 * follows those already there. A text watcher checks after every edit that each object's token
 * text is still present and drops the objects whose text is gone. The listener hears of each
 * addition and removal, and gets a cleared event when the last object goes.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A text field that holds objects as comma-separated tokens. Deleting a token's text removes the
 * object; the listener hears of every token added or removed, and when all are cleared.
 */
public class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);

        void onTokenCleared();
    }

    public enum TokenClickStyle {
        None, Select
    }

    /**
     * Kept in the order added; each object's form in the field comes from tokenText.
     */
    private final ArrayList<T> objects = new ArrayList<>();
    private TokenListener tokenListener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;
    private boolean preventFreeTyping;
    private boolean supportsNullFilter = true;

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after every change to the text, including the changes addObject makes with setText.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dropDeletedTokens(s.toString());
            }
        });
    }

    /**
     * How a token is written in the field.
     */
    protected String tokenText(T object) {
        return String.valueOf(object);
    }

    public List<T> getObjects() {
        return objects;
    }

    public void addObject(T object) {
        // Uses the object's own equals; with duplicates allowed, the same object may be stored
        // twice.
        if (!allowDuplicates && objects.contains(object)) {
            return;
        }
        // Stored before setText, so the watcher that setText triggers already sees the new token
        // and its text.
        objects.add(object);
        String text = getText().toString();
        int lastComma = text.lastIndexOf(',');
        // Keeps everything up to the last comma and drops the partly typed text after it: "Ann,
        // bo" becomes "Ann, " and then "Ann, Bob, ". With no comma, the whole text is replaced.
        String kept = lastComma >= 0 ? text.substring(0, lastComma + 1) + " " : "";
        setText(kept + tokenText(object) + ", ");
        // Puts the cursor after the trailing ", " so typing starts a new token.
        setSelection(getText().length());
        if (tokenListener != null) {
            tokenListener.onTokenAdded(object);
        }
    }

    private void dropDeletedTokens(String text) {
        if (objects.isEmpty()) {
            return;
        }
        for (Iterator<T> it = objects.iterator(); it.hasNext(); ) {
            T object = it.next();
            // A plain substring test, so a token whose text appears inside another token's text
            // stays. For example, "Ann" is kept while "Anna" remains.
            if (!text.contains(tokenText(object))) {
                it.remove();
                if (tokenListener != null) {
                    tokenListener.onTokenRemoved(object);
                }
            }
        }
        // Fires only when this pass removed the last object, because an already empty list returns
        // early above.
        if (objects.isEmpty() && tokenListener != null) {
            tokenListener.onTokenCleared();
        }
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setTokenClickStyle(TokenClickStyle tokenClickStyle) {
        this.tokenClickStyle = tokenClickStyle;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public void setPreventFreeTyping(boolean preventFreeTyping) {
        this.preventFreeTyping = preventFreeTyping;
    }

    public void setSupportsNullFilter(boolean supportsNullFilter) {
        this.supportsNullFilter = supportsNullFilter;
    }
}
