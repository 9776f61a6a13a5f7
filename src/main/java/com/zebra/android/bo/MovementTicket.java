/*
 * Describes one ticket type of an event: its price, level, count limit, online flag, text, and
 * voucher and first-ticket flags. fromJson and toJson convert it to and from JSON using one shared
 * key set, and jsonCreator wraps fromJson for the HTTP layer. A Parcel carries the same core
 * fields in a fixed order. Most fields have setters, so an instance can be built or edited in code
 * and then written back out with toJson.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MovementTicket implements Parcelable, app.data.JsonSerializable, app.http.JsonModel {

    /**
     * Stays 0 for tickets built with either constructor until setTicketId is called.
     */
    private int ticketId;
    private String name;
    private int budget;
    private int level;
    private int numberCountLimit;
    /**
     * Defaults to 1 for a ticket built in code; fromJson sets it to 0 when the key is absent.
     */
    private int onlineOrTheLine = 1;
    private String text;
    private boolean useVoucher;
    private int signUpNumber;
    /**
     * There is no setter, so firstTicket is filled only by fromJson or from a Parcel.
     */
    private boolean firstTicket;
    private boolean changed;
    /**
     * extraCount is kept only in memory: toJson, fromJson and the Parcel methods leave it out, so
     * a copy made through either of them starts at 0.
     */
    private int extraCount;

    public MovementTicket() {
    }

    /**
     * ticketId, level and the boolean flags keep their defaults of 0 and false.
     */
    public MovementTicket(String name, int budget, int numberCountLimit, int onlineOrTheLine, String text) {
        this.name = name;
        this.budget = budget;
        this.numberCountLimit = numberCountLimit;
        this.onlineOrTheLine = onlineOrTheLine;
        this.text = text;
    }

    public int getTicketId() {
        return ticketId;
    }

    public String getName() {
        return name;
    }

    public int getBudget() {
        return budget;
    }

    public int getNumberCountLimit() {
        return numberCountLimit;
    }

    public int getOnlineOrTheLine() {
        return onlineOrTheLine;
    }

    public boolean getUseVoucher() {
        return useVoucher;
    }

    public String getText() {
        return text;
    }

    public int getSignUpNumber() {
        return signUpNumber;
    }

    public boolean getFirstTicket() {
        return firstTicket;
    }

    public int getLevel() {
        return level;
    }

    public boolean getChanged() {
        return changed;
    }

    public int getExtraCount() {
        return extraCount;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public void setNumberCountLimit(int numberCountLimit) {
        this.numberCountLimit = numberCountLimit;
    }

    public void setOnlineOrTheLine(int onlineOrTheLine) {
        this.onlineOrTheLine = onlineOrTheLine;
    }

    public void setUseVoucher(boolean useVoucher) {
        this.useVoucher = useVoucher;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSignUpNumber(int signUpNumber) {
        this.signUpNumber = signUpNumber;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setExtraCount(int extraCount) {
        this.extraCount = extraCount;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("id", ticketId);
        json.put("name", name);
        json.put("budget", budget);
        // The key is spelled "numerCountLimit" and fromJson uses the same spelling; both must
        // change together.
        json.put("numerCountLimit", numberCountLimit);
        json.put("onlineOrTheLine", onlineOrTheLine);
        json.put("level", level);
        json.put("text", text);
        // useVoucher and isFirstTicket are written as 1/0 ints while changed stays a JSON boolean,
        // which matches how fromJson reads each of them.
        json.put("useVoucher", useVoucher ? 1 : 0);
        json.put("signUpNumber", signUpNumber);
        json.put("isFirstTicket", firstTicket ? 1 : 0);
        json.put("changed", changed);
        json.put("currencyType", currencyType);
    }

    public static final Creator<MovementTicket> CREATOR = new Creator<MovementTicket>() {
        @Override
        public MovementTicket createFromParcel(Parcel in) {
            // The no-argument constructor runs first, so onlineOrTheLine starts at 1 before
            // readFromParcel overwrites it.
            MovementTicket movementTicket = new MovementTicket();
            movementTicket.readFromParcel(in);
            return movementTicket;
        }

        @Override
        public MovementTicket[] newArray(int size) {
            return new MovementTicket[size];
        }
    };

    /**
     * The order must match writeToParcel exactly: ticketId, name, budget, level, numberCountLimit,
     * onlineOrTheLine, text, useVoucher, signUpNumber, firstTicket, changed, currencyType.
     */
    private void readFromParcel(Parcel in) {
        ticketId = in.readInt();
        name = in.readString();
        budget = in.readInt();
        level = in.readInt();
        numberCountLimit = in.readInt();
        onlineOrTheLine = in.readInt();
        text = in.readString();
        // Booleans come back from ints, and only 1 means true.
        useVoucher = in.readInt() == 1;
        signUpNumber = in.readInt();
        firstTicket = in.readInt() == 1;
        changed = in.readInt() == 1;
        currencyType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ticketId);
        dest.writeString(name);
        dest.writeInt(budget);
        dest.writeInt(level);
        dest.writeInt(numberCountLimit);
        dest.writeInt(onlineOrTheLine);
        dest.writeString(text);
        dest.writeInt(useVoucher ? 1 : 0);
        dest.writeInt(signUpNumber);
        dest.writeInt(firstTicket ? 1 : 0);
        dest.writeInt(changed ? 1 : 0);
        dest.writeInt(currencyType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {

        // "ticketId" wins; otherwise the "id" key that toJson writes is used, so both server
        // data and saved JSON load.
        if (json.has("ticketId")){
            ticketId = json.optInt("ticketId");
        }else{
            ticketId = json.optInt("id");
        }

        // A missing string key yields null and a missing number yields 0.
        name = json.optString("name", null);
        budget = json.optInt("budget");
        level = json.optInt("level");
        numberCountLimit = json.optInt("numerCountLimit");
        onlineOrTheLine = json.optInt("onlineOrTheLine");
        text = json.optString("text", null);
        // Only the int 1 counts as true, so a stored 2 reads as false.
        useVoucher = json.optInt("useVoucher") == 1;
        signUpNumber = json.optInt("signUpNumber");

        firstTicket = json.optInt("isFirstTicket") == 1;
        // changed is read as a boolean, mirroring toJson, which writes it as one.
        changed = json.optBoolean("changed");
        currencyType = json.optInt("currencyType");
    }

    public static app.http.ObjectParser jsonCreator = new app.http.ObjectParser<app.http.JsonModel>() {

        @Override
        public app.http.JsonModel parse(JSONObject json) throws JSONException {
            // Starts from the no-argument constructor, then fromJson overwrites every JSON-backed
            // field.
            MovementTicket ticket = new MovementTicket();
            ticket.fromJson(json);
            return ticket;
        }
    };

    /**
     * 3 is Hong Kong dollars, anything else yuan.
     */
    private int currencyType;

    /**
     * The movement's ticket description, the same for all its tickets (MovementTicketData).
     */
    private String intro;

    public int getCurrencyType() {
        return currencyType;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
