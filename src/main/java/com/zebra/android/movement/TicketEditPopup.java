/*
 * Shows a full-screen popup form for a ticket's type, budget, count limit, pay mode and
 * description, then hands the result back to the pay activity. showWithType opens the form with
 * only the type prefilled. showWithTicket fills every field from an existing ticket and remembers
 * it, so OK updates that object in place instead of creating a new one. Both go through
 * createPopup, which displays the window at once, and then bindViews, which looks up the fields,
 * attaches the button listeners and installs the input filters.
 */
package com.zebra.android.movement;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.PopupWindowCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zebra.android.bo.MovementTicket;
import com.zebra.paoyou.R;
import app.util.InputFilters;
import app.util.ToastUtil;

class TicketEditPopup implements View.OnClickListener {

    private final PostMovementPayActivity payActivity;
    private final PopupWindow popupWindow;
    private final View contentView;

    private EditText ticketTypeEdit;
    private EditText budgetEdit;
    private EditText limitEdit;
    private RadioGroup payTypeGroup;
    private EditText descEdit;
    /**
     * This is non-null only when editing, and it decides whether submit modifies this object or
     * builds a new one.
     */
    private MovementTicket ticket;
    private RadioButton onlinePayRadio;
    private RadioButton offlinePayRadio;

    public static TicketEditPopup showWithType(PostMovementPayActivity payActivity,
                                               View anchorView, String typeCopy) {
        TicketEditPopup popup = createPopup(payActivity, anchorView);
        popup.setTypeText(typeCopy);
        return popup;
    }

    public static TicketEditPopup showWithTicket(PostMovementPayActivity payActivity,
                                                 View anchorView,
                                                 MovementTicket ticket) {
        TicketEditPopup popup = createPopup(payActivity, anchorView);
        popup.fillTicket(ticket);
        return popup;
    }

    public static TicketEditPopup createPopup(PostMovementPayActivity payActivity,
                                              View anchorView) {
        View contentView = View.inflate(payActivity, R.layout.item_movement_pay_edit, null);
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background lets the popup be dismissed by outside touches and the back key on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The window resizes above the soft keyboard, and the keyboard starts hidden.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The popup is shown immediately, before any field is bound or filled.
        PopupWindowCompat.showAsDropDown(popupWindow, anchorView, 0, 0, Gravity.BOTTOM);
        return new TicketEditPopup(payActivity, popupWindow, contentView);
    }

    private TicketEditPopup(PostMovementPayActivity payActivity,
                            PopupWindow popupWindow, View contentView) {
        this.payActivity = payActivity;
        this.popupWindow = popupWindow;
        this.contentView = contentView;
    }

    private void setTypeText(String typeCopy) {
        bindViews();
        ticketTypeEdit.setText(typeCopy);
        // Puts the cursor at the end of the prefilled text.
        ticketTypeEdit.setSelection(ticketTypeEdit.length());
    }

    private void fillTicket(MovementTicket ticket) {
        bindViews();
        this.ticket = ticket;
        ticketTypeEdit.setText(ticket.getName());
        budgetEdit.setText(String.valueOf(ticket.getBudget()));
        limitEdit.setText(String.valueOf(ticket.getNumberCountLimit()));
        // A value of 0 checks online, and any other value checks offline.
        if (ticket.getOnlineOrTheLine() == 0) {
            onlinePayRadio.setChecked(true);
        } else {
            offlinePayRadio.setChecked(true);
        }
        descEdit.setText(ticket.getText());
    }

    /**
     * Each show method calls this before setting any text, so the filters also apply to prefilled
     * values. For example, a ticket name longer than 10 characters is cut to 10.
     */
    private void bindViews() {
        ticketTypeEdit = (EditText) contentView.findViewById(R.id.ticket_type);
        budgetEdit = (EditText) contentView.findViewById(R.id.ticket_budge);
        limitEdit = (EditText) contentView.findViewById(R.id.ticket_limit);
        payTypeGroup = (RadioGroup) contentView.findViewById(R.id.ticket_paytype);
        descEdit = (EditText) contentView.findViewById(R.id.ticket_desc);
        onlinePayRadio = (RadioButton) contentView.findViewById(R.id.online_payment);
        offlinePayRadio = (RadioButton) contentView.findViewById(R.id.offline_payment);

        View cancel = contentView.findViewById(R.id.cancel);
        View ok = contentView.findViewById(R.id.ok);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        ticketTypeEdit.setFilters(new InputFilter[]{
                new InputFilters.EmojiInputFilter(),
                new InputFilter.LengthFilter(10)
        });

        // Five digits cap the value at 99999, which keeps Integer.parseInt in submit within int
        // range.
        budgetEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(5)
        });

        limitEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(5)
        });

        descEdit.setFilters(new InputFilter[]{
                new InputFilters.EmojiInputFilter(),
                new InputFilter.LengthFilter(32)
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            popupWindow.dismiss();
        } else if (id == R.id.ok) {
            submit();
        }
    }

    private void submit() {
        String typeCopy = ticketTypeEdit.getText().toString().trim();
        // If the type is empty after trimming, a toast is shown and the popup stays open.
        if (TextUtils.isEmpty(typeCopy)) {
            ToastUtil.show(payActivity, R.string.movement_ticket_type_request);
            return;
        }

        int budget = 0;
        String budgetText = budgetEdit.getText().toString().trim();
        // Empty or non-digit text falls back to 0, so "" and "12a" both give 0.
        if (!TextUtils.isEmpty(budgetText) && TextUtils.isDigitsOnly(budgetText)) {
            budget = Integer.parseInt(budgetText);
        }

        int limit = 0;
        String lmitText = limitEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(lmitText) && TextUtils.isDigitsOnly(lmitText)) {
            limit = Integer.parseInt(lmitText);
        }

        // The value is 1 (offline) unless the online radio is checked, matching the 0/1 mapping in
        // fillTicket; if neither radio is checked, it stays offline.
        int onlineOrOffline = 1;
        if (onlinePayRadio.isChecked()) {
            onlineOrOffline = 0;
        }

        String desc = descEdit.getText().toString().trim();

        // An edited ticket is changed in place and passed to markTicketSelected; otherwise a new
        // ticket goes to addTicket. The popup closes only after a submit gets past the type check.
        if (ticket != null) {
            ticket.setName(typeCopy);
            ticket.setBudget(budget);
            ticket.setNumberCountLimit(limit);
            ticket.setOnlineOrTheLine(onlineOrOffline);
            ticket.setText(desc);
            payActivity.markTicketSelected(ticket);
        } else {
            MovementTicket newTicket = new MovementTicket(typeCopy, budget, limit, onlineOrOffline, desc);
            payActivity.addTicket(newTicket);
        }
        popupWindow.dismiss();
    }
}
