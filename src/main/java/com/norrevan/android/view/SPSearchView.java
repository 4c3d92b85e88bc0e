/*
 * Builds a horizontal search bar in code from a back button, a single-line text box and a search
 * button, and forwards clicks to one listener. The keyboard's search action and the search button
 * both hand the box's current text, unchanged and possibly empty, to onSearchBoxClick; nothing
 * happens while no listener is set.
 */
package com.norrevan.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The search bar: back, the search box and the search button.
 */
public class SPSearchView extends LinearLayout {

    public interface SPSearchViewListener {
        void onBackClick();

        void onSearchBoxClick(String keyword);
    }

    private final EditText searchEdit;
    private SPSearchViewListener listener;

    public SPSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button back = new Button(context);
        back.setText("返回");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        // Makes the soft keyboard show a search action, which the listener below catches.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                    listener.onSearchBoxClick(searchEdit.getText().toString());
                    // True consumes the action; other actions, or any action without a listener,
                    // return false so the editor's default handling runs.
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 lets the box take all the width left over by the two buttons.
        addView(searchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button search = new Button(context);
        search.setText("搜索");
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchBoxClick(searchEdit.getText().toString());
                }
            }
        });
        addView(search, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Exposes the box itself, so callers can set or read its text directly.
     */
    public EditText getSearchEditText() {
        return searchEdit;
    }

    public void setSearchViewListener(SPSearchViewListener listener) {
        this.listener = listener;
    }

    /** Shows the text as the box's hint. */
    public void setSearchKey(String searchKey) {
        searchEdit.setHint(searchKey);
    }
}
