/*
 * Holds one page of circle members, with its page number, page size and whether another page
 * follows. jsonCreator builds it from a JSON object and parses the memberList array element by
 * element through CircleMember.jsonCreator. The Parcel form writes the list first, then the three
 * page values, in a fixed order that readFromParcel repeats.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

import app.http.JsonModel;
import app.http.ObjectParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The circle members page list.
 * 
 * 
 */
public class CircleMemberPageListEntry implements Parcelable,JsonModel {
    
    /**
     * @param source  The source of parcel
     */
    protected CircleMemberPageListEntry(Parcel source) {
        // Used by CREATOR; it reads in the order that writeToParcel writes.
        readFromParcel(source);
    }

    public CircleMemberPageListEntry() {
    }

    //circle members
    private List<CircleMember> members;
    private int pageNo;
    private int pageSize;
    private boolean hasNext;

    public List<CircleMember> getMembers() {
        // Can return null, both on a fresh instance and after readFromJson finds no memberList.
        return members;
    }


    public int getPageNo() {
        return pageNo;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public boolean hasNext(){
        return hasNext;
    }

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}
    
    private void readFromJson(JSONObject jsonObject) throws JSONException {
		// Missing paging keys read as 0, and a missing hasNext reads as false.
		pageNo = jsonObject.optInt("pageNo");
		pageSize = jsonObject.optInt("pageSize");
		hasNext = jsonObject.optBoolean("hasNext");
		JSONArray jsonArray = jsonObject.optJSONArray("memberList");
		if(jsonArray != null) {
			// The list is sized to the array length. add(i, ...) appends each member at index i,
			// because elements are added in order.
			members = new ArrayList<CircleMember>(jsonArray.length());
			for (int i=0;i<jsonArray.length();i++) {
				// getJSONObject throws JSONException when an element is not an object, which
				// aborts parsing of the whole page.
				JSONObject json = jsonArray.getJSONObject(i);
				CircleMember circleMember = (CircleMember) CircleMember.jsonCreator.parse(json);
				members.add(i, circleMember);
			}
		} else {
			members = null;
		}
    }
    
    @Override
    public String toString() {
        return "MovementPageListEntry{" +
                "mUserParticipateActivity=" + members +
                ", mPageNum=" + pageNo +
                ", mPageSize=" + pageSize +
                ", mHasNext=" + hasNext +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as well, and createTypedArrayList reads it back as null, so a
        // missing member list stays missing after the round trip.
        dest.writeTypedList(members);
        dest.writeInt(pageNo);
        dest.writeInt(pageSize);
        dest.writeInt(hasNext? 1:0);
    }
    
    private void readFromParcel(Parcel source) {
        // Must mirror writeToParcel: the list, then pageNo, then pageSize, then hasNext as 1 or 0.
        this.members = source.createTypedArrayList(CircleMember.CREATOR);
        this.pageNo = source.readInt();
        this.pageSize = source.readInt();
        this.hasNext = source.readInt()==1;
    }
    
    public static ObjectParser jsonCreator = new ObjectParser() {
        
        @Override
        public Object parse(JSONObject jsonObject) throws JSONException {
            return create(jsonObject);
        }
        
        public JsonModel create(JSONObject jsonObject) throws JSONException {
            CircleMemberPageListEntry model = new CircleMemberPageListEntry();
            // readFromJson is private, so this parser is the only way to fill an instance from
            // JSON.
            model.readFromJson(jsonObject);
            return model;
        }
    };
    
    // CHECKSTYLE:OFF
    public static final Parcelable.Creator<CircleMemberPageListEntry> CREATOR = new Parcelable.Creator<CircleMemberPageListEntry>() {
        
        @Override
        public CircleMemberPageListEntry createFromParcel(Parcel source) {
            return new CircleMemberPageListEntry(source);
        }
        
        @Override
        public CircleMemberPageListEntry[] newArray(int size) {
            return new CircleMemberPageListEntry[size];
        }
    };
    // CHECKSTYLE:ON
}
