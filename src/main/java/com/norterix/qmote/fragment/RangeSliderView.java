/*
 * Custom view that draws RANGE_COUNT slots on a horizontal line and keeps one chosen index.
 * refreshLayout must run after setLayoutHeight and once a width exists, because it derives the
 * slot radius, start and spacing from them; until the height is set nothing is drawn. Touches map
 * the finger's x to the nearest slot. On a change the view restarts a 300 ms animator, whose
 * values in animationValue drive the ring in onDraw, and it tells the OnSlideListener.
 */
package com.norterix.qmote.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of slots (circles on a line) of which one is chosen, such as the fan timer choices. A tap
 * or drag chooses the nearest slot, which is drawn filled with a short ring animation.
 */
public class RangeSliderView extends View implements ValueAnimator.AnimatorUpdateListener {
    /** Nine slots, one per fan timer choice. */
    static final int RANGE_COUNT = 9;

    public interface OnSlideListener {
        void onIndexChanged(int index);
    }

    /** Progress 0..1 of the ring drawn around a newly chosen slot; 0 draws no ring. */
    public float animationValue = 0.0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    private int emptyColor = Color.LTGRAY;
    private int filledColor = Color.BLUE;
    private int currentIndex = 0;
    private int layoutHeight = 0;
    /**
     * All four stay 0 until refreshLayout computes them.
     */
    private float slotRadius, startX, spacing, centerY;
    private OnSlideListener listener;

    public RangeSliderView(Context context) {
        this(context, null);
    }

    public RangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setDuration(300);
        animator.addUpdateListener(this);
        animator.addListener(new RangeSliderAnimatorListener(this));
        // The pre-draw listener receives this view.
        getViewTreeObserver().addOnPreDrawListener(new RangeSliderPreDrawListener(this));
    }

    public void setEmptyColor(int color) {
        emptyColor = color;
        invalidate();
    }

    public void setFilledColor(int color) {
        filledColor = color;
        invalidate();
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses a slot without animation and tells the listener, so shown values follow.
     */
    public void setInitialIndex(int index) {
        currentIndex = index;
        if (listener != null) {
            listener.onIndexChanged(index);
        }
        invalidate();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setLayoutHeight(int height) {
        // Nothing is recalculated here; refreshLayout must be called afterwards for the new height
        // to be used.
        layoutHeight = height;
    }

    /**
     * Places the slots across the width; the ring of a slot may grow to twice its radius, so the
     * outer slots keep that much room from the edges.
     */
    public void refreshLayout() {
        // Example: a height of 80 and a width of 500 without padding give a radius of 20, left 40,
        // right 460, a spacing of 420 / 8 = 52.5 and centerY 40.
        slotRadius = layoutHeight / 4.0f;
        float left = getPaddingLeft() + 2 * slotRadius;
        float right = getWidth() - getPaddingRight() - 2 * slotRadius;
        startX = left;
        // Nine slots span eight gaps, so the first and last slot sit exactly at left and right.
        spacing = (right - left) / (RANGE_COUNT - 1);
        centerY = layoutHeight / 2.0f;
        invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        animationValue = (Float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A height of 0 means refreshLayout has no real sizes yet, so nothing is drawn.
        if (layoutHeight == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(emptyColor);
        // The stroke width affects only the line; the circles are filled.
        paint.setStrokeWidth(slotRadius / 3);
        canvas.drawLine(startX, centerY, startX + spacing * (RANGE_COUNT - 1), centerY, paint);
        for (int i = 0; i < RANGE_COUNT; i++) {
            if (i != currentIndex) {
                // Unchosen slots are drawn at 0.6 of the radius; the chosen one is drawn
                // afterwards at full radius, on top.
                canvas.drawCircle(startX + spacing * i, centerY, slotRadius * 0.6f, paint);
            }
        }
        float x = startX + spacing * currentIndex;
        paint.setColor(filledColor);
        canvas.drawCircle(x, centerY, slotRadius, paint);
        if (animationValue > 0) {
            // The ring grows from the slot to twice its size while it fades out.
            paint.setStyle(Paint.Style.STROKE);
            // Example: at 0.5 the alpha is 127. The setColor calls at the next draw set the alpha
            // back from the colour.
            paint.setAlpha((int) (255 * (1 - animationValue)));
            canvas.drawCircle(x, centerY, slotRadius * (1 + animationValue), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking over a sideways drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Example with the sizes above: x = 150 gives (150 − 40) / 52.5 ≈ 2.1, which rounds to 2.
        // Before layout the spacing is 0 and every touch gives slot 0.
        int index = spacing > 0 ? Math.round((event.getX() - startX) / spacing) : 0;
        // Touches beyond either end are clamped, so x = 10 (which rounds to −1) picks slot 0.
        index = Math.max(0, Math.min(RANGE_COUNT - 1, index));
        // Moving within the same slot neither restarts the animation nor calls the listener.
        if (index != currentIndex) {
            currentIndex = index;
            // cancel before start makes the ring start again from 0 when the choice changes
            // mid-animation.
            animator.cancel();
            animator.start();
            if (listener != null) {
                listener.onIndexChanged(index);
            }
            invalidate();
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
