/*
 * Text editor screen for one article paragraph. It loads the paragraph passed under
 * "constant_data" into a rich-text field, lets the user set font size and color, and shows a live
 * character count. On done it returns the paragraph plus the text under "contant_value". That text
 * is HTML only when the field holds style spans other than spell-check suggestions; otherwise it
 * is the plain trimmed text. An EditorManager built around the field is passed the save-state and
 * destroy events.
 */
package com.zebra.android.article;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuggestionSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.onegravity.rteditor.EditorMode;

import com.onegravity.rteditor.EditorCallback;
import com.onegravity.rteditor.EditorController;
import com.onegravity.rteditor.EditorViewFactory;

import com.onegravity.rteditor.StyleType;

import com.onegravity.rteditor.FontSizeConverter;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.EditorManager;
import com.zebra.android.article.colorpicker.ColorPickerDialog;
import com.zebra.android.article.colorpicker.ColorPickerListener;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import app.util.InputFilters;

/**
 * 添加图文-文字的
 */
public class ArticleContentActivity extends ActivityBase implements View.OnClickListener,ColorPickerListener {
    private RTEditText et_content;
    private TextView tv_limit, tv_done;

    private ArticleParagraph paragraph;
    /**
     * Opaque black by default. Each picked color is stored here, so the next picker opens with it.
     */
    private int textColor = 0xff000000;
    /**
     * Created on first use and set to null after a size is picked, so the next tap inflates a new
     * popup.
     */
    protected PopupWindow textSizePopup;
    private ImageButton backButton;
    private EditorManager editorDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_add_text);
        // May be null when the caller sends no paragraph; the field then starts empty.
        paragraph = (ArticleParagraph) getIntent().getParcelableExtra(
                "constant_data");

        EditorController controller = new EditorController(this, new EditorViewFactory(this), new EditorCallback(this, true));
        // Receives savedInstanceState, so editor state saved in onSaveInstanceState can be
        // restored after recreation.
        editorDelegate = new EditorManager(controller, savedInstanceState);
        initViews();
    }

    private void initViews() {
        tv_done = (TextView) findViewById(R.id.tv_done);
        tv_limit = (TextView) findViewById(R.id.tv_text_limit);
        backButton = (ImageButton) findViewById(R.id.bt_back);
        et_content = (RTEditText) findViewById(R.id.et_content);
        editorDelegate.c(et_content, true);
        ((ImageView) findViewById(R.id.iv_textsize)).setOnClickListener(this);

        ((ImageView) findViewById(R.id.iv_color)).setOnClickListener(this);

        tv_done.setOnClickListener(this);

        backButton.setOnClickListener(this);

        if (paragraph != null && !TextUtils.isEmpty(paragraph.getParagraphText())) {
            // Text that HtmlUtil detects as HTML takes a separate loading path; plain text is set
            // directly.
            if (HtmlUtil.isHtml(paragraph.getParagraphText())) {
                et_content.a(true, paragraph.getParagraphText());
            } else {
                et_content.setText(paragraph.getParagraphText());
            }
        }
        // The cursor goes to the end and the counter shows the loaded length before any edit.
        int length = et_content.getText().length();
        et_content.setSelection(length);
        tv_limit.setText(String.valueOf(length));

        // Installed after the initial text is set, so the emoji, 2000-character and HTML filters
        // act on later edits, not on text loaded through setText above. Filters run in array
        // order.
        et_content.setFilters(new InputFilter[]{
                new InputFilters.EmojiInputFilter(),
                new InputFilter.LengthFilter(2000),
                new HtmlUtil.HtmlInputFilter()});

        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field's current length rather than s, giving the same count shown at
                // start-up.
                int length = et_content.getText().length();
                tv_limit.setText(String.valueOf(length));
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (editorDelegate != null) {
            editorDelegate.a(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editorDelegate != null) {
            // Lets the editor add its own state to the bundle that onCreate later hands back.
            editorDelegate.a(outState);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_done) {
            Intent intent = new Intent();
            if (paragraph != null) {
                // The original paragraph is echoed back so the caller can tell which paragraph was
                // edited.
                intent.putExtra("constant_data", paragraph);
            }
            Editable text = et_content.getText();
            // Trimmed for the emptiness test, so text made only of whitespace returns "".
            String c = et_content.getText().toString().trim();
            if(!TextUtils.isEmpty(c)){
                // Spans are looked up over the full editor text, so leading whitespace does not
                // shift the range.
                CharacterStyle[] styleSpans = text.getSpans(0,text.length(), CharacterStyle.class);
                if(styleSpans != null && styleSpans.length > 0){
                    // Spell-check suggestions alone do not count as styling
                    boolean hasRealStyle=false;
                    for(CharacterStyle style:styleSpans){
                        if(!(style instanceof SuggestionSpan)){
                            hasRealStyle=true;
                            break;
                        }
                    }
                    if(hasRealStyle) {
                        // Callers must read this exact key, for both the HTML and the plain
                        // result.
                        intent.putExtra("contant_value",
                                et_content.a(EditorMode.HTML));
                    }else {
                        intent.putExtra("contant_value",c);
                    }
                }else {
                    intent.putExtra("contant_value",c);
                }
            }else{
                intent.putExtra("contant_value", "");
            }
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.bt_back) {
            finish();
        } else if (id == R.id.iv_textsize) {
            showTextSizePopup(view);
        } else if (id == R.id.iv_color) {
            showColorPicker();
            // Logged after the dialog is requested, once per tap on the color button.
            ServerConfig.logColorClick(this);
        }
    }

    private void showColorPicker() {
        ColorPickerDialog dialog = ColorPickerDialog.builder()
                .setDialogId(0)
                .setShowAlphaSlider(false)
                .setShowPresets(false)
                .setColor(textColor)
                .build();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "color-picker-dialog");
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // Applies the color to the editor's text through its FONT_COLOR style and remembers it for
        // the next picker.
        textColor=color;
        et_content.a(StyleType.FONT_COLOR, color);
    }

    @Override
    public void onColorPickerDismiss(int i) {

    }

    private void showTextSizePopup(View v) {
        if (textSizePopup == null) {
            View contentView = View.inflate(this, R.layout.pop_text_size, null);
            textSizePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textSizePopup.setFocusable(true);
            textSizePopup.setTouchable(true);
            textSizePopup.setOutsideTouchable(true);
            // A background drawable, together with focusable and outside-touchable, lets taps
            // outside the popup or the back key dismiss it.
            textSizePopup.setBackgroundDrawable(new BitmapDrawable());
            contentView.findViewById(R.id.view1).setOnClickListener(textSizeClickListener);
            contentView.findViewById(R.id.view2).setOnClickListener(textSizeClickListener);
            contentView.findViewById(R.id.view3).setOnClickListener(textSizeClickListener);
        } else {
            textSizePopup.getContentView();
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // The popup is placed up and to the left of the button. For a 40×40 button at (600, 1000),
        // the offsets are 240 and 60, so the popup is shown at (360, 940).
        int xPos = 6 * v.getWidth();
        int yPos = 3 * v.getHeight() / 2;
        textSizePopup.showAtLocation(v, Gravity.TOP, location[0] - xPos, location[1] - yPos);
    }

    private final View.OnClickListener textSizeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            textSizePopup.dismiss();
            // Dropped so showTextSizePopup builds a new popup on the next tap.
            textSizePopup = null;
            int viewId = view.getId();
            // The three options map to 14, 16 and 20. Any other view keeps 14.
            int textSize = 14;
            if (viewId == R.id.view1) {
                textSize = 14;
            } else if (viewId == R.id.view2) {
                textSize = 16;
            } else if (viewId == R.id.view3) {
                textSize = 20;
            }
            // FontSizeConverter turns the chosen size before it goes to the editor's FONT_SIZE
            // style.
            textSize= FontSizeConverter.convert(textSize);
            et_content.a(StyleType.FONT_SIZE, textSize);
        }
    };

    private void applySpan(int size, String color){
        Editable text = et_content.getText();
        et_content.a(EditorMode.HTML);
        String source=text.toString();
        if(!TextUtils.isEmpty(source) && text instanceof SpannableStringBuilder){
            SpannableStringBuilder builder=(SpannableStringBuilder)text;
            // Apply the span to the whole line around the cursor
            int pos=Selection.getSelectionStart(builder);
            int end=source.indexOf("\n",pos);
            int start=source.lastIndexOf("\n",pos);
            if(start<0) start=0;
            if(end<0) {
                end=source.length();
            }else {
                end+=1;
            }
            if(size>0){
                float density = getResources().getDisplayMetrics().density;
                // size is scaled by display density, e.g. 16 at density 2 gives a 32-pixel span.
                float mTextSize = (float)size * density;
                CharacterStyle styleSpan = new AbsoluteSizeSpan((int) mTextSize);
                builder.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(color!=null){
                // color must be a decimal integer string; Integer.parseInt throws on any other
                // format.
                builder.setSpan(new ForegroundColorSpan(Integer.parseInt(color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            et_content.setText(builder);
            // setText moves the cursor, so the earlier selection start is restored.
            et_content.setSelection(pos);
        }

    }


}
