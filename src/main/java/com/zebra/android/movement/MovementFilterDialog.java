/*
 * Shows a filter popup just below an anchor view, where the user picks a payment option, a time
 * range and a min/max price for the movement list. `show` builds the dialog and binds its views on
 * the first call only. On every call it reloads the selection from a `MovementSearchData`, so
 * choices left unconfirmed are replaced the next time it opens. All clicks go through `onClick`,
 * which updates `paymentType` and `timeType` and repaints highlights through the two style
 * methods. The OK button parses the prices and hands all four values to the activity's
 * `setFilter`.
 */
package com.zebra.android.movement;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.SettingsApi;
import com.zebra.android.bo.MovementSearchData;
import com.zebra.paoyou.R;

import app.util.ToastUtil;

class MovementFilterDialog implements View.OnClickListener {

    private final RecommendMovementListActivity activity;
    private final SettingsApi session;
    private Dialog filterDialog;
    private View contentView;
    private Button unlimitButton;
    private Button rmbButton;
    private Button hkButton;
    private TextView timeUnlimitView;
    private TextView timeThreedayView;
    private TextView timeOneweekView;
    private TextView timeWeekendView;
    private EditText minPriceEdit;
    private EditText maxPriceEdit;
    /**
     * Selected payment option: 0 after a reset, or 1, 2 or 3 from the `unlimit`, `rmb` and `hk`
     * buttons. Both 0 and 1 highlight the `unlimit` button.
     */
    private int paymentType;
    /**
     * Selected time range: 0 after a reset, or 1 to 4 from the `time_unlimit`, `time_threeday`,
     * `time_oneweek` and `time_weekend` views. Both 0 and 1 highlight `time_unlimit`.
     */
    private int timeType;

    public MovementFilterDialog(RecommendMovementListActivity activity, SettingsApi session) {
        this.activity = activity;
        this.session = session;
    }

    /**
     * Must run before any click or style method, since those use the views that are bound here on
     * the first call.
     */
    public void show(View anchor, MovementSearchData data) {
        // Views are looked up and listeners attached only once. Later calls reuse the same dialog,
        // views and listeners.
        if (filterDialog == null) {
            filterDialog = new Dialog(activity, R.style.DialogStyleMiddle);
            filterDialog.setContentView(R.layout.layout_movement_filter);
            filterDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            filterDialog.setCanceledOnTouchOutside(true);
            filterDialog.setCancelable(true);

            Window window = filterDialog.getWindow();
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.x = 0;
            // The window is pinned top-left and then pushed down to the anchor's bottom edge; for
            // example, an anchor at y=120 with height 48 gives y=168. This offset is taken only
            // from the anchor passed on the first call.
            final int[] pos = new int[2];
            anchor.getLocationInWindow(pos);
            attributes.y = pos[1] + anchor.getHeight();
            window.setAttributes(attributes);

            unlimitButton = (Button) filterDialog.findViewById(R.id.unlimit);
            unlimitButton.setOnClickListener(this);

            rmbButton = (Button) filterDialog.findViewById(R.id.rmb);
            rmbButton.setOnClickListener(this);

            hkButton = (Button) filterDialog.findViewById(R.id.hk);
            hkButton.setOnClickListener(this);

            timeUnlimitView = (TextView) filterDialog.findViewById(R.id.time_unlimit);
            timeUnlimitView.setOnClickListener(this);
            timeThreedayView = (TextView) filterDialog.findViewById(R.id.time_threeday);
            timeThreedayView.setOnClickListener(this);
            timeOneweekView = (TextView) filterDialog.findViewById(R.id.time_oneweek);
            timeOneweekView.setOnClickListener(this);
            timeWeekendView = (TextView) filterDialog.findViewById(R.id.time_weekend);
            timeWeekendView.setOnClickListener(this);

            minPriceEdit = (EditText) filterDialog.findViewById(R.id.mini);
            maxPriceEdit = (EditText) filterDialog.findViewById(R.id.max);
            // The five-character limit caps a typed price at 99999, so the `parseInt` calls on OK
            // stay well inside int range.
            minPriceEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5)
            });
            maxPriceEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5)
            });

            filterDialog.findViewById(R.id.cancel).setOnClickListener(this);
            filterDialog.findViewById(R.id.ok).setOnClickListener(this);
        }

        filterDialog.show();

        // The selection is reloaded from `data` on every show, discarding any taps made since the
        // last OK.
        timeType = data.timeType;
        paymentType = data.paymentType;

        // A stored price of 0 or less means no bound, so the field is shown empty.
        if (data.minPrice > 0) {
            minPriceEdit.setText(String.valueOf(data.minPrice));
        } else {
            minPriceEdit.setText("");
        }
        if (data.maxPrice > 0) {
            maxPriceEdit.setText(String.valueOf(data.maxPrice));
        } else {
            maxPriceEdit.setText("");
        }
        updatePaymentStyle(paymentType);
        updateTimeStyle(timeType);
    }

    /**
     * The button matching `type` gets the grey-filled border shape and the other two get the plain
     * one. A type outside 0 to 3 leaves none filled.
     */
    private void updatePaymentStyle(int type) {
        unlimitButton.setBackgroundResource(type == 1 || type == 0 ? R.drawable.shape_border_green_grey : R.drawable.shape_border_green);
        rmbButton.setBackgroundResource(type == 2 ? R.drawable.shape_border_green_grey : R.drawable.shape_border_green);
        hkButton.setBackgroundResource(type == 3 ? R.drawable.shape_border_green_grey : R.drawable.shape_border_green);
    }

    /**
     * Uses the same matching rule as the payment buttons, but the chosen time view also swaps to a
     * solid ellipse with white text, while the rest stay outlined with green text.
     */
    private void updateTimeStyle(int type) {
        timeUnlimitView.setBackgroundResource(type == 1 || type == 0 ? R.drawable.shape_border_green_ellipse_solid : R.drawable.shape_border_green_ellipse);
        timeThreedayView.setBackgroundResource(type == 2 ? R.drawable.shape_border_green_ellipse_solid : R.drawable.shape_border_green_ellipse);
        timeOneweekView.setBackgroundResource(type == 3 ? R.drawable.shape_border_green_ellipse_solid : R.drawable.shape_border_green_ellipse);
        timeWeekendView.setBackgroundResource(type == 4 ? R.drawable.shape_border_green_ellipse_solid : R.drawable.shape_border_green_ellipse);

        timeUnlimitView.setTextColor(type == 1 || type == 0 ? activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_color_green));
        timeThreedayView.setTextColor(type == 2 ? activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_color_green));
        timeOneweekView.setTextColor(type == 3 ? activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_color_green));
        timeWeekendView.setTextColor(type == 4 ? activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_color_green));
    }

    public boolean hasPendingChanges() {
        return false;
    }

    /**
     * Clears both prices and returns both selections to 0, which renders as the unlimited options.
     * The dialog stays open, and nothing reaches the activity until OK is pressed.
     */
    private void resetFilter() {
        minPriceEdit.setText("");
        maxPriceEdit.setText("");
        paymentType = 0;
        timeType = 0;
        updatePaymentStyle(paymentType);
        updateTimeStyle(timeType);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel) {
            resetFilter();
        } else if (viewId == R.id.ok) {
            // The dismiss happens before validation, so a bad price range closes the dialog with
            // only a toast and no filter applied.
            filterDialog.dismiss();
            {
                // 0 stands for no bound, so an empty or non-digit field leaves its value at 0.
                int from = 0;
                int to = 0;
                try {
                    String minPrice = minPriceEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(minPrice) && TextUtils.isDigitsOnly(minPrice)) {
                        from = Integer.parseInt(minPrice);
                    }
                    String maxPrice = maxPriceEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(maxPrice) && TextUtils.isDigitsOnly(maxPrice)) {
                        to = Integer.parseInt(maxPrice);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // The range is checked only when a max is set. Min 500 with max 200 is rejected,
                // while min 500 with an empty max passes as "500 and up".
                if (to > 0 && from > to) {
                    ToastUtil.show(activity, R.string.lowest_price_error);
                    return;
                }
                // Both selections are passed as they stand, including 0 after a reset.
                activity.setFilter(timeType, paymentType, from, to);
            }
        } else if (viewId == R.id.unlimit
                || viewId == R.id.rmb
                || viewId == R.id.hk) {
            // Payment taps only change local state and highlights; the activity sees them only on
            // OK.
            if (viewId == R.id.unlimit) {
                paymentType = 1;
            } else if (viewId == R.id.rmb) {
                paymentType = 2;
            } else {
                paymentType = 3;
            }
            updatePaymentStyle(paymentType);
        } else if (viewId == R.id.time_unlimit
                || viewId == R.id.time_threeday
                || viewId == R.id.time_oneweek
                || viewId == R.id.time_weekend) {
            if (viewId == R.id.time_unlimit) {
                timeType = 1;
                updatePaymentStyle(paymentType);
            } else if (viewId == R.id.time_threeday) {
                // As with payment, time taps stay local until OK.
                timeType = 2;
            } else if (viewId == R.id.time_oneweek) {
                timeType = 3;
            } else {
                timeType = 4;
            }
            updateTimeStyle(timeType);
        }
    }
}
