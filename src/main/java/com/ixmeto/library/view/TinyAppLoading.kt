package com.ixmeto.library.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The spinning indicator of the mini-program loading screen. */
class TinyAppLoading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs)
