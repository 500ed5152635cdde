package com.ixmeto.hanzoscanplugin.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** Shows the scanned frame under the boxes that mark its codes. */
class PositionedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
