/*
 * Turns a map of delivery fields into CPCL printer bytes for one pickup label. buildLabel reads
 * the fields and draws into a LabelCommand: a border, text rows, a dashed divider, a Code 128
 * barcode and a print-time line. It then reads commandBytes once, which appends the print command
 * and returns the whole buffer. Magnification and bold are states in the command stream, so each
 * block that enlarges or bolds text resets them right after its own text.
 */
package com.ixmeto.xs_gprinter.printer

import com.gprinter.command.CpclCommand
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector

object DeliveryLabel {
    
    /**
     * 根据打印数据生成提货标签的打印指令
     * 400 宽度，高度 1
     */
    @JvmStatic
    fun buildLabel(printData: Map<String, Any>): Vector<Byte> {
        // These untyped values are put into strings as they are, so a missing key prints the text
        // null in its row.
        val deliveryDate = printData["deliveryDate"]
        val lineName = printData["lineName"]
        val warehouseBatchNo = printData["warehouseBatchNo"]
        val lineOrderBatchNo = printData["lineOrderBatchNo"]
        // These three casts throw ClassCastException if the map holds a non-String under the key;
        // a missing key gives null.
        val pickGroupName = printData["pickGroupName"] as String?
        val barcode = printData["barcode"] as String?
        val batchOrderTypeDesc = printData["batchOrderTypeDesc"] as String?
        val printer = printData["printer"]
        val printCnt = printData["printCnt"]

        // Height 400 and quantity 1 go to addInitializePrinter before anything else is added to
        // the stream.
        val labelCommand = LabelCommand(400, 1).apply {
            // 绘制边框，坐标和尺寸，粗细（像数）
            getCommand().addBox(0, 10, 530, 390, 1)

            // ▁▁▁▁▁▁▁第-1层信息
            // 提货时间
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 20, 20, "提货日期：$deliveryDate")
            // 【整仓09OY-552批】
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 350, 20, "【整仓${warehouseBatchNo}批】")
            // ▁▁▁▁▁▁▁第-2层信息
            // 层级设置
            getCommand().addSetmag(1, 2) // 倍高和倍宽
            // 反白设置
            getCommand().addSetbold(CpclCommand.BOLD.ON)
            // DG-56059 第01批
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 20, 60, "$lineName 第${lineOrderBatchNo}批")
            // 层级恢复为初始设置
            getCommand().addSetmag(0, 0)
            // 反白设置为-正常模式
            getCommand().addSetbold(CpclCommand.BOLD.OFF)

            // ▁▁▁▁▁▁▁第-3层信息
            // 包装组名，取值前15
            val pickGpNameShow = if (pickGroupName != null && pickGroupName.length > 15) {
                // Keeps the first 15 characters and appends three dots, so a 20-character name
                // becomes 15 + 3 = 18 characters; names of 15 or fewer pass unchanged.
                pickGroupName.replaceRange(15, pickGroupName.length, "...")
            } else {
                pickGroupName
            }
            // 打印包装组名
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 20, 120, pickGpNameShow)

            // ▁▁▁▁▁▁▁第-4层信息
            // 层级设置
            getCommand().addSetmag(1, 2) // 倍高和倍宽
            // 打印批次单类型描述
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 410, 90, batchOrderTypeDesc)
            
            // 层级恢复为初始设置
            getCommand().addSetmag(0, 0)

            // ▁▁▁▁▁▁第5层信息
            // 绘制虚线 (坐标，插入间隔) x：510 20  -20 n条
            // 从510点画到20点，依次减少20像素
            val dotFrom = 510
            val dotTo = 20
            val dotInterval = -20
            // The step is -dotInterval, which is 20, going down: begin takes 510, 490, and so on
            // down to 30 (510 - 24*20), giving 25 segments at y 160, each 10 dots long, so the
            // last one runs from 30 to 40.
            for (begin in dotFrom downTo dotTo step -dotInterval) {
                val end = begin + 10
                getCommand().addLine(begin, 160, end, 160, 1)
            }
            // 二位码放大倍数
            val celSize = 5
            // 插入黑条之间的纠错等级
            val ecc = 4
            // 条码类型
            val codeType = CpclCommand.COMMAND.BARCODE
            // 条码编码类型
            val barcodeType = CpclCommand.CPCLBARCODETYPE.CODE128
            // 窄元素宽度
            val thin = 1
            // 条形码的旋转角度
            val ratio = CpclCommand.BARCODERATIO.Point0
            // 坐标
            val startX = 90
            val startY = 110
            // 条形码的高度
            val height = 180
            // Sent before addBarcode so that its setting is already in the stream when the barcode
            // command follows.
            getCommand().addBarcodeText(celSize, ecc)
            getCommand().addBarcode(codeType, barcodeType, thin, ratio, startX, startY, height, barcode)

            // ▁▁▁▁▁▁▁第-6层信息
            // "打印人：123 第1次打印
            val printCntLabel = "第${printCnt}次打印"
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 20, 320, "打印人：$printer")
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 380, 320, printCntLabel)
            // 打印时间
            val formattedDate =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis())
            // Stamped from the device clock when the label is built; SimpleDateFormat accepts the
            // Long millis as a Number.
            getCommand().addText(CpclCommand.TEXT_FONT.FONT_0, 20, 360, "打印时间：$formattedDate")
        }

        // Read commandBytes once, since each read calls command.addPrint() again.
        return labelCommand.commandBytes
    }

}
