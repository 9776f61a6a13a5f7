/*
 * String keys that all share the "state_" prefix, grouped into page index, state, state time,
 * single data, list data and a few named fields.
 */
package com.zebra.android.util;

public class StateKeys {
    public static final String KEY_PAGE_INDEX = "state_pageIndex";

    /**
     * Each numbered variant is a separate key, so up to five state values can be stored side by
     * side without overwriting one another.
     */
    public static final String KEY_STATE = "state_state";
    public static final String KEY_STATE1 = "state_state1";
    public static final String KEY_STATE2 = "state_state2";
    public static final String KEY_STATE3 = "state_state3";
    public static final String KEY_STATE4 = "state_state4";

    public static final String KEY_STATE_TIME = "state_state_time";


    /**
     * Four data keys: the base key plus three numbered ones.
     */
    public static final String KEY_DATA = "state_data";
    public static final String KEY_DATA1 = "state_data1";
    public static final String KEY_DATA2 = "state_data2";
    public static final String KEY_DATA3 = "state_data3";

    /**
     * Five list keys: the base key plus four numbered ones, each distinct from the data keys.
     */
    public static final String KEY_LIST_DATA = "state_listdata";
    public static final String KEY_LIST_DATA1 = "state_listdata1";
    public static final String KEY_LIST_DATA2 = "state_listdata2";
    public static final String KEY_LIST_DATA3 = "state_listdata3";
    public static final String KEY_LIST_DATA4 = "state_listdata4";

    public static final String KEY_NAME = "state_name";
    public static final String KEY_ID = "state_id";
    public static final String KEY_URI = "state_uri";
    public static final String KEY_TYPE = "state_type";
    public static final String KEY_LOCATION = "state_location";
}
