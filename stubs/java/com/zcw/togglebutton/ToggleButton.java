/* Stand-in for zcw's ToggleButton (com.zcw.togglebutton, obfuscated), which is not served: a real on/off switch view that draws its track and knob and flips when tapped (unless the app sets its own click listener). */
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {
    /** Told when the switch changes. */
    public interface OnToggleChanged {
        void a(View v, boolean checked);
    }

    private static final int ON_COLOR = 0xFF4EBB7F;
    private static final int OFF_COLOR = 0xFFDADBDA;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap flips the state at once, with no animation, and no OnToggleChanged is ever told;
        // the library animates the knob and tells its listener when the switch changes.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (toggleOn) f(); else e();
            }
        });
    }

    /** Whether the switch is on. */
    public boolean c() {
        return toggleOn;
    }

    /** Switches on. */
    public void e() {
        toggleOn = true;
        invalidate();
    }

    /** Switches off. */
    public void f() {
        toggleOn = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(50 * density), widthMeasureSpec),
                resolveSize(Math.round(30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight(), radius = height / 2;
        rect.set(0, 0, getWidth(), height);
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float knobX = toggleOn ? getWidth() - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 2, paint);
    }
}
