/*
 * Builds a list row from item_post_item with an icon, a main text, a right text, a tag image, a
 * replacement image and top and bottom divider lines. Both constructors call initViews first,
 * because every setter works on the child views found there. The attribute constructor then reads
 * indexed values from AppStyleables.Styleable.ImageTextItemView and applies each one through the
 * matching public setter, so XML and code configure the row the same way.
 */
package com.zebra.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.AppStyleables;
import com.zebra.paoyou.R;

import app.util.ToastUtil;

public class ImageTextItemView extends android.widget.FrameLayout {

    private ImageView iconView;
    private TextView textView;
    private TextView rightTextView;
    private View topLine;
    private View bottomLine;
    private ImageView tagView;
    private ImageView replaceImageView;

    
    
    public ImageTextItemView(Context context) {
        super(context);
        initViews();
    }

    public ImageView getIvIcon() {
        return iconView;
    }

    public ImageTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        TypedArray a = getResources().obtainAttributes(attrs, AppStyleables.Styleable.ImageTextItemView);

        // Drawable, text, hint, line-count and size values are applied only when they are present,
        // non-empty or non-zero; otherwise the inflated layout's own values stay.
        Drawable icon = a.getDrawable(0);
        if (null != icon) {
            setIcon(icon);
        }
        String text = a.getString(4);
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
        String hint = a.getString(2);
        if (!TextUtils.isEmpty(hint)) {
            setHint(hint);
        }
        // A line count of 0 is the default and leaves the layout's maxLines unchanged.
        Integer maxLines = a.getInteger(3, 0);
        if (maxLines != 0) {
            setTextMaxLines(maxLines);
        }
        String rightText = a.getString(8);
        if (!TextUtils.isEmpty(rightText)) {
            setRightText(rightText);
        }
        String rightHint = a.getString(6);
        if (!TextUtils.isEmpty(rightHint)) {
            setRightHint(rightHint);
        }
        Integer rightTextMaxLines = a.getInteger(7, 0);
        if (rightTextMaxLines != 0) {
            setRightTextMaxLines(rightTextMaxLines);
        }
        Integer imgSize = a.getDimensionPixelSize(1, 0);
        if (imgSize != 0) {
            setImgSize(imgSize);
        }
        // Boolean values are always applied. With nothing set in XML, the bottom line, icon and
        // tag show, the top line and right text are hidden, the main text is deep grey and the
        // right text is black.
        setBottomLineVisible(a.getBoolean(13, true));
        setTopLineVisible(a.getBoolean(11, false));
        setTextDark(a.getBoolean(5, false));
        setRightTextVisible(a.getBoolean(9, false));
        setRightTextDark(a.getBoolean(10, false));
        setIconVisible(a.getBoolean(12, true));
        // Order matters here: setTagVisible sizes and shows the tag, then setTagHidden with false
        // makes it GONE. With index 14 true and index 15 false, the tag ends up gone.
        setTagVisible(a.getBoolean(14, true));
        setTagHidden(a.getBoolean(15, true));
        setBottomLineAlignStart(a.getBoolean(16, false));
        setTextBeforeTag(a.getBoolean(17, false));
        setRightTextGravityStart(a.getBoolean(18, false));

        // Releases the TypedArray, so no attribute may be read after this line.
        a.recycle();
    }

    public void setTextMaxLines(Integer maxLines) {
        textView.setMaxLines(maxLines);
    }

    public void setRightTextMaxLines(Integer rightTextMaxLines) {
        rightTextView.setMaxLines(rightTextMaxLines);
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.item_post_item, this);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        textView = (TextView) view.findViewById(R.id.tv_text);
        rightTextView = (TextView) view.findViewById(R.id.tv_right_text);
        tagView = (ImageView) view.findViewById(R.id.iv_tag);
        replaceImageView= (ImageView) view.findViewById(R.id.iv_replace);
        bottomLine = view.findViewById(R.id.line_bottom);
        topLine = view.findViewById(R.id.line_top);
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setRightHint(String rightHint) {
        rightTextView.setHint(rightHint);
    }

    public void setRightText(String rightText) {
        rightTextView.setText(rightText);
    }

    /**
     * Makes the icon square: a size of 48 sets both width and height to 48 pixels on the params
     * taken from the inflated layout.
     */
    public void setImgSize(Integer imgSize) {
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        layoutParams.width = imgSize;
        layoutParams.height = imgSize;
        iconView.setLayoutParams(layoutParams);
    }

    private void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setBottomLineVisible(boolean isVisible) {
        if (isVisible) {
            bottomLine.setVisibility(View.VISIBLE);
        } else {
            bottomLine.setVisibility(View.GONE);
        }
    }
    public void setTopLineVisible(boolean isVisible) {
        if (isVisible) {
            topLine.setVisibility(View.VISIBLE);
        } else {
            topLine.setVisibility(View.GONE);
        }
    }

    public void setTextDark(boolean textDark) {
        if (textDark) {
            textView.setTextColor(getResources().getColor(R.color.text_color_black));
        } else {
            textView.setTextColor(getResources().getColor(R.color.text_color_deep_gery));
        }
    }

    /**
     * Here true selects deep grey and false selects black, the opposite pairing to setTextDark.
     */
    public void setRightTextDark(boolean rightTextDark) {
        if (rightTextDark) {
            rightTextView.setTextColor(getResources().getColor(R.color.text_color_deep_gery));
        } else {
            rightTextView.setTextColor(getResources().getColor(R.color.text_color_black));
        }
    }

    public void setRightTextVisible(boolean isVisible) {
        if (isVisible) {
            rightTextView.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setVisibility(View.GONE);
        }
    }

    public void setIconVisible(boolean isVisible) {
        if (isVisible) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
    
    public void setIconShown(boolean isShow) {
        if (isShow) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Visible gives the tag a 15 dp square, converted to pixels by ToastUtil.dip2px. Hidden keeps
     * it INVISIBLE at 0 by 0, so it takes no space but stays in the layout.
     */
    public void setTagVisible(boolean isVisible) {
        ViewGroup.LayoutParams lp = tagView.getLayoutParams();
        if (isVisible) {
            tagView.setVisibility(View.VISIBLE);
            lp.height = lp.width = ToastUtil.dip2px(getContext(), 15);
            tagView.setLayoutParams(lp);
        } else {
            tagView.setVisibility(View.INVISIBLE);
            lp.width = 0;
            lp.height = 0;
            tagView.setLayoutParams(lp);
        }
    }

    /**
     * Only a false argument acts, setting the tag GONE. True changes nothing, so setTagVisible is
     * what shows the tag again.
     */
    public void setTagHidden(boolean isHidden) {
        if (!isHidden) {
            tagView.setVisibility(View.GONE);
        }
    }

    public void setBottomLineAlignStart(boolean isAlignStart) {
        // Only a false argument adds ALIGN_PARENT_LEFT to the bottom line. The cast requires its
        // parent in item_post_item to be a RelativeLayout, and the rule is never removed
        // afterwards.
        if (!isAlignStart) {
            ((RelativeLayout.LayoutParams) bottomLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    public void setRightTextGravityStart(boolean isGravityStart) {
        // Only true acts, setting LEFT gravity; false keeps the layout's gravity.
        if (isGravityStart) {
            rightTextView.setGravity(Gravity.LEFT);
        }
    }

    public void setTextBeforeTag(boolean isTextBeforeTag) {
        // Places the main text to the left of iv_tag; like the bottom-line rule, this rule is only
        // ever added.
        if (isTextBeforeTag) {
            ((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.iv_tag);
        }
    }

    public ImageView getRelaceImageView() {
        return replaceImageView;
    }
    
    /**
     * The text goes INVISIBLE rather than GONE, so it keeps its space and the row does not shift
     * while the image stands in for it.
     */
    public void setRelaceImageViewVisibility(boolean isVisible){
        if (isVisible){
            replaceImageView.setVisibility(VISIBLE);
            
            textView.setVisibility(INVISIBLE);
        }else{
            replaceImageView.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
        }
    }
    
}
