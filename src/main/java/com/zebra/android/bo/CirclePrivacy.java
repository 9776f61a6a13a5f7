/*
 * Holds two integer permission settings read from a JSON object by the shared PARSER. PARSER fills
 * each setting only when its key is present and otherwise leaves it at -1.
 */
package com.zebra.android.bo;

import app.http.JsonModel;
import app.http.ObjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CirclePrivacy implements JsonModel {
    private static final String INVITE_PERMIT_KEY = "invite_permit";
    private static final String PHOTO_PERMIT_KEY = "photo_permit";
    private int invitePermit = -1;
    private int photoPermit = -1;

    public int getInvitePermit() {
        return invitePermit;
    }

    public int getPhotoPermit() {
        return photoPermit;
    }

    @Override
    public String toString() {
        return "CirclePrivacyParseResult [invite_permit=" + invitePermit
                + ", photo_permit=" + photoPermit + "]";
    }

    public static final ObjectParser PARSER = new ObjectParser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            return parseCirclePrivacy(json);
        }

        public JsonModel parseCirclePrivacy(JSONObject json) throws JSONException {
            CirclePrivacy parser = new CirclePrivacy();
            // When the key is absent the value stays -1. getInt throws JSONException if the key is
            // present but its value can't be read as an int.
            if (json.has(INVITE_PERMIT_KEY)) {
                parser.invitePermit = json.getInt(INVITE_PERMIT_KEY);
            }
            if (json.has(PHOTO_PERMIT_KEY)) {
                parser.photoPermit = json.getInt(PHOTO_PERMIT_KEY);
            }
            return parser;
        }

    };

}
