/*
 * A plugin that drives a native toolbar, bound first and then initialised.
 */
package com.ixmeto.webview.plugin

import com.ixmeto.library.view.XsToolBar

/**
 * 与原生标题栏交互的接口
 */
interface ToolBarPlugin {
    fun bindToolBar(toolBar: XsToolBar)
    fun init()
}
