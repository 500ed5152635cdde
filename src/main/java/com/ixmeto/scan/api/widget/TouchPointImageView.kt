/*
 * An image view that records the latest touch point and, on click, reports it shifted into the
 * coordinates of a bitmap assumed to be centred on the full physical screen. setImageBitmap works
 * out the centring offsets from the real display size. onTouchEvent stores the raw point before
 * the default handling can fire a click, and the click listener subtracts the offsets from that
 * point. The bitmap must be set before clicks give meaningful values, and the view's context must
 * be an Activity.
 */
package com.ixmeto.scan.api.widget

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import com.king.mlkit.vision.camera.util.LogUtils

class TouchPointImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var touchX = 0f
    private var touchY = 0f
    private var offsetY = 0
    private var offsetX = 0
    /**
     * The display size is queried again on every read, so setImageBitmap performs two lookups.
     */
    private val screenSize: Pair<Int, Int>
        private get() {
            val windowManager = (context as Activity).windowManager
            val display = windowManager.defaultDisplay
            val outSize = Point()
            display.getRealSize(outSize)
            val x = outSize.x
            val y = outSize.y
            LogUtils.d("屏幕高度信息：x = $x,y = $y")
            return Pair(x, y)
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchX = event.x
        touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> LogUtils.d("起始位置：(" + event.x + ", " + event.y + ")")
            MotionEvent.ACTION_MOVE -> LogUtils.d("实时位置：(" + event.x + ", " + event.y + ")")
        }
        // Passing the event on to the superclass keeps normal click detection working, which is
        // what triggers the listener after the coordinates have been stored.
        return super.onTouchEvent(event)
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        val screenWidth = screenSize.first
        val screenHeight = screenSize.second
        // For example, a screen height of 2400 and a bitmap height of 2000 give offsetY 200, so a
        // touch at y 250 is reported as 50. An odd difference is truncated by integer division.
        offsetY = (screenHeight - bm.height) / 2
        offsetX = (screenWidth - bm.width) / 2
    }

    fun setOnClickListener(listener: PointListener<Float?, Float?>) {
        // Reports the last touch point relative to the centred bitmap
        super.setOnClickListener {
            listener.onPoint(touchX - offsetX, touchY - offsetY)
        }
    }

    interface PointListener<P1, P2> : Function<Unit> {
        fun onPoint(x: P1, y: P2)
    }
}
