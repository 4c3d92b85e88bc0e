/*
 * Runs a search screen: each change of the box text asks the server for matching products and
 * lists them as tappable rows in place of the saved search history, while an empty box, an empty
 * answer or a failed request brings back the history list and clear button. Every search, from the
 * keyboard, a history row, a preview row or the search view's callback, goes through startSearch,
 * which stores a non-empty key in a comma-separated history string, opens the search page in a web
 * view and closes this screen. loadKey and saveKey share that string under search_key; mSearchkeys
 * holds its parsed entries for the adapter.
 */
package com.norrevan.android.activity.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrevan.android.R;
import com.norrevan.android.adapter.SPSearchkeyListAdapter;
import com.norrevan.android.config.Constants;
import com.norrevan.android.global.SPSaveData;
import com.norrevan.android.http.base.SPFailuredListener;
import com.norrevan.android.http.base.SPSuccessListener;
import com.norrevan.android.http.home.SPHomeRequest;
import com.norrevan.android.model.SPProduct;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.SPStringUtils;
import com.norrevan.android.view.SPSearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.common_search)
public class SPSearchCommonActivity extends SPBaseActivity implements
        SPSearchView.SPSearchViewListener {

    private String TAG = "SPSearchCommonActivity";

    @ViewById(R.id.search_layout)
    RelativeLayout searchLayout;

    @ViewById(R.id.search_view)
    SPSearchView searchView;

    @ViewById(R.id.search_key_listv)
    ListView searchkeyListv;

    @ViewById(R.id.preview_box)
    RelativeLayout preview_box;

    @ViewById(R.id.search_delete_btn)
    Button deleteBtn;

    SPSearchkeyListAdapter mAdapter;
    /**
     * Replaced by a new list on each loadKey call, so it must be handed to mAdapter again with
     * setData before the list shows the change.
     */
    List<String> mSearchkeys;

    @ViewById(R.id.searchRes)
    LinearLayout searchRes;

    private PopupWindow searchWindow;

    /**
     * Messages with what 20 carry a key in obj and start a search with obj.toString(); the history
     * adapter is given this handler in initData. Other codes are ignored.
     */
    Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 20:
				startSearch(msg.obj.toString());
				break;
			default:
				break;
			}

		}

	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is added to the window, hence
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    @AfterViews
    public void init() {
        super.init();
    }

    @Override
    public void initSubViews() {
        // The work below is posted to run 200 ms later; until then the search view has no listener
        // set and the keyboard is not shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                searchView.getSearchEditText().setFocusable(true);
                searchView.setSearchViewListener(SPSearchCommonActivity.this);
                if (searchView.getSearchEditText() != null) {
                    EditText et = searchView.getSearchEditText();
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                    et.requestFocus();

                    // Opens the soft keyboard on the box without flags, after requestFocus above
                    // has given it focus.
                    InputMethodManager inputManager = (InputMethodManager) et
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(et, 0);
                }
            }
        }, 200);

    }

    @Override
    public void initData() {
        mAdapter = new SPSearchkeyListAdapter(this,mHandler);
        searchkeyListv.setAdapter(mAdapter);

        // A searchKey extra is shown with a prompt text in front; the raw extra, without that
        // prompt, is what startSearch falls back to when the box is empty.
        if(getIntent() != null && getIntent().hasExtra("searchKey")){
        	String searchKey = "输入搜索内容，如："+ getIntent().getStringExtra("searchKey");
        	searchView.setSearchKey(searchKey);
        }
        
        // History is read from saved data before the adapter gets the list, so the screen opens
        // with the stored keys.
        loadKey();
        mAdapter.setData(mSearchkeys);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void initEvent() {
        // Tapping a history row searches that row's key directly.
        searchkeyListv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String key = (String) mAdapter.getItem(position);
                startSearch(key);
            }
        });

        if (searchView.getSearchEditText() != null) {
            // Each text change, including the clearing done by the delete button, calls
            // startSearchPreview with the whole current text, so one request may go out per
            // keystroke.
            searchView.getSearchEditText().addTextChangedListener(
                    new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {

                        	String searchKey = searchView.getSearchEditText()
                                    .getText().toString();
                        	
                            startSearchPreview(searchKey);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                    });

            // Search and Enter return true on both key down and key up, so the box never handles
            // them itself; every other key returns false and reaches the EditText as usual.
            searchView.getSearchEditText().setOnKeyListener(
                    new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            String searchKey = searchView.getSearchEditText().getText().toString();
                            switch (keyCode) {
                            case KeyEvent.KEYCODE_DEL:
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    
                                }
                                break;

                            // Both keys search the current text once, when released.
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_ENTER:
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    startSearch(searchKey);
                                }
                                return true;
                                
                            default:
                                break;
                            }
                            return false;
                        }
                    });
        }
    }

    /**
     * Clears the box, which fires the text watcher with empty text, then empties the stored
     * history and reloads it, leaving the list empty.
     */
    @Click(R.id.search_delete_btn)
    public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.search_delete_btn:
			if (searchView.getSearchEditText() != null) {
				searchView.getSearchEditText().setText("");
			}
			SPSaveData.putValue(this, "search_key", "");
			loadKey();
			mAdapter.setData(mSearchkeys);
			break;
		default:
			break;
		}
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onSearchBoxClick(String keyword) {
        startSearch(keyword);
    }

    /**
     * Splits the stored string on commas and drops empty pieces, so stored "hat,,bag" gives [hat,
     * bag]; no stored value gives an empty list.
     */
    public void loadKey() {
        mSearchkeys = new ArrayList<String>();

        String searchKey = SPSaveData.getString(this, "search_key");
        if (!SPStringUtils.isEmpty(searchKey)) {
            String[] keys = searchKey.split(",");
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    if (!SPStringUtils.isEmpty(keys[i])) {
                        mSearchkeys.add(keys[i]);
                    }
                }
            }
        }
    }

    /**
     * The newest key goes first: stored "bag" plus "hat" becomes "hat,bag". A key already stored as a
     * whole entry is not added again. Nothing caps the length.
     */
    public void saveKey(String key) {
        String searchKey = SPSaveData.getString(this, "search_key");

        // Matching is exact and case-sensitive; when the key is already an entry, the stored
        // string is written back unchanged, so an old key keeps its place instead of moving to the
        // front.
        if (!SPStringUtils.isEmpty(searchKey) && !Arrays.asList(searchKey.split(",")).contains(key)) {
            searchKey = key + "," + searchKey;
        } else if (SPStringUtils.isEmpty(searchKey)) {
            searchKey = key;
        }
        SPSaveData.putValue(this, "search_key", searchKey);
    }

    public void startSearch(String searchKey) {
    	// An empty key falls back to the raw searchKey extra of the starting intent, which is null
    	// when the extra is missing.
    	if(SPStringUtils.isEmpty(searchKey)){
			searchKey = getIntent().getStringExtra("searchKey");
		}
        // Only a non-empty key goes into history; the search page still opens for an empty or null
        // key.
        if (!SPStringUtils.isEmpty(searchKey)) {
            saveKey(searchKey);
        }
        // The key is percent-encoded and appended: "red hat" gives SEARCH_PAGE followed by
        // "red%20hat"; a null key leaves SEARCH_PAGE alone.
        String url = Constants.SEARCH_PAGE + (searchKey == null ? "" : Uri.encode(searchKey));
        CommonTools.openWebview(this, url);
        // The screen closes right after the web view is opened.
        finish();
    }

    public void startSearchPreview(String searchKey) {
        System.out.println(searchKey);
        System.out.println(SPStringUtils.isEmpty(searchKey));
        // Empty text shows the history list and delete button and sends no request.
        if (SPStringUtils.isEmpty(searchKey)) {
            preview_box.setVisibility(View.GONE);
            searchkeyListv.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
        } else {
            // Results come back through the two listeners below; each decides again between the
            // preview and the history view.
            SPHomeRequest.getSearchData(searchKey,
                    new SPSuccessListener() {
                        @Override
                        public void onRespone(String msg, Object response) {
                            // An answer for text no longer in the box changes nothing.
                            if (!searchKey.equals(searchView.getSearchEditText().getText().toString())) {
                                return;
                            }
                            // Only a non-empty ArrayList fills the preview; null, another type or
                            // an empty list falls back to the history view, as the failure
                            // listener does.
                            if (response != null
                                    && response instanceof ArrayList) {
                                if (((ArrayList) response).size() > 0) {

                                    // searchKey is the argument captured for this request, still the
                                    // text of the box (checked above).
                                    if (!SPStringUtils
                                            .isEmpty(searchKey)) {

                                        preview_box
                                                .setVisibility(View.VISIBLE);
                                        // Rows from an earlier answer are removed first, so the
                                        // box lists only this answer's products.
                                        searchRes.removeAllViews();

                                        searchkeyListv
                                                .setVisibility(View.GONE);
                                        deleteBtn
                                                .setVisibility(View.GONE);

                                        // Elements are taken as SPProduct without a check; each
                                        // one becomes one inflated row.
                                        List<SPProduct> searchResult = (List<SPProduct>) response;
                                        for (int i = 0; i < searchResult
                                                .size(); i++) {

                                            SPProduct perRes = searchResult
                                                    .get(i);

                                            // Inflated with no parent; searchRes.addView below
                                            // attaches it.
                                            View contentView = LayoutInflater
                                                    .from(SPSearchCommonActivity.this)
                                                    .inflate(
                                                    		R.layout.searh_preview_one,
                                                            null, false);

                                            Button btn = (Button) contentView
                                                    .findViewById(R.id.p_btn);

                                            btn.setText(perRes.getGoodsName());

                                            TextView right = (TextView) contentView
                                                    .findViewById(R.id.p_right);
                                            right.setTypeface(iconfont);

                                            // A preview row searches by the goods name shown on
                                            // its button, not by the typed text.
                                            btn.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                	 Button btn = (Button) v;
                                                	 String searchKey = btn.getText().toString();
                                                     startSearch(searchKey);
                                                }
                                            });

                                            searchRes.addView(contentView);
                                        }
                                    } else {
                                        preview_box
                                                .setVisibility(View.GONE);
                                        searchkeyListv
                                                .setVisibility(View.VISIBLE);
                                        deleteBtn
                                                .setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    preview_box
                                            .setVisibility(View.GONE);
                                    searchkeyListv
                                            .setVisibility(View.VISIBLE);
                                    deleteBtn
                                            .setVisibility(View.VISIBLE);
                                }
                            } else {
                                preview_box
                                        .setVisibility(View.GONE);
                                searchkeyListv
                                        .setVisibility(View.VISIBLE);
                                deleteBtn
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                    }, new SPFailuredListener() {

                        @Override
                        public void onRespone(String msg, int errorCode) {
                        	// A failed request shows the history again, whatever preview was on
                        	// screen before.
                        	preview_box.setVisibility(View.GONE);
                            searchkeyListv.setVisibility(View.VISIBLE);
                            deleteBtn.setVisibility(View.VISIBLE);
                            System.out.println(msg);
                        }
                    });

        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
}
