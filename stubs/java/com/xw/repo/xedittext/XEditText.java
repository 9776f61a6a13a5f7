/* Stand-in for XEditText (com.xw.repo.xedittext), which is not served: a real EditText that groups its text by a pattern, keeping a separator (a space) between the groups as the user types. */
package com.xw.repo.xedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class XEditText extends EditText {
    private static final char SEPARATOR = ' ';

    private int[] pattern;
    private boolean formatting;

    public XEditText(Context context) {
        this(context, null);
    }

    public XEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!formatting && pattern != null) {
                    formatting = true;
                    regroup(s);
                    formatting = false;
                }
            }
        });
    }

    /** The group sizes, e.g. {4, 4, 4} for "1234 5678 9012". */
    public void setPattern(int[] pattern) {
        this.pattern = pattern;
        regroup(getText());
    }

    /** The text without its separators. */
    public String getNonSeparatorText() {
        return getText().toString().replace(String.valueOf(SEPARATOR), "");
    }

    /** Moves separators to the group ends with single-character edits, so input filters see each one. */
    private void regroup(Editable s) {
        String plain = s.toString().replace(String.valueOf(SEPARATOR), "");
        StringBuilder desired = new StringBuilder();
        int group = 0, inGroup = 0;
        for (int k = 0; k < plain.length(); k++) {
            if (group < pattern.length - 1 && inGroup == pattern[group]) {
                desired.append(SEPARATOR);
                group++;
                inGroup = 0;
            }
            desired.append(plain.charAt(k));
            inGroup++;
        }
        for (int i = 0; i < Math.max(s.length(), desired.length()); ) {
            boolean wanted = i < desired.length() && desired.charAt(i) == SEPARATOR;
            boolean present = i < s.length() && s.charAt(i) == SEPARATOR;
            int length = s.length();
            if (wanted && !present) {
                s.insert(i, String.valueOf(SEPARATOR));
            } else if (present && !wanted) {
                s.delete(i, i + 1);
                if (s.length() < length) continue;
            }
            i++;
        }
    }
}
