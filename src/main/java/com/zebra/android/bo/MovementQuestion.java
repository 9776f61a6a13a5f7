/*
 * Describes one question with an id, a type code, a name, a tip text, whether an answer is
 * required, a sort value and an optional list of option texts. JSON_CREATOR builds it from a
 * server object. The private Parcel constructor and writeToParcel move the fields in the same
 * order.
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

public class MovementQuestion implements Parcelable,JsonModel {

    private int id;

    private int type;

    private String name;

    private String tips;

    private boolean needed;

    private int sort;

    private List<String> options;

    /**
     * Reads in writeToParcel's order. needed travels as 1 or 0, and a null options list reads back
     * as null.
     */
    private MovementQuestion(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        name = in.readString();
        tips = in.readString();
        needed = in.readInt() == 1;
        sort = in.readInt();
        options = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(tips);
        dest.writeInt(needed ? 1 : 0);
        dest.writeInt(sort);
        dest.writeStringList(options);
    }

    public static final Creator<MovementQuestion> CREATOR = new Creator<MovementQuestion>() {
        @Override
        public MovementQuestion createFromParcel(Parcel in) {
            return new MovementQuestion(in);
        }

        @Override
        public MovementQuestion[] newArray(int size) {
            return new MovementQuestion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTips() {
        return tips;
    }

    /**
     * Returns the primitive field boxed as a Boolean, so the result is never null.
     */
    public Boolean isNeed() {
        return needed;
    }

    public int getSort() {
        return sort;
    }

    public List<String> getOptions() {
        return options;
    }

    public static class QuestionType {
        public static final int QUESTION_TYPE_1 = 1;
        public static final int QUESTION_TYPE_2 = 2;

    }

    public MovementQuestion() {
    }

    public static ObjectParser JSON_CREATOR = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return fromJson(json);
        }

        public JsonModel fromJson(JSONObject json) throws JSONException {
            MovementQuestion question = new MovementQuestion();
            // id is required: a missing or non-integer value throws JSONException. The other keys
            // default to 0 or an empty string.
            question.id = json.getInt("id");
            question.type = json.optInt("type");
            question.name = json.optString("name");
            question.tips = json.optString("tips");
            // Only the integer 1 marks an answer as required.
            question.needed = json.optInt("isNeed") == 1;
            question.sort = json.optInt("sort");
            // options is an array of objects whose value strings become the list, so
            // [{"value":"A"},{"value":"B"}] gives [A, B]. A missing key gives null, an element
            // without value gives an empty string, and an element that is not an object throws.
            if (json.has("options")) {
                JSONArray optionArray = json.optJSONArray("options");
                if (optionArray != null) {
                    int len = optionArray.length();
                    question.options = new ArrayList<String>(len);
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = optionArray.getJSONObject(i);
                        question.options.add(obj.optString("value"));
                    }
                }
            } else {
                question.options = null;
            }

            return question;
        }
    };

}
