/* Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker, obfuscated), which is not served: a real date-and-time picker dialog with the bounds, start date, colour and listener the app sets. */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/** Told the date and time the user set. */
public abstract class SlideDateTimeListener {
    public abstract void a(Date date);
}
