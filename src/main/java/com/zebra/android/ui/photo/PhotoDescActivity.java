/*
 * Lets the user add one trimmed text description to a list of photo paths and returns both to the
 * calling activity. start() passes the paths in; onCreate copies them into selectedPhotos, which
 * backs a four-column thumbnail grid. The edit box limits input to MAX_DESC_LENGTH characters and
 * shows how many are left. The keyboard Done action and the right title button both call
 * submitResult, which returns RESULT_OK with the text and the paths and then finishes. The left
 * title button finishes with no result.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.settings.SettingsApi;

import app.util.InputFilters;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoDescActivity extends ActivityBase implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TopTitleView.OnTopTitleViewClickListener
{

    /**
     * This one list is handed to the grid adapter and is also returned by submitResult, so the
     * thumbnails shown and the paths returned are the same entries.
     */
    private final List<String> selectedPhotos = new ArrayList<String>();

    private CircleInfo circleInfo;
    private SettingsApi session;

    private GridView gridView;

    private EditText descEditText;

    private static final int MAX_DESC_LENGTH = 50;

    private TextView lengthCounter;

    /**
     * photoPaths must be an ArrayList because it is cast before being put in the intent; any other
     * List type throws ClassCastException here.
     */
    public static void start(Activity fromActivity, List<String> photoPaths, int requestCode) {
        Intent intent = new Intent(fromActivity, PhotoDescActivity.class);
        intent.putExtra("constant_data", (ArrayList<String>) photoPaths);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_desc);

        session = Navigator.getSession(this);

        circleInfo = getIntent().getParcelableExtra("cloudconstant_circleInfo");
        // A null or empty extra leaves selectedPhotos empty, so the grid shows no cells and the
        // result carries an empty list.
        List<String> photoPaths = getIntent().getStringArrayListExtra("constant_data");
        if (null != photoPaths && !photoPaths.isEmpty())
        {
            selectedPhotos.addAll(photoPaths);
        }

        initViews();
    }

    private void initViews()
    {
        TopTitleView topTitleView = (TopTitleView) findViewById(R.id.title_bar);
        topTitleView.setTopTitleViewClickListener(this);
        topTitleView.setRightButtonText(R.string.ok);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new PhotoGridAdapter(this, selectedPhotos));

        descEditText = (EditText) findViewById(R.id.et_value);
        // Filters run in array order, so the 50-character cap applies to whatever text the first
        // filter lets through.
        InputFilter[] filters = { new InputFilters.EmojiInputFilter(), new InputFilter.LengthFilter(MAX_DESC_LENGTH) };
        descEditText.setFilters(filters);
        descEditText.setOnEditorActionListener(this);

        lengthCounter = (TextView) findViewById(R.id.tv_name_length);
        // The counter starts at the full 50 because the box is empty; afterTextChanged keeps it in
        // step from then on.
        lengthCounter.setText(String.valueOf(MAX_DESC_LENGTH));
        lengthCounter.setMaxEms(MAX_DESC_LENGTH);

        descEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void afterTextChanged(Editable text)
            {
                // Remaining count, for example 12 typed characters gives 50 - 12 = 38; the
                // LengthFilter keeps the text at 50 or fewer, so this never drops below 0.
                int rest = MAX_DESC_LENGTH - text.length();
                lengthCounter.setText(String.valueOf(rest));
            }
        });

        descEditText.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }

    /**
     * Returns true only for IME_ACTION_DONE, which submits; any other action returns false and is
     * left to the default editor handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean consume = false;
        if (EditorInfo.IME_ACTION_DONE == actionId)
        {
            ToastUtil.hideKeyboard(this, descEditText);
            submitResult();
            consume = true;
        }
        return consume;
    }

    private void submitResult()
    {
        // Leading and trailing spaces are dropped, so text made only of spaces is returned as an
        // empty string.
        String content = descEditText.getText().toString().trim();

        Intent intent = new Intent();
        intent.putExtra("cloudconstant_CONTENT", content);
        // The cast is valid because selectedPhotos is created as an ArrayList.
        intent.putStringArrayListExtra("cloudconstant_data", (ArrayList<String>) selectedPhotos);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int action)
    {
        // Action 0 is the left title button and cancels without a result; action 1 is the
        // right "ok" button.
        if (action == TopTitleView.ACTION_LEFT)
        {
            // setResult is never called on this path, so the caller receives RESULT_CANCELED.
            ToastUtil.hideKeyboard(this, descEditText);
            finish();
        }
        else if (action == TopTitleView.ACTION_RIGHT)
        {
            submitResult();
        }
    }

    public class PhotoGridAdapter extends BaseAdapter
    {

        /**
         * This is the activity's own selectedPhotos list, not a copy, so the grid reflects that
         * list's contents.
         */
        private List<String> photos;
        private final int screenWidth;
        private final AbsListView.LayoutParams itemLayoutParams;

        private Activity activity;

        /**
         * Cells are square, with the 160-pixel margin split across four columns; for example a
         * 1080-pixel-wide screen gives (1080 - 160) / 4 = 230 pixels per side.
         */
        public PhotoGridAdapter(Activity activity, List<String> photos)
        {
            this.activity = activity;
            this.screenWidth = ToastUtil.getScreenWidth(activity);
            this.photos = photos;

            // 每行4张
            itemLayoutParams = new AbsListView.LayoutParams((screenWidth - 160) / 4, (screenWidth - 160) / 4);

        }

        @Override
        public int getCount()
        {
            // A null list counts as zero cells, so the grid stays empty instead of failing.
            return null != photos ? photos.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent)
        {
            if (null == contentView)
            {
                // Views are reused when the grid passes one back, and a new one is inflated only
                // when none is offered.
                contentView = View.inflate(activity, R.layout.item_movement_icon, null);
            }

            ImageView photoView = (ImageView) contentView.findViewById(R.id.iv_icon);
            ImageView markView = (ImageView) contentView.findViewById(R.id.iv_mark);

            // The view is inflated with no parent and so has no layout params of its own; setting
            // them on every bind gives each cell the square size.
            contentView.setLayoutParams(itemLayoutParams);

            // The mark is hidden on each bind, whether the view is new or reused, so no cell here
            // shows it.
            markView.setVisibility(View.GONE);

            ImageDisplayHelper.displayIconWithFallback(activity, photoView, photos.get(position), R.drawable.icon_default_cover);

            return contentView;
        }
    }
}
