/*
 * Builds the styled texts shown for a Movement and decides whether its tickets can be bought.
 * Price text shrinks the symbol and any text after the amount to 70% size. Description text starts
 * with a green time range and can add the area and the sign-up count. The purchase check weighs
 * each ticket's count limit and required level against the level of the current Session user.
 */
package com.zebra.android.util;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;
import com.zebra.paoyou.R;

import app.settings.SettingsApi;
import app.data.session.Session;

import java.util.List;

public class MovementTextUtils {
    /**
     * When hasQi is false, a zero budget shows the free-of-charge string with no spans; any other
     * budget is the symbol plus the number, with only the symbol shrunk.
     */
    public static Spanned buildPriceText(Activity activity, Movement movement) {
        int budget = movement.getBudget();
        // The symbol is picked by currency type. Its length fixes the start of both span ranges
        // below, so the offsets stay correct whichever symbol is used.
        String symbol = (movement.getCurrencyType() == 3) ? "" : "";
        Spannable spanned;
        if (movement.hasQi()) {
            spanned = new SpannableString(symbol + activity.getString(R.string.price_least, budget));
            spanned.setSpan(new RelativeSizeSpan(0.7f), 0, symbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This offset assumes the formatted price_least text begins with the budget digits.
            // For a budget of 150 the span starts three characters after the symbol and runs to
            // the end.
            spanned.setSpan(new RelativeSizeSpan(0.7f), symbol.length() + String.valueOf(budget).length(), spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (budget == 0) {
                spanned = new SpannableString(activity.getString(R.string.free_of_charge));
            } else {
                spanned = new SpannableString(symbol + String.valueOf(budget));
                spanned.setSpan(new RelativeSizeSpan(0.7f), 0, symbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }


    public static boolean isPurchasable(SettingsApi settings, Movement mov){
        return hasPurchasableTicket(settings,mov.getTickets());
    }

    /**
     * An empty list counts as purchasable. Otherwise the result is true as soon as one ticket
     * passes and false if none does. A null list throws on isEmpty.
     */
    public static boolean hasPurchasableTicket(SettingsApi settings,List<MovementTicket> tickets){
        if(!tickets.isEmpty()){
            for(MovementTicket ticket: tickets){
                if(isTicketPurchasable(settings,ticket)) return true;
            }
            return false;
        }
        else return true;
    }

    public static boolean isTicketPurchasable(SettingsApi settings,MovementTicket ticket){
        // A count limit of 0 or below means no limit. Otherwise remaining places must not be
        // exactly zero: a limit of 10 with 10 sign-ups fails, while 9 passes. Levels of 1 or lower
        // pass without consulting Session; higher levels need the user's exp level to be at least
        // the ticket's level.
        if(((ticket.getNumberCountLimit() <= 0) || ((ticket.getNumberCountLimit() - ticket.getSignUpNumber()) != 0))
                && ( (ticket.getLevel()<=1)? true:(Session.getUser(settings).getExpLevel() >= ticket.getLevel()))){
            return true;
        }
        return false;
    }

    public static Spannable buildFullDescription(Context context,Movement movement) {
        return buildDescription(context, movement, true, true);
    }

    public static Spannable buildDescriptionNoSignup(Context context,Movement movement) {
        return buildDescription(context, movement, true, false);
    }

    public static Spannable buildSignupText(Context context,Movement movement) {
        return buildDescription(context, movement, false, true);
    }

    /**
     * The date is always first, and only the range from 0 to date.length() is coloured green, so
     * anything prepended would shift that span. The area is added only when the flag is set and
     * the area is non-empty; the sign-up text only when its flag is set and the count is positive.
     */
    public static Spannable buildDescription(Context context,Movement movement, boolean addArea,boolean addSignup) {
        StringBuffer sb = new StringBuffer();
        String date = MatchTextFormatter.formatTimeRange(context,movement.getStartingTime(),movement.getEndTime());
        sb.append(date);
        if (addArea && !TextUtils.isEmpty(movement.getArea())) {
            sb.append(""+movement.getArea());
        }
        if(addSignup && movement.getSignUpNumber() >0) {
            sb.append(""+context.getString(R.string.movement_number_signup, movement.getSignUpNumber()));
        }
        Spannable spannable = new SpannableString(sb);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_green)), 0, date.length(), 0);
        return spannable;
    }
}
