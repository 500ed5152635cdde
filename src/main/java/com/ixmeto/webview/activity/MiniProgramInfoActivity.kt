/*
 * Shows the details of one ModuleInfo as a sectioned list. navigate passes the module info as JSON
 * in an intent extra, and initView parses it back and flattens it into title, label and resource
 * rows. InfoAdapter then renders each row with a layout chosen by that row's type. Each row class
 * reports one of the three type constants, and the adapter relies on this pairing both to pick the
 * layout and to cast the item when binding. The list is built once and is not changed afterward.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.webview.Anim
import com.ixmeto.webview.R.id as Id
import com.ixmeto.webview.R.layout as Layout
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityMiniProgramInfoBinding
import com.ixmeto.webview.plugin.PluginHost

import lib.common.core.config.theme.ThemeColors
import lib.common.core.base.BaseActivity
import lib.common.core.util.JsonUtil
import lib.common.core.util.LogUtil
import lib.common.core.util.result.ActivityResultCall
import lib.common.core.util.result.ActivityResultData
import lib.common.core.util.result.ActivityResultRequester

class MiniProgramInfoActivity : BaseActivity(), PluginHost {

    companion object {
        /**
         * Stores the JSON under the key that initView reads back. A plain Context needs
         * FLAG_ACTIVITY_NEW_TASK and gets null back; an Activity gets the call from
         * ActivityResultRequester.startForResult with request code 999.
         */
        fun navigate(
            context: Context,
            infoJson: String,
        ): ActivityResultCall<ActivityResultData>? {
            LogUtil.log("MiniProgramInfoActivity infoJson:${infoJson}")
            val intent = Intent(context, MiniProgramInfoActivity::class.java)
            intent.putExtra("key_mini_app_module_info", infoJson)
            if (context !is Activity) {
                LogUtil.log("MiniProgramInfoActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            } else {
                return ActivityResultRequester(context).startForResult(intent, 999)
            }
        }
    }

    /**
     * These three values serve as the RecyclerView view types. Each item class returns one of them
     * and onCreateViewHolder switches on them, so they must stay distinct.
     */
    private val titleType: Int = 0

    private val labelType: Int = 1

    private val resourceType: Int = 2

    private val binding: ActivityMiniProgramInfoBinding by lazy {
        ActivityMiniProgramInfoBinding.inflate(layoutInflater)
    }

    override fun getContentView(): View {
        return binding.root
    }

    override fun initView() {
        // If the extra is missing, an empty string is passed to JsonUtil in its place.
        val infoJson: String? = intent.getStringExtra("key_mini_app_module_info")
        val moduleInfo: ModuleInfo = JsonUtil.fromJson(
            infoJson ?: "",
            object : TypeToken<ModuleInfo>() {
            }.type
        ) as ModuleInfo
        // Rows are added in a fixed order: a basic-info title, eight label rows, a resource-map
        // title, and then one resource row per map entry, in the map's iteration order.
        val resultList = ArrayList<InfoItem>()
        resultList.add(TitleItem("基础信息"))
        // A null manifest, or a null field inside it, is shown as an empty string instead of
        // failing.
        resultList.add(LabelItem("ID", moduleInfo.mppManifest?.moduleId ?: ""))
        resultList.add(LabelItem("环境", moduleInfo.mppManifest?.env ?: ""))
        resultList.add(LabelItem("版本", moduleInfo.mppManifest?.version ?: ""))
        resultList.add(LabelItem("入口地址", moduleInfo.mppManifest?.entryUrl ?: ""))
        resultList.add(LabelItem("MD5", moduleInfo.mppManifest?.md5 ?: ""))
        // A missing strategy counts as 0 and reads as 强更; any other value, for example 1, reads as
        // 静默.
        val updateStrategy =
            if ((moduleInfo.mppManifest?.upgradeStrategy ?: 0) == 0)
                "强更" else "静默"
        resultList.add(LabelItem("更新策略", updateStrategy))
        // Only an explicit true shows 是; both false and null show 否.
        val builtIn = if (moduleInfo.mppManifest?.builtIn == true)
            "是" else "否"
        resultList.add(LabelItem("是否内置", builtIn))
        resultList.add(LabelItem("更新日志", moduleInfo.mppManifest?.changelog ?: ""))
        resultList.add(TitleItem("正在使用的资源映射"))
        // A null map adds no rows, which leaves the resource section as just its title.
        moduleInfo.activeResourceMap?.entries?.forEach {
            val netPath = it.key
            val localPath = it.value
            resultList.add(ResourceItem(netPath, localPath))
        }
        binding.rvMiniProgramInfoList.layoutManager = LinearLayoutManager(this)
        binding.rvMiniProgramInfoList.adapter = InfoAdapter(resultList)

    }

    override fun isImmersion(): Boolean = false

    override fun provideWebView(): XSWebView = XSWebView(this)

    override fun provideActivity(): BaseActivity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(Anim.anim_right_in, Anim.anim_stay)
        super.onCreate(savedInstanceState)
        binding.xsToolbar.setToolbarColor(ThemeColors.toolbarColor())
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setTitle("小程序详情")

    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(Anim.anim_stay,Anim.anim_right_out)
    }


    /**
     * Each row reports its view type, so the adapter can pick the matching layout and holder for
     * it.
     */
    interface InfoItem {
        fun getItemType() : Int
    }

    inner class TitleItem(title: String) : InfoItem {
        val title: String = title

        override fun getItemType(): Int {
            return titleType
        }
    }

    inner class LabelItem(label: String, content: String) : InfoItem {
        val label = label

        val content = content

        override fun getItemType(): Int {
            return labelType
        }
    }

    inner class ResourceItem(resNet: String, resLocal: String) : InfoItem {

        val netPath = resNet

        val localPath = resLocal

        override fun getItemType(): Int {
            return resourceType
        }
    }

    inner class InfoAdapter(list: ArrayList<InfoItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val items: ArrayList<InfoItem> = list

        /**
         * Returns the item's own type constant, which RecyclerView then passes to
         * onCreateViewHolder as viewType.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].getItemType()
        }

        /**
         * Any unrecognized type falls back to the title layout and holder, so every row still gets
         * a view.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                titleType -> {
                    val itemView =
                        LayoutInflater.from(this@MiniProgramInfoActivity).inflate(Layout.layout_info_title_item, parent, false)
                    TitleHolder(itemView)
                }
                labelType -> {
                    val itemView =
                        LayoutInflater.from(this@MiniProgramInfoActivity).inflate(Layout.layout_info_label_item, parent, false)
                    LabelHolder(itemView)
                }
                resourceType -> {
                    val itemView =
                        LayoutInflater.from(this@MiniProgramInfoActivity).inflate(Layout.layout_info_res_item, parent, false)
                    ResourceHolder(itemView)
                }
                else -> {
                    val itemView =
                        LayoutInflater.from(this@MiniProgramInfoActivity).inflate(Layout.layout_info_title_item, parent, false)
                    TitleHolder(itemView)
                }
            }
        }

        /**
         * The holder class was chosen from the type of the item at this position, so for the three
         * item classes here each cast below matches its item. For example, a title row always
         * binds a TitleItem into a TitleHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is TitleHolder -> {
                    holder.titleText.text = (items[position] as TitleItem).title
                }

                is LabelHolder -> {
                    holder.labelView.text = (items[position] as LabelItem).label
                    holder.contentView.text = (items[position] as LabelItem).content
                }

                is ResourceHolder -> {
                    holder.netView.text = (items[position] as ResourceItem).netPath
                    holder.localView.text = (items[position] as ResourceItem).localPath
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }


        /**
         * Each holder looks up its text views once when it is created, and onBindViewHolder only
         * sets text on them.
         */
        inner class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleText: AppCompatTextView = itemView.findViewById(Id.tv_mini_program_info_title)
        }

        inner class LabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val labelView: AppCompatTextView = itemView.findViewById(Id.tv_mini_program_info_label)

            val contentView: AppCompatTextView = itemView.findViewById(Id.tv_mini_program_info_content)

        }

        inner class ResourceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val netView: AppCompatTextView = itemView.findViewById(Id.tv_mini_program_info_net)

            val localView: AppCompatTextView = itemView.findViewById(Id.tv_mini_program_info_local)

        }

    }

}
