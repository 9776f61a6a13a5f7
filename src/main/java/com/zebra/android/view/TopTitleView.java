/*
 * A title bar with a left button and an optional second left label, a title, and right-side text
 * and image buttons. It inflates view_top_title into itself, then applies optional XML attributes
 * for the title, the right texts or images and the divider line. Clicks on all seven children go
 * to one listener along with an ACTION_ code. setRightButtonText and setRightButtonDrawable each
 * hide the other kind of right button. With no listener set, a left tap finishes the hosting
 * Activity.
 */
package com.zebra.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.AppStyleables;
import com.zebra.paoyou.R;

import app.util.ToastUtil;

public class TopTitleView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Codes passed to onTopTitleClick: both left views report ACTION_LEFT, and each right text
	 * shares its code with the matching right image.
	 */
	public static final int ACTION_LEFT = 0;
	public static final int ACTION_RIGHT = 1;
	public static final int ACTION_RIGHT2 = 2;
	public static final int ACTION_TITLE = 3;

	private ImageButton leftButton;
	private TextView titleText;
	private TextView rightText;
	private TextView rightText2;
	private View dividerLine;
	private TextView leftButton2;
	private ImageView rightImage;
	private ImageView rightImage2;
	private OnTopTitleViewClickListener clickListener;

	public interface OnTopTitleViewClickListener {
		public void onTopTitleClick(TopTitleView view, View child, int action);
	}

	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The child views must exist before the attributes are applied, because the setters below
		// use them.
		initViews();

		TypedArray typedArray = getResources().obtainAttributes(attrs,
				AppStyleables.Attrs.TopTitleView);
		// Index 0 feeds setTitle; indexes 1 and 2 feed the right texts, 3 and 4 the right images,
		// and 5 the divider visibility.
		if (typedArray.hasValue(0)) {
			setTitle(typedArray.getString(0));
		}
		// A right image at index 3 takes priority; the right texts at 1 and 2 are read only when
		// it is absent.
		if (typedArray.hasValue(3)) {
			int tmpSource = typedArray.getResourceId(3, R.color.transparent);
			setRightButtonDrawable(tmpSource);
		} else {
			if (typedArray.hasValue(1)) {
				setRightButtonText(typedArray.getString(1));
			}
			if (typedArray.hasValue(2)) {
				setRightButton2Text(typedArray.getString(2));
			}
		}
		if (typedArray.hasValue(5)) {
			// The default true is never used here, because hasValue has already confirmed the
			// attribute is set.
			if (typedArray.getBoolean(5, true)) {
				dividerLine.setVisibility(View.VISIBLE);
			} else {
				dividerLine.setVisibility(View.GONE);
			}
		}
		if (typedArray.hasValue(4)) {
			int tmpSource = typedArray.getResourceId(4, R.color.transparent);
			setRightButtonDrawable2(tmpSource);
		}
		// The TypedArray is recycled only after every value has been read from it.
		typedArray.recycle();
	}

	public TopTitleView(Context context) {
		super(context);
		initViews();
	}

	public void setRightButtonDrawable(int drawableId) {
		rightText.setVisibility(View.GONE);
		rightText2.setVisibility(View.GONE);
		rightImage.setVisibility(View.VISIBLE);
		rightImage.setImageResource(drawableId);
	}

	public void setRightButtonDrawable2(int drawableId) {
		rightImage2.setVisibility(View.VISIBLE);
		rightImage2.setImageResource(drawableId);
	}

	public void initViews() {
		View mTopViewLayout = View.inflate(getContext(),
				R.layout.view_top_title, this);
		// A failure while finding or casting the views is only printed; any field not yet assigned
		// stays null.
		try {
			rightText = (TextView) mTopViewLayout
					.findViewById(R.id.tv_titlebar_right);
			rightText2 = (TextView) mTopViewLayout
					.findViewById(R.id.tv_titlebar_right_2);
			leftButton = (ImageButton) mTopViewLayout
					.findViewById(R.id.bt_titlebar_left);
			leftButton2 = (Button) mTopViewLayout
					.findViewById(R.id.tv_titlebar_left_2);
			titleText = (TextView) mTopViewLayout
					.findViewById(R.id.tv_titlebar_title);
			dividerLine = mTopViewLayout.findViewById(R.id.vw_titlebar_line);
			rightImage = (ImageView) mTopViewLayout
					.findViewById(R.id.iv_titlebar_right);
			rightImage2 = (ImageView) mTopViewLayout
					.findViewById(R.id.iv_titlebar_right2);

			rightText.setOnClickListener(this);
			rightText2.setOnClickListener(this);
			leftButton.setOnClickListener(this);
			leftButton2.setOnClickListener(this);
			titleText.setOnClickListener(this);
			rightImage.setOnClickListener(this);
			rightImage2.setOnClickListener(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTopTitleViewClickListener(OnTopTitleViewClickListener l) {
		clickListener = l;
	}

	/**
	 * The text is set only when the title is made visible; hiding it keeps the old text.
	 */
	public void setTitleVisibility(int visibility, int titleTextId) {
		titleText.setVisibility(visibility);
		if (visibility == View.VISIBLE)
			titleText.setText(titleTextId);
	}

	public void setTitle(String text) {
		titleText.setText(text);
	}

	public void setTitle(int resId) {
		titleText.setText(resId);
	}

	public void setLeftButton2Text(int visible, int textId) {
		leftButton2.setVisibility(visible);
		leftButton2.setText(textId);
	}

	public void setLeftButton2Visible(int visible) {
		leftButton2.setVisibility(visible);
	}

	public void setLeftButtonVisible(int visible) {
		leftButton.setVisibility(visible);
	}

	public void setRightButtonText(int textId) {
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(textId);
		rightText.setBackgroundResource(R.color.transparent);
		rightImage.setVisibility(View.GONE);
		rightImage2.setVisibility(View.GONE);
	}

	public void setRightButtonText(String text) {
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(text);
		rightText.setBackgroundResource(R.color.transparent);
		rightImage.setVisibility(View.GONE);
		rightImage2.setVisibility(View.GONE);
	}

	public void setRightButton2Text(String text) {
		// Only when the first right text is hidden, the second is re-anchored to the parent's
		// right edge, vertically centred, with a 50 dp right margin; otherwise its layout params
		// are left unchanged.
		if (rightText.getVisibility() == View.GONE) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, ToastUtil.dpToPx(getContext(), 50), 0);
			rightText2.setLayoutParams(params);
		}
		rightText2.setVisibility(View.VISIBLE);
		rightText2.setText(text);
	}

	public void setRightButton2Drawable(int drawableRes, int dp) {
		// A non-zero dp sizes the icon to a square of ToastUtil.dpToPx(dp) pixels on the left of
		// the second right text; zero uses the drawable's own size.
		if (dp != 0) {
			int px = ToastUtil.dpToPx(getContext(), dp);
			Drawable drawable = getResources().getDrawable(drawableRes);
			drawable.setBounds(0, 0, px, px);
			rightText2.setCompoundDrawables(drawable, null, null, null);
		} else {
			rightText2.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0,
					0, 0);
		}
	}

	public void hideRightButtons() {
		rightText.setVisibility(View.GONE);
		rightText2.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);
		rightImage2.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A left tap goes to the listener when one is set, and otherwise closes the host if the
		// context is an Activity; other taps do nothing without a listener.
		switch (v.getId()) {
		case R.id.bt_titlebar_left:
		case R.id.tv_titlebar_left_2:
			if (null != clickListener) {
				clickListener.onTopTitleClick(this, v, ACTION_LEFT);
			} else if (getContext() instanceof Activity) {
				((Activity) getContext()).finish();
			}
			break;
		case R.id.tv_titlebar_right:
		case R.id.iv_titlebar_right:
			if (null != clickListener) {
				clickListener.onTopTitleClick(this, v, ACTION_RIGHT);
			}
			break;
		case R.id.tv_titlebar_right_2:
		case R.id.iv_titlebar_right2:
			if (null != clickListener) {
				clickListener.onTopTitleClick(this, v, ACTION_RIGHT2);
			}
			break;
		case R.id.tv_titlebar_title:
			if (null != clickListener) {
				clickListener.onTopTitleClick(this, v, ACTION_TITLE);
			}
			break;

		default:
			break;
		}
	}
}
