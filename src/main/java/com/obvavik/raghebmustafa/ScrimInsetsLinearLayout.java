/*
 * A LinearLayout that draws a scrim drawable over the edge strips covered by system windows, with
 * the same steps as the frame variant. The insetForeground attribute gives the drawable,
 * fitSystemWindows stores the insets and requests a redraw, and draw paints four edge strips on
 * top of the children. Until insets arrive, or without a drawable, nothing extra is painted.
 */
package com.obvavik.raghebmustafa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

        private Drawable scrimDrawable;

        private Rect insets;
        private Rect bounds = new Rect();

        private InsetsCallback insetsCallback;

        // CONSTRUCTORS
        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
                super(context, attrs);
                initAttributes(context, attrs, 0);
        }

        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                initAttributes(context, attrs, defStyle);
        }

        // INITIALISE
        private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
                // Reads the same styleable as the frame layout.
                TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
                // With no TypedArray there is no drawable, and draw then never paints the scrim.
                if (array == null) return;

                scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
                array.recycle();

                // Kept off until fitSystemWindows runs, which enables drawing only when a drawable
                // was read.
                setWillNotDraw(true);
        }

        // DRAW
        @Override
        public void draw(Canvas canvas) {

                super.draw(canvas);
                int width = getWidth();
                int height = getHeight();

                if (insets != null && scrimDrawable != null) {

                        // For a 720x1280 view with insets of 48 top, 96 bottom and 0 on the sides,
                        // the top strip covers rows 0 to 48 and the bottom strip rows 1184 to 1280
                        // across the full width.
                        int count = canvas.save();
                        // Translating by the scroll position pins the strips to the visible edges
                        // rather than to scrolled content.
                        canvas.translate(getScrollX(), getScrollY());

                        // TOP
                        bounds.set(0, 0, width, insets.top);
                        scrimDrawable.setBounds(bounds);
                        scrimDrawable.draw(canvas);

                        // BOTTOM
                        bounds.set(0, height - insets.bottom, width, height);
                        scrimDrawable.setBounds(bounds);
                        scrimDrawable.draw(canvas);

                        // LEFT
                        bounds.set(0, insets.top, insets.left, height - insets.bottom);
                        // The left strip spans only between the top and bottom strips, so no area
                        // is painted twice.
                        scrimDrawable.setBounds(bounds);
                        scrimDrawable.draw(canvas);

                        // RIGHT
                        bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                        scrimDrawable.setBounds(bounds);
                        scrimDrawable.draw(canvas);

                        // Returns the canvas to its state before the translation.
                        canvas.restoreToCount(count);

                }

        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {

                // A copy is kept so later edits to the caller's Rect do not change the painted
                // strips.
                this.insets = new Rect(insets);
                setWillNotDraw(scrimDrawable == null);
                ViewCompat.postInvalidateOnAnimation(this);
                // Super is not called, so the insets are not turned into padding and children sit
                // under the system bars; true reports the insets as consumed.
                return true;

        }

        @Override
        protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (scrimDrawable != null) {
                        // Registering this view lets the drawable request redraws while attached;
                        // the registration is removed on detach.
                        scrimDrawable.setCallback(this);
                }
        }

        @Override
        protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                if (scrimDrawable != null) {
                        scrimDrawable.setCallback(null);
                }
        }

        // INSETS CALLBACK
        public interface InsetsCallback {
        }

        public void setOnInsetsCallback(InsetsCallback c) {
                insetsCallback = c;
        }

}
