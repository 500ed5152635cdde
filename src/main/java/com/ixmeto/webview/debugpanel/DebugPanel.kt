/*
 * Puts a draggable floating button into the host activity's window and, on tap, opens a bottom
 * sheet of debug actions. Builder fixes the mode and then calls addFloatingButton, which adds the
 * button through the activity's WindowManager and wires click and drag handling. Each tap builds a
 * new PanelView from the current moduleInfo and mode; picking an item or cancel dismisses the
 * sheet before the item's action runs. The dragged position is saved to DebugConfig on release and
 * reused the next time a button is added.
 */
package com.ixmeto.webview.debugpanel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.webview.R
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.activity.LogActivity
import com.ixmeto.webview.activity.MiniProgramActivity
import com.ixmeto.webview.activity.MiniProgramInfoActivity
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.config.DebugConfig
import lib.common.core.base.BaseActivity
import common.base.core.util.DensityUtil
import lib.common.core.util.JsonUtil
import lib.common.core.util.ToastUtil
import kotlin.math.abs

class DebugPanel {

    /**
     * Read each time the sheet opens; only the Builder changes it, so it is set before build adds
     * the button.
     */
    private var mode = PanelMode.NORMAL

    /**
     * Assigned in addFloatingButton before the button is added and shared with the drag listener,
     * which moves the window by writing x and y here.
     */
    private lateinit var wmParams: WindowManager.LayoutParams

    private var windowManager: WindowManager? = null

    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Last raw screen coordinates of the pointer, refreshed on every touch event.
     */
    private var rawX = 0f
    private var rawY = 0f
    /**
     * Touch point inside the button at ACTION_DOWN, kept as the offset between the finger and the
     * window's top-left corner.
     */
    private var x = 0f
    private var y = 0f
    /**
     * Set once a move passes the 5 px threshold; on ACTION_UP it decides whether the gesture was a
     * click.
     */
    private var moved = false
    /**
     * Read only when a sheet is opened, so setModuleInfo affects the next sheet, not one already
     * showing.
     */
    private var moduleInfo: ModuleInfo? = null
    private var panelButton: AppCompatButton? = null

    enum class PanelMode {
        NORMAL, MINI_PROGRAM
    }

    /**
     * setMode may be called any number of times; build then adds the floating button to the given
     * activity and returns the panel.
     */
    class Builder(private val activity: BaseActivity) {

        private val panel = DebugPanel()

        fun setMode(type: PanelMode): Builder {
            panel.setMode(type)
            return this
        }

        fun build(): DebugPanel {
            panel.addFloatingButton(activity)
            return panel
        }
    }

    fun setModuleInfo(value: ModuleInfo?) {
        moduleInfo = value
    }

    private fun setMode(type: PanelMode) {
        mode = type
    }

    /**
     * Creates the button, sizes it from 100 by 35 through DensityUtil.dpToPx, places it and adds
     * it as its own window; the screen size read here is reused by the drag listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addFloatingButton(activity: BaseActivity) {
        val button = AppCompatButton(activity)
        this.panelButton = button

        button.apply {
            setPadding(2, 2, 2, 2)
            setBackgroundResource(R.drawable.bg_console)
            setTextColor(Color.WHITE)
            elevation = 10f
            text = "方舟调试工具"
            textSize = 14f
        }

        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wmParams = WindowManager.LayoutParams().apply {
            // An application window type, not a system overlay, added through the activity's
            // WindowManager.
            type = WindowManager.LayoutParams.TYPE_APPLICATION
            // 图片的像素格式
            format = PixelFormat.RGBA_8888
            gravity = Gravity.START or Gravity.TOP
            // FLAG_NOT_FOCUSABLE leaves key input and focus with the activity's own window while
            // the button still gets touches.
            flags = (
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
        }

        val widthPx = DensityUtil.dpToPx(activity, 100)
        val heightPx = DensityUtil.dpToPx(activity, 35)
        wmParams.width = widthPx
        wmParams.height = heightPx
        // Restore the last dragged position if one was saved
        if (DebugConfig.buttonX != -1 && DebugConfig.buttonY != -1) {
            wmParams.x = DebugConfig.buttonX
            wmParams.y = DebugConfig.buttonY
        } else {
            // Default: right edge flush with the screen and two button heights up from the bottom,
            // e.g. screenWidth 1080 and widthPx 300 give x 780.
            wmParams.x = screenWidth - widthPx
            wmParams.y = screenHeight - heightPx * 2
        }
        windowManager?.addView(button, wmParams)
        // Clicks arrive only through performClick in DragTouchListener, because that listener
        // returns true for every event.
        button.setOnClickListener {
            showPanel(activity)
        }
        button.setOnTouchListener(DragTouchListener())
    }

    /**
     * A fresh sheet and PanelView are built on every tap, so items and module id reflect mode and
     * moduleInfo at that moment; the listener is set before show because PanelView calls it on any
     * item or cancel tap.
     */
    private fun showPanel(activity: BaseActivity) {
        val dialog = BottomSheetDialog(activity, R.style.bottom_sheet_dialog)
        val panelView = PanelView(activity, moduleInfo, mode)
        panelView.setPanelOperateListener {
            dialog.dismiss()
        }
        dialog.setContentView(panelView)
        dialog.show()
    }

    /**
     * The parent check skips removeView when the button is not attached to a window.
     */
    fun removeFloatingButton() {
        if (windowManager != null && panelButton != null && panelButton?.parent != null) {
            windowManager?.removeView(panelButton)
        }
    }

    /**
     * Moves the button's window with the finger and turns a still tap into a click; it consumes
     * every event, so the view's normal click handling never runs by itself.
     */
    inner class DragTouchListener : OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            with(event) {
                this@DebugPanel.rawX = getRawX()
                this@DebugPanel.rawY = getRawY()
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        view.isPressed = true
                        this@DebugPanel.x = getX()
                        this@DebugPanel.y = getY()
                        moved = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Only a move of more than 5 px from the down point on either axis starts
                        // dragging, so small jitter during a tap still counts as a click.
                        if (abs(this@DebugPanel.x - getX()) > 5 || abs(this@DebugPanel.y - getY()) > 5) {
                            // The corner is placed so the finger keeps its offset inside the
                            // button, e.g. rawX 900 minus x 30 gives 870; y also subtracts
                            // screenHeight / 25, e.g. 1500 - 20 - 2000 / 25 = 1400.
                            wmParams.x = (this@DebugPanel.rawX - this@DebugPanel.x).toInt()
                            wmParams.y = (this@DebugPanel.rawY - this@DebugPanel.y - screenHeight / 25).toInt()
                            windowManager?.updateViewLayout(view, wmParams)
                            moved = true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        view.isPressed = false
                        // Saved on every release, even without movement, so the next button added
                        // starts here.
                        DebugConfig.buttonX = wmParams.x
                        DebugConfig.buttonY = wmParams.y
                        // A release that did not move the window counts as a click
                        if (!moved) {
                            view.performClick()
                        }
                    }
                }
            }
            return true
        }
    }

    /**
     * Bottom sheet content: a header with the module id and a cancel action, plus a horizontal
     * list of ConsoleItem entries chosen by mode; every choice calls listener first, which
     * showPanel uses to dismiss the sheet.
     */
    @SuppressLint("ViewConstructor")
    class PanelView(
        private val activity: Activity,
        private val moduleInfo: ModuleInfo?,
        private val mode: PanelMode
    ) : RelativeLayout(activity) {

        /**
         * Must be set before the user taps cancel or an item, or reading it throws
         * UninitializedPropertyAccessException; showPanel sets it right after construction.
         */
        lateinit var listener: () -> Unit

        init {
            inflate(activity, R.layout.layout_console_panel, this)
            initHeader()
        }

        fun setPanelOperateListener(listener: () -> Unit) {
            this.listener = listener
        }

        /**
         * MINI_PROGRAM shows all seven items in declaration order; NORMAL shows only CLOSE and the
         * three debug items.
         */
        private fun getFunListWithType() = when (mode) {
            PanelMode.MINI_PROGRAM -> ConsoleItem.values()
            PanelMode.NORMAL -> arrayOf(
                ConsoleItem.CLOSE,
                ConsoleItem.X5_DEBUG,
                ConsoleItem.NATIVE_DEBUG,
                ConsoleItem.CLOSE_DEBUG,
            )
        }

        @SuppressLint("SetTextI18n")
        private fun initHeader() {
            // With no moduleInfo or manifest the string template prints null as the id.
            findViewById<TextView>(R.id.tv_panel_module_id).text =
                "小程序ID：${moduleInfo?.mppManifest?.moduleId}"
            findViewById<TextView>(R.id.tv_panel_cancel).setOnClickListener {
                listener()
            }
            initFunctionList()
        }

        private fun initFunctionList() {
            val functionListView = findViewById<RecyclerView>(R.id.rv_panel_fun_list)
            val llm = LinearLayoutManager(activity).apply {
                setOrientation(RecyclerView.HORIZONTAL)
            }
            functionListView.layoutManager = llm
            // The item listener is set inside apply before the adapter is attached, so no bound
            // row can reach the lateinit listener unset.
            val adapter = FunctionAdapter(getFunListWithType()).apply {
                setOnItemClickListener {
                    // Dismisses the sheet first, then runs the chosen action against the host
                    // activity.
                    this@PanelView.listener()
                    when (it) {
                        ConsoleItem.DETAIL -> {
                            // Serializes the whole ModuleInfo with JsonUtil and hands it to the
                            // info screen; with no module info only a toast is shown.
                            moduleInfo?.also { nonNullModuleInfo ->
                                val moduleJsonNode = JsonUtil.toJson(nonNullModuleInfo)
                                MiniProgramInfoActivity.navigate(context, moduleJsonNode)?.start()
                            } ?: ToastUtil.show(context, "当前小程序信息为 null")
                        }
                        ConsoleItem.SWITCH_VERSION -> {
                            // Package name, version name and module id go as a query string to a
                            // fixed destination, with the fixed arguments below.
                            val url = "?appId=${AppUtils.getAppPackageName()}&appVersion=${AppUtils.getAppVersionName()}&moduleId=${
                                moduleInfo?.mppManifest?.moduleId
                            }"
                            val destinationId = "grape_module_setting-grape_setting_demo"
                            MiniProgramActivity.navigate(
                                context,
                                destinationId,
                                url,
                                "dev",
                                ""
                            )?.start()
                        }
                        ConsoleItem.REBOOT -> {
                            // reload exists only on MiniProgramActivity; in any other activity
                            // this item does nothing.
                            if (activity is MiniProgramActivity) {
                                activity.reload()
                            }
                        }
                        ConsoleItem.CLOSE -> {
                            // Finishes the host activity; the floating button itself is not
                            // removed here.
                            activity.finish()
                        }

                        ConsoleItem.X5_DEBUG -> {
                            val url = "http://debugx5.qq.com"
                            WebViewActivity.navigate(activity, url)?.start()
                        }
                        ConsoleItem.NATIVE_DEBUG -> {
                            LogActivity.navigate(activity)?.start()
                        }
                        ConsoleItem.CLOSE_DEBUG -> {
                            // Only the setting changes now; as the toast says, it takes effect on
                            // the next app start.
                            ToastUtil.show(activity, "已关闭调试模式，下次启动 App 生效")
                            WebViewInitializer.setX5Enabled(false)
                        }
                    }
                }
            }
            functionListView.adapter = adapter
        }

        inner class FunctionAdapter(
            private val items: Array<ConsoleItem>
        ) : RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder>() {

            /**
             * Set once by initFunctionList before binding; each row calls it with its own item.
             */
            lateinit var listener: (item: ConsoleItem) -> Unit

            fun setOnItemClickListener(listener: (ConsoleItem) -> Unit) {
                this.listener = listener
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): FunctionViewHolder {
                val view =
                    LayoutInflater.from(this@PanelView.context).inflate(
                        R.layout.layout_fun_item,
                        parent,
                        false
                    )
                return FunctionViewHolder(view)
            }

            override fun onBindViewHolder(holder: FunctionViewHolder, position: Int) {
                val funTypeItem: ConsoleItem = items[position]
                holder.nameView.text = funTypeItem.label
                holder.iconView.setImageResource(funTypeItem.iconRes)
                with(holder.itemView) {
                    // The click listener is reset on every bind so a recycled row reports the item
                    // now at its position.
                    setOnClickListener {
                        listener(funTypeItem)
                    }
                }
            }

            override fun getItemCount(): Int {
                return items.size
            }

            /**
             * Looks up the label and icon views once per holder so binding only sets their
             * content.
             */
            inner class FunctionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val nameView: TextView = itemView.findViewById(R.id.tv_fun_item_name)
                val iconView: ImageView = itemView.findViewById(R.id.iv_fun_item_icon)
            }
        }
    }
}
