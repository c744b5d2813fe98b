/*
 * Sizes a frame to a 16:9 tile taken from the width its parent offers. Height is capped at 180 dp,
 * converted once to pixels in the constructor. onMeasure then forces both sizes with EXACTLY
 * specs, so the children lay out in that tile whatever height the parent offered.
 */
package com.evtavan.openheadunit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Clamps its content to a fixed 16:9 tile whose height is capped at 180 dp.
 */
public final class VideoPreviewLayout extends FrameLayout {

    /**
     * Max tile height in px (180 dp).
     */
    private final int maxHeight;

    public VideoPreviewLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public VideoPreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cast truncates, so at density 2.0 the cap is 360 px.
        maxHeight = (int) (180 * getResources().getDisplayMetrics().density);
    }

    /**
     * Measures to a fixed 16:9 tile.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(MeasureSpec.getSize(widthMeasureSpec), 0);
        // For example, 1280 px of width gives 720 px, which is above a 360 px cap.
        int height = (width * 9) / 16; // fixed 16:9 of the panel width
        if (height > maxHeight) {
            // Too tall: cap the height and shrink the width to keep the exact 16:9 tile.
            height = maxHeight;
            // Continuing the example, a 360 px cap gives width 640 and height 360. Integer
            // division can round the width down by a pixel.
            width = (maxHeight * 16) / 9;
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
