/*
 * Inflates a header with a back icon, a title, left and right text buttons and a refresh icon. It
 * treats the hosting context as an AppCompatActivity, so back taps call that activity's
 * onBackPressed. Most setters queue their change with post, so updates apply in call order on the
 * view's thread, while the listener setters attach at once. setToolbarColor parses a color string
 * for the background and uses isLightColor to choose black or white for the foreground.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import com.ixmeto.library.R
import lib.common.core.util.LogUtil

class XsToolBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val leftTextButton: TextView
    private val rightTextButton: TextView
    private val backButton: ImageView
    private val refreshButton: ImageView

    private val activity: AppCompatActivity

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_header, this, true)
        titleView = findViewById(R.id.toolbarTitle)
        leftTextButton = findViewById(R.id.toolbarLeftTextBtn)
        rightTextButton = findViewById(R.id.toolbarRightTextBtn)
        backButton = findViewById(R.id.ivBack)
        refreshButton = findViewById(R.id.toolbarRefresh)
        // The context must itself be an AppCompatActivity; otherwise this cast throws a
        // ClassCastException.
        activity = context as AppCompatActivity
        initListeners()
    }

    private fun initListeners() {
        backButton.setOnClickListener { activity.onBackPressed() }
        // The text buttons start hidden with empty click handlers; callers must set their text,
        // listener and visibility to use them.
        leftTextButton.setOnClickListener {
        }
        rightTextButton.setOnClickListener {
        }
        setLeftTextButtonVisibility(View.GONE)
        setRightTextButtonVisibility(View.GONE)
    }


    /**
     * Affects only the back icon; the left text button has its own visibility setter.
     */
    public fun setLeftButtonVisibility(visibility: Int) {
        post {
            backButton.setVisibility(visibility)
        }
    }


    public fun setOnClickRightButtonListener(listener: OnClickListener) {
        this.rightTextButton.setOnClickListener(listener)
    }

    public fun setOnClickLeftTextButtonListener(listener: OnClickListener) {
        this.leftTextButton.setOnClickListener(listener)
    }

    public fun setOnClickRefreshListener(listener: OnClickListener) {
        this.refreshButton.setOnClickListener(listener)
    }

    public fun setLeftTextButtonText(text: String) {
        post {
            this@XsToolBar.leftTextButton.setText(text)
        }
    }

    public fun setLeftTextButtonVisibility(visibility: Int) {
        post {
            this@XsToolBar.leftTextButton.setVisibility(visibility)
        }
    }


    public fun setRefreshButtonVisibility(visibility: Int) {
        post {
            this@XsToolBar.refreshButton.setVisibility(visibility)
        }
    }
    public fun setRightTextButtonText(text: String) {
        post {
           this@XsToolBar.rightTextButton.setText(text)
        }
    }

    public fun setRightTextButtonVisibility(visibility: Int) {
        post {
            this@XsToolBar.rightTextButton.setVisibility(visibility)
        }
    }


    public fun setTitle(title: String) {
        post {

            this@XsToolBar.titleView.setText(title)
        }
    }


    public fun setTitleColor(@ColorInt color: Int) {
        post {
            titleView.setTextColor(color)
            leftTextButton.setTextColor(color)
            rightTextButton.setTextColor(color)
            backButton.setColorFilter(color)
        }
    }
    public fun setToolbarColor(color:String?){

        try {
            this.setBackgroundColor(Color.parseColor(color))
        }catch (e:Exception){
            LogUtil.e("未设置主题色，解析颜色失败")
        }
        // For a null or unparsable color, the background is left unchanged; isLightColor then
        // returns true, so the title turns black.
        val titleColor = if (isLightColor(color)) "#000000" else "#FFFFFF"
        this.setTitleColor(Color.parseColor(titleColor))
    }
    /**
     * An unparsable string is logged and no color is applied.
     */
    public fun setTitleColor(color:String){

        try {
            setTitleColor(Color.parseColor(color))
        }catch (e:Exception){
            LogUtil.e("未设置标题颜色，解析颜色失败")
        }
    }

    private fun isLightColor( color:String?):Boolean {

        // Defaults to true, so any parse failure is treated as a light color.
        var lightColor = true

        //根据颜色的亮度得出颜色的值,公式为： L = 0.299 * R + 0.587 * G + 0.114 * B ,
        //颜色的范围从0（黑色）到255（白色）
        try{
            val col = Color.parseColor(color)
            // Darkness is one minus the weighted luminance over 255, and alpha is ignored. For
            // example, #336699 gives (0.299*51+0.587*102+0.114*153)/255 ≈ 0.36, so darkness is
            // about 0.64; the color counts as dark and gets a white title.
            val darkness = 1 - (0.299 * Color.red(col) + 0.587 * Color.green(col) + 0.114 * Color.blue(col)) / 255
            if (darkness < 0.5) {
                //暗度小于0.5，判定为浅色
                lightColor = true
            } else {
                lightColor = false
            }
        } catch (e:Exception) {
            LogUtil.e ("解析主题色失败,e = $e")
        }
        return lightColor
    }

}
