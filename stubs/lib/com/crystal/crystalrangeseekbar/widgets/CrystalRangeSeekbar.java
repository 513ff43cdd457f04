// Stand-in for CrystalRangeSeekbar (the library is not served): a bar with two thumbs that touch
// drags, holding whole-number values. The range defaults to 0..46 (the thermostat's Celsius
// half-degree steps); setMinValue/setMaxValue set the range, setMinStartValue/setMaxStartValue the
// start values that apply() moves the thumbs to, setGap the smallest distance kept between the two
// values. The thumbs keep their place along the bar when the range changes.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * The AttributeSet only goes to View: the library's own XML attributes are never read, so the
 * range stays 0..46 unless the setters change it. Colours and thumb shapes are fixed, with none of
 * the library's colour or drawable settings.
 */
public class CrystalRangeSeekbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float minValue = 0;
    private float maxValue = 46;
    private Float minStartValue;
    private Float maxStartValue;
    private float gap;
    // Thumb places as fractions of the bar.
    private float minPos = 0f;
    private float maxPos = 1f;
    private int dragging = -1;      // 0 = min thumb, 1 = max thumb
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setMinValue(float value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        invalidate();
    }

    public void setMinStartValue(float value) {
        minStartValue = value;
    }

    public void setMaxStartValue(float value) {
        maxStartValue = value;
    }

    public void setGap(float value) {
        gap = value;
    }

    public void apply() {
        if (minStartValue != null) {
            minPos = fraction(minStartValue);
        }
        if (maxStartValue != null) {
            maxPos = Math.max(minPos, fraction(maxStartValue));
        }
        notifyListener();
        invalidate();
    }

    public Number getSelectedMinValue() {
        return valueAt(minPos);
    }

    public Number getSelectedMaxValue() {
        return valueAt(maxPos);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    private float fraction(float value) {
        float span = maxValue - minValue;
        return span <= 0 ? 0f : Math.max(0f, Math.min(1f, (value - minValue) / span));
    }

    /**
     * Values are always rounded to whole numbers and returned as Integer. The library's other data
     * types are not offered.
     */
    private int valueAt(float pos) {
        return Math.round(minValue + pos * (maxValue - minValue));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float barLeft() {
        return getPaddingLeft() + radius;
    }

    private float barWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - radius - barLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float left = barLeft();
        float width = barWidth();
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, left + width, y, paint);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawLine(left + minPos * width, y, left + maxPos * width, y, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawCircle(left + minPos * width, y, radius, paint);
        canvas.drawCircle(left + maxPos * width, y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float pos = Math.max(0f, Math.min(1f, (event.getX() - barLeft()) / barWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb moves; when both sit together, the side of the touch decides.
                float toMin = Math.abs(pos - minPos);
                float toMax = Math.abs(pos - maxPos);
                dragging = toMin < toMax || (toMin == toMax && pos < minPos) ? 0 : 1;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // falls through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) {
                    return true;
                }
                float gapPos = fraction(minValue + gap);
                int oldMin = valueAt(minPos);
                int oldMax = valueAt(maxPos);
                if (dragging == 0) {
                    minPos = Math.max(0f, Math.min(pos, maxPos - gapPos));
                } else {
                    maxPos = Math.min(1f, Math.max(pos, minPos + gapPos));
                }
                if (valueAt(minPos) != oldMin || valueAt(maxPos) != oldMax) {
                    notifyListener();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging >= 0) {
                    performClick();
                }
                dragging = -1;
                return true;
            default:
                return true;
        }
    }
}
