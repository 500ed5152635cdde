/*
 * Shows the native log entries from LogUtil in a list that opens at its last row, lets the user
 * filter them by typed text or switch to LogUtil's warning query, and copies an entry to the
 * clipboard when tapped. onCreate builds a LogAdapter from LogUtil.queryLogs() and then attaches
 * the filter, switch and scroll-button listeners. Each of these listeners re-queries LogUtil,
 * hands the result to LogAdapter.setLogs, which redraws every row, and moves through the shared
 * layoutManager.
 */
package com.ixmeto.webview.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixmeto.webview.Anim
import com.ixmeto.webview.R.id as Id
import com.ixmeto.webview.R.layout as Layout
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityLogBinding
import com.ixmeto.webview.plugin.PluginHost

import lib.common.core.config.theme.ThemeColors
import lib.common.core.base.BaseActivity
import lib.common.core.util.LogEntry
import lib.common.core.util.LogLevel
import lib.common.core.util.LogUtil
import lib.common.core.util.ToastUtil
import lib.common.core.util.result.ActivityResultCall
import lib.common.core.util.result.ActivityResultData
import lib.common.core.util.result.ActivityResultRequester

class LogActivity : BaseActivity(), PluginHost {

    companion object {
        /**
         * Opens the log screen from any context. A plain Context needs FLAG_ACTIVITY_NEW_TASK to
         * start an activity, and this path returns null; an Activity gets back the call from
         * ActivityResultRequester.startForResult with request code 999.
         */
        fun navigate(
            context: Context
        ): ActivityResultCall<ActivityResultData>? {
            val intent = Intent(context, LogActivity::class.java)
            if (context !is Activity) {
                LogUtil.log("LogActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            } else {
                return ActivityResultRequester(context).startForResult(intent, 999)
            }
        }
    }

    /**
     * Inflated on first access; getContentView hands out its root, and onCreate reads its child
     * views after super.onCreate.
     */
    private val binding: ActivityLogBinding by lazy {
        ActivityLogBinding.inflate(layoutInflater)
    }

    override fun getContentView(): View {
        return binding.root
    }

    override fun initView() {
    }

    override fun isImmersion(): Boolean = false

    /**
     * Each call builds a new XSWebView bound to this activity.
     */
    override fun provideWebView(): XSWebView = XSWebView(this)

    override fun provideActivity(): BaseActivity = this

    override fun initListener() {
    }

    override fun initData() {
    }

    /**
     * Assigned in onCreate before the filter, switch and bottom-button listeners that scroll
     * through it are attached.
     */
    private lateinit var layoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(Anim.anim_right_in, Anim.anim_stay)
        super.onCreate(savedInstanceState)
        binding.xsToolbar.setToolbarColor(ThemeColors.toolbarColor())
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setTitle("原生日志")

        val adapter = LogAdapter(LogUtil.queryLogs())
        layoutManager = LinearLayoutManager(this@LogActivity)
        // Stacking from the end makes the list open scrolled to its last entry rather than its
        // first.
        layoutManager.setStackFromEnd(true)
        binding.rvLog.layoutManager = layoutManager
        binding.rvLog.adapter = adapter
        // 过滤日志
        binding.etLog.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // On each edit, the typed text is run through the warning query while the switch is
            // on, and through the full query otherwise; the list then jumps to its last row.
            // Int.MIN_VALUE is LinearLayoutManager's invalid-offset value, so the manager places
            // that row by its own stack-from-end alignment.
            override fun afterTextChanged(s: Editable?) {
                val queryList = if (binding.swLog.isChecked) {
                    LogUtil.queryWarnLogs(s.toString())
                } else LogUtil.queryLogs(s.toString())
                adapter.setLogs(queryList)
                layoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
            }

        })
        binding.swLog.isChecked = false
        // The filter box is cleared first, so after a toggle the list shows the whole log or the
        // whole warning log, not the old filtered text.
        binding.swLog.setOnCheckedChangeListener { buttonView, isChecked ->
            binding.etLog.setText("")
            val resultList = if (isChecked) {
                LogUtil.queryWarnLogs()
            } else LogUtil.queryLogs()
            layoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
            adapter.setLogs(resultList)
        }
        // ↑↓
        binding.ivTop.setOnClickListener {
            binding.rvLog.scrollToPosition(0)
        }
        // stopScroll halts any fling already in progress, so it cannot carry the list away from
        // the last row after the jump.
        binding.ivBottom.setOnClickListener {
            binding.rvLog.stopScroll()
            layoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
        }

    }

    /**
     * The exit animation is set after super.finish so that it replaces the default closing
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(Anim.anim_stay,Anim.anim_right_out)
    }

    inner class LogAdapter(list: List<LogEntry>) : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

        private var logs = list

        /**
         * Replaces the list reference and redraws every row, because a new query result comes with
         * no per-item change information.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setLogs(list: List<LogEntry>) {
            logs = list
            notifyDataSetChanged()
        }

        inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val root = itemView;
            val logText: TextView = itemView.findViewById(Id.tv_log)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            val itemView =
                LayoutInflater.from(this@LogActivity).inflate(Layout.layout_log_item, parent, false);
            return LogViewHolder(itemView)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            val log = logs[position]
            // Long messages are cut for display: an 800-character message shows its first 500
            // characters plus ten dots, 510 characters in all. A message of exactly 500 characters
            // is shown whole.
            if (log.message.length > 500) {
                holder.logText.text = log.message.substring(0, 500) + ".".repeat(10)
            } else {
                holder.logText.text = log.message
            }
            // Each log level gets its own text color; because the when is used as a value, it must
            // cover every LogLevel.
            val logColor = when (log.level) {
                LogLevel.INFO -> {
                    // 蓝色
                    Color.parseColor("#00007F")
                }
                LogLevel.WARN -> {
                    // 黄色
                    Color.parseColor("#C7AB1A")
                }
                LogLevel.DEBUG -> {
                    // 黑色
                    Color.parseColor("#343B54")
                }
                LogLevel.ERROR -> {
                    // 红色
                    Color.parseColor("#7F0000")
                }
            }
            holder.logText.setTextColor(logColor)
            // A tap copies the full, untruncated message. The clipboard service is fetched twice,
            // once for the null check and once for the cast; a null service shows the failure
            // toast instead.
            holder.root.setOnClickListener {
                // 获取剪贴板管理器：
                val cm = if (applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                    applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                }  else null

                if (cm != null) {
                    // 创建普通字符型ClipData
                    val mClipData = ClipData.newPlainText("ExampleShop", log.message)
                    // 将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(mClipData)
                    ToastUtil.show(applicationContext, "复制成功")
                } else {
                    ToastUtil.show(applicationContext, "获取剪切板管理器失败")
                }
            }
        }

        override fun getItemCount(): Int {
            return logs.size
        }


    }


}
