/*
 * Measures VideoPreviewLayout at xhdpi, where density is 2, with an AT_MOST width and an
 * unspecified height. The tile must be 16:9 with its height stopped at 180 dp, and the width
 * shrinks to keep the ratio.
 */
package com.evtavan.openheadunit.view

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class VideoPreviewLayoutTest {

    /**
     * An UNSPECIFIED height leaves the width limit and the cap as the only bounds.
     */
    private fun measure(width: Int): Pair<Int, Int> {
        val tile = VideoPreviewLayout(RuntimeEnvironment.getApplication(), null)
        tile.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        return tile.measuredWidth to tile.measuredHeight
    }

    @Test
    fun measuresSixteenByNineOfTheOfferedWidth() {
        // A width of 400 px gives 400 * 9 / 16 = 225 px, which is under the 360 px cap.
        assertEquals(400 to 225, measure(400))
    }

    @Test
    fun heightIsCappedAt180dp() {
        // At density 2 the cap is 360 px: 1280 px would give 720, so the tile shrinks to 640x360.
        assertEquals(640 to 360, measure(1280))
        // A width of 640 px gives exactly 360 px, the point where the cap and the ratio meet.
        assertEquals(640 to 360, measure(640))
    }
}
