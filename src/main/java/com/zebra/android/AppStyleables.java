package com.zebra.android;

import com.zebra.paoyou.R;

/**
 * The attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class AppStyleables {

    /**
     * Holds constants only and is never instantiated; each field is the same array as the
     * generated R.styleable one.
     */
    private AppStyleables() {
    }

    public static final class Attrs {
        public static final int[] TopTitleView = R.styleable.TopTitleView;
    }

    public static final class Styleable {
        public static final int[] ImageTextItemView = R.styleable.ImageTextItemView;
    }
}
