/*
 * A horizontal progress bar that show, finish and reset drive through visibility and progress;
 * complete is another name for finish. setColors swaps in a gradient that is clipped to the
 * current progress.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar

/** A thin page-load bar (0..100) above the web view. */
class WebProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun show() {
        visibility = View.VISIBLE
    }

    /** Fills the bar and hides it. */
    fun finish() {
        // The bar is left full when hidden, so a later show displays it full unless reset runs
        // first.
        progress = max
        visibility = View.GONE
    }

    fun complete() = finish()

    fun reset() {
        // Zeroes the bar and shows it, so a new page load starts from empty.
        progress = 0
        visibility = View.VISIBLE
    }

    /** Draws the filled part as a gradient from [start] to [end]. */
    fun setColors(start: Int, end: Int) {
        val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end))
        // ClipDrawable draws only the share of the gradient given by its level, which ProgressBar
        // sets from progress, measured from the start edge.
        progressDrawable = ClipDrawable(gradient, Gravity.START, ClipDrawable.HORIZONTAL)
    }
}
