/*
 * Holds one answer, an id and its text, and passes it between Android components as a Parcelable.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class MovementAnswer implements Parcelable{


    /**
     * 答案id
     */
    private int answerId;

    /**
     * 答案描述
     */
    private String answerContent;

    /**
     * Rebuilds each answer through the protected Parcel constructor.
     */
    public static final Creator<MovementAnswer> CREATOR = new Creator<MovementAnswer>() {
        @Override
        public MovementAnswer createFromParcel(Parcel in) {
            return new MovementAnswer(in);
        }

        @Override
        public MovementAnswer[] newArray(int size) {
            return new MovementAnswer[size];
        }
    };

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public MovementAnswer() {

    }

    protected MovementAnswer(Parcel parcel) {
        // Reads answerId and then answerContent, the order writeToParcel uses; changing only one
        // side breaks unparcelling.
        answerId = parcel.readInt();
        answerContent = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(answerId);
        parcel.writeString(answerContent);
    }
}
