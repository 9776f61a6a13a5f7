/*
 * Wraps the ticket list of an event as the server returns it, along with an old-version flag, a
 * currency type and a shared intro text. jsonCreator builds one from JSON, turning each element of
 * "ticketList" into a MovementTicket through MovementTicket.jsonCreator. CREATOR rebuilds one from
 * a Parcel written by writeToParcel, and the byte, list and int must be read in the same order
 * they were written.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementTicketData implements Parcelable, app.http.JsonModel {

    private boolean oldVersion;
    private List<MovementTicket> ticketList;
    private int currencyType;
    private String intro;

    protected MovementTicketData(Parcel in) {
        // The flag goes through the Parcel as a single byte, and any non-zero byte reads as true.
        oldVersion = in.readByte() != 0;
        ticketList = in.createTypedArrayList(MovementTicket.CREATOR);
        currencyType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (oldVersion ? 1 : 0));
        dest.writeTypedList(ticketList);
        dest.writeInt(currencyType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MovementTicketData> CREATOR = new Creator<MovementTicketData>() {
        @Override
        public MovementTicketData createFromParcel(Parcel in) {
            return new MovementTicketData(in);
        }

        @Override
        public MovementTicketData[] newArray(int size) {
            return new MovementTicketData[size];
        }
    };

    public boolean getOldVersion() {
        return oldVersion;
    }

    public List<MovementTicket> getTicketList() {
        return ticketList;
    }

    public int getCurrencyType(){ return currencyType; }

    public String getIntro() {
        return intro;
    }

    /**
     * Private; JSON parsing creates instances through jsonCreator, which uses this constructor.
     */
    private MovementTicketData() {
    }

    public static app.http.ObjectParser jsonCreator = new app.http.ObjectParser<app.http.JsonModel>() {
        @Override
        public app.http.JsonModel parse(JSONObject jsonObject) throws JSONException {
            MovementTicketData data = new MovementTicketData();

            // Only the int 1 marks the old version; a missing key reads as 0 and so gives false.
            data.oldVersion = jsonObject.optInt("isOldVersion") == 1;

            JSONArray ticketListArray = jsonObject.optJSONArray("ticketList");
            // Without a "ticketList" array the list stays null, not empty.
            if (ticketListArray != null) {
                data.ticketList = new ArrayList<>(ticketListArray.length());
                for (int i = 0; i < ticketListArray.length(); i++) {
                    JSONObject json = ticketListArray.getJSONObject(i);
                    // Each element must be a JSON object; otherwise getJSONObject throws and the
                    // whole parse fails.
                    MovementTicket ticket = (MovementTicket) MovementTicket.jsonCreator.parse(json);
                    data.ticketList.add(ticket);
                }
            }

            data.currencyType = jsonObject.optInt("currencyType");
            data.intro = jsonObject.optString("intro", null);

            return data;
        }
    };

}
