/*
 * Bridges a Flutter method channel named "xs_tsc_printer" to two label-printer clients: a Wi-Fi
 * one (PrinterActivity) and a Bluetooth one (LabelPrinter). onMethodCall dispatches each call by
 * name. Slow connect, status and print work runs on a new thread, and the reply is posted back
 * through activity.runOnUiThread. Printing decodes the image bytes, can fill the background,
 * stores the bitmap on the printer under a file name, then sends label setup, a PUTPNG naming that
 * file, and a print command. Bluetooth selection lists bonded devices in a dialog and answers with
 * the chosen address.
 */
package com.ixmeto.xs_tsc_printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.widget.Toast
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import printer.client.LabelPrinter
import printer.client.PrinterActivity
import kotlin.concurrent.thread

class TscPrinterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Set in onAttachedToEngine; onDetachedFromEngine only removes its handler.
     */
    private lateinit var channel: MethodChannel
    /**
     * Assigned only in onAttachedToActivity and never cleared. It supplies the context for toasts,
     * intents and dialogs, and the thread for posting replies, so a call before attachment throws
     * on this lateinit field.
     */
    private lateinit var activity: Activity

    /**
     * One client per transport, shared by every call, so the connection opened by a connect call
     * is the one later status, print and close calls use.
     */
    val wifiPrinter = PrinterActivity()  // wifi打印对象
    val blePrinter = LabelPrinter()  // 蓝牙打印对象

    companion object {
        // Click handler for the device dialog: which indexes list, whose order matches the names
        // shown, so list[which]["BDAddress"] is the clicked device's address, sent back as the
        // string result.
        private fun onBluetoothDeviceSelected(list:ArrayList<HashMap<String, String>>, result: MethodChannel.Result, di: DialogInterface, which: Int){
            val selectedItem = list[which]
            val macAddress = selectedItem["BDAddress"]
            result.success(macAddress)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_tsc_printer")
        channel.setMethodCallHandler(this)
    }

    /**
     * Unknown names reach notImplemented; every other branch answers result exactly once, either
     * directly or from a worker thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "demo"->{
                // 启动第二个页面 MainActivity
                val intent = Intent(activity, MainActivity::class.java)
                activity.startActivity(intent)
            }

            // 已连接蓝牙
            "isBleConnected" -> {
                // The status is compared with the exact string "Ready"; any other value reports
                // false. This branch has no catch, so an exception here sends no reply.
                thread {
                    val status = blePrinter.readStatus();
                    activity.runOnUiThread {
                        result.success(status == "Ready")
                    }
                }
            }

            // 已连接wifi
            "isWifiConnected" -> {
                // 在非 UI 线程中执行耗时操作
                thread {
                    Log.e("XsTscPrintPlugin", "isWifiConnected ======> startCheck")
                    try {
                        // 10 is passed through to readStatus. Only the exact value "-1" counts as
                        // disconnected, so any other string reports true.
                        val printStatus = wifiPrinter.readStatus(10)
                        Log.e("XsTscPrintPlugin", "isWifiConnected ======> printStatus:$printStatus")

                        val status = (printStatus != "-1")
                        Log.e("XsTscPrintPlugin", "isWifiConnected ======> status:$status")

                        // 在 UI 线程中更新 UI
                        activity.runOnUiThread {
                            result.success(status)
                        }
                    } catch (e: Exception) {
                        Log.e("hhh---","isWifiConnected error");
                        e.printStackTrace();
                        activity.runOnUiThread {
                            result.success(false)
                        }
                    }
                }
            }


            // 选择蓝牙
            "selectBleDevice" -> {
                showBleDeviceList(result)
            }

            // 连接蓝牙打印机
            "connectBlePrinter" -> {
                val macAddress = call.argument<String>("macAddress")

                // A missing or blank address shows a toast and answers "-1" without starting a
                // thread; return leaves onMethodCall.
                if(macAddress.isNullOrBlank()) {
                    Toast.makeText(activity,"请先连接蓝牙", Toast.LENGTH_SHORT).show()
                    result.success("-1")
                    return;
                }
                try{
                    thread {
                        // Whatever connect returns is sent to Flutter unchanged as the result.
                        var status = blePrinter.connect(macAddress)
                        activity.runOnUiThread {
                            result.success(status)
                        }
                    };
                }catch (e:Exception) {
                    result.success("-1")
                }
            }

            // 连接wifi
            "connectWifiPrinter" -> {
                val ip = call.argument<String?>("ip")
                // An absent port defaults to 9100.
                val port = call.argument<Int>("port") ?: 9100

                Log.e("XsTscPrintPlugin", "connectWifiPrinter ======> ip:$ip")
                Log.e("XsTscPrintPlugin", "connectWifiPrinter ======> port:$port")

                if(ip.isNullOrBlank()) {
                    Toast.makeText(activity,"未设置打印机IP地址", Toast.LENGTH_SHORT).show()
                    result.success("-1")
                    return;
                }

                try{
                    thread {
                        val status = wifiPrinter.connect(ip, port)
                        Log.e("XsTscPrintPlugin", "connectWifiPrinter ======> status:$status")
                        activity.runOnUiThread {
                            result.success(status)
                        }
                    };
                }catch (e:Exception) {
                    result.success("-1")
                }
            }

            // 断开蓝牙
            "closeBleConnect" -> {
                try{
                    // Runs on the calling thread with 1000 passed to disconnect, and its return
                    // value is the reply; an exception answers "-1".
                    result.success(blePrinter.disconnect(1000))
                }catch (e:Exception) {
                    result.success("-1")
                }
            }
            // 断开wifi
            "closeWifiConnect" -> {
                try{
                    // Same as the Bluetooth close, with 600 passed to disconnect.
                    val status = wifiPrinter.disconnect(600)
                    Log.e("XsTscPrintPlugin", "closeWifiConnect ======> status:$status")
                    result.success(status)
                }catch (e:Exception) {
                    result.success("-1")
                }
            }

            // wifi打印
            "wifiPrint" -> {
                printViaWifi(call, result)
            }

            // 蓝牙打印
            "blePrint" -> {
                printViaBle(call, result)
            }
            // 不识别的方法名
            else -> {
                result.notImplemented()
            }
        }
    }

    // 打印图片
    private  fun printViaBle(call: MethodCall, result: MethodChannel.Result){
        // Bluetooth defaults: image at 15,15, gap 2 mm, label 80 x 60 mm, image sized 620 x 460.
        val byteArray: ByteArray? = call.argument<ByteArray>("image")  // 图片二进制

        val printImageX: Int = call.argument<Int>("x")?: 15;  // 打印图像位置x
        val printImageY = call.argument<Int>("y")?: 15; //打印图像位置y

        val gap = call.argument<Int>("gap")?: 2;                    // 标签间隙
        val lablelWidth = call.argument<Int>("labelWidth")?: 80;    // 标签纸长
        val lablelHeight = call.argument<Int>("labelHeight")?: 60;  // 标签纸高


        val imageWidth = call.argument<Int>("imageWidth")?: 620;  // 打印图片宽 default ==> 620
        val imageHeight = call.argument<Int>("imageHeight")?: 460;  // 打印图片高 default ==> 460
        // Only the presence of this value matters: any non-blank string makes the fill below use
        // fixed white, whatever colour it names.
        val imageBackgroundColor = call.argument<String>("imageBackgroundColor"); //打印图片背景色（hex值）


        // A null image answers false at once, before any thread starts.
        if(byteArray == null){
            Toast.makeText(activity,"图片为空", Toast.LENGTH_SHORT).show()
            result.success(false)
            return
        }
        // Decoding and the Bluetooth sends run on a worker thread; replies are posted back.
        thread {
            try{
                var bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                    byteArray.size)

                if (!imageBackgroundColor.isNullOrBlank()){
                    // 设置白色背后
                    bitmap = BackgroundFill.fill(Color.parseColor("#FFFFFF"), bitmap);
                }
                ///路径xs.png
                blePrinter.downloadBitmap(bitmap, imageWidth, imageHeight, "xs.png", true)
                // The buffer is cleared before setup is written. With defaults the first lines are
                // "SIZE 80 mm, 60 mm" and "GAP 2 mm, 0 mm", each ending in CRLF.
                blePrinter.clearBuffer();
                blePrinter.write("SIZE ${lablelWidth} mm, ${lablelHeight} mm\r\n" +
                        "GAP ${gap} mm, 0 mm\r\n" +
                        "DIRECTION 0,0\r\n" +
                        "REFERENCE 0,0\r\n" +
                        "OFFSET 0 mm\r\n" +
                        "SET REWIND OFF\r\n" +
                        "SET PEEL OFF\r\n" +
                        "SET CUTTER OFF\r\n" +
                        "SET PARTIAL_CUTTER OFF\r\n");
                // The file name must be the one passed to downloadBitmap, "xs.png", so the
                // printer finds the stored image.
                blePrinter.write("PUTPNG ${printImageX},${printImageY},\"xs.png\"\r\n");
                // The return values of write and sendPrint are not checked here, so true is
                // reported whenever none of these calls throws. Any exception answers false with a
                // toast on the main thread.
                blePrinter.sendPrint(1,1);

                activity.runOnUiThread { result.success(true) }
            }catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity,"打印失败，请检查打印机是否已正确连接", Toast.LENGTH_SHORT).show()
                    result.success(false)
                }
            }
        }

    }

    // wifi打印
    private fun printViaWifi(call: MethodCall, result: MethodChannel.Result) {
        Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint start")

        val byteArray: ByteArray? = call.argument<ByteArray>("image")  // 图片二进制

        // Wi-Fi defaults differ from Bluetooth: image at 0,0 and sized 920 x 685; gap and label
        // size are the same.
        val printImageX: Int = call.argument<Int>("x") ?: 0 // 打印图像位置x
        val printImageY = call.argument<Int>("y")?: 0 //打印图像位置y

        val gap = call.argument<Int>("gap")?: 2 // 标签间隙gap值
        val lablelWidth = call.argument<Int>("labelWidth")?: 80 // 标签纸长
        val lablelHeight = call.argument<Int>("labelHeight")?: 60 // 标签纸高

        val imageWidth = call.argument<Int>("imageWidth")?: 920 // 打印图片的宽
        val imageHeight = call.argument<Int>("imageHeight")?: 685 // 打印图片的高
        val imageBackgroundColor = call.argument<String>("imageBackgroundColor"); //打印图片背景色（hex值）

        if (byteArray == null) {
            Toast.makeText(activity, "图片为空", Toast.LENGTH_SHORT).show()
            result.success(false)
            return
        }

        thread {
            try {
                var bitmap = BitmapFactory.decodeByteArray(byteArray, 0,byteArray.size)

                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint image${byteArray.size}")
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint bitmap${bitmap?.byteCount}")

                if (!imageBackgroundColor.isNullOrBlank()){
                    // 设置白色背后
                    bitmap = BackgroundFill.fill(Color.parseColor("#FFFFFF"), bitmap);
                }

                // The dithered bitmap is stored as "TEST.PNG", the name the PUTPNG command below
                // must repeat.
                wifiPrinter.downloadDitheredBitmap(
                    bitmap,
                    imageWidth,
                    imageHeight,
                    "TEST.PNG",
                    true
                )
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint DownloadPNG")


                // trimIndent strips the shared indent and the leading and trailing blank lines.
                // The whitespace-only line after the last command stays and leaves a final
                // newline, so the last command is terminated. Lines are joined with \n rather than
                // CRLF, and DIRECTION here is 1,0 where Bluetooth uses 0,0.
                val setupCommands = """
        SIZE $lablelWidth mm, $lablelHeight mm
        GAP $gap mm, 0 mm
        DIRECTION 1,0
        REFERENCE 0,0
        OFFSET 0 mm
        SET REWIND OFF
        SET PEEL OFF
        SET CUTTER OFF
        SET PARTIAL_CUTTER OFF
        
            """.trimIndent()
                // sendText returning "1" is taken as success. Any other value answers false, and
                // return@thread ends only the worker lambda. Commands already sent stay sent, so a
                // failure at a later step follows a partial setup.
                if (wifiPrinter.sendText(setupCommands) != "1") {
                    activity.runOnUiThread {
                        Log.e("XsTscPrintPlugin", "打印发送指令1失败，请检查打印机是否已正确连接")
                        result.success(false)
                    }
                    return@thread
                }
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint sendcommand1")

                val putPngCommand = "PUTPNG ${printImageX},${printImageY},\"TEST.PNG\"\r\n"
                if (wifiPrinter.sendText(putPngCommand) != "1") {
                    activity.runOnUiThread {
                        Log.e("XsTscPrintPlugin", "打印发送指令2失败，请检查打印机是否已正确连接")
                        result.success(false)
                    }
                    return@thread
                }
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint sendcommand2")

                // PRINT 1,1 prints the label, and CLS then clears the image buffer for the next
                // job.
                val printCommands = "PRINT 1,1\r\n" + "CLS\r\n"

                if (wifiPrinter.sendText(printCommands) != "1") {
                    activity.runOnUiThread {
                        Log.e("XsTscPrintPlugin", "打印标签失败，请检查打印机是否已正确连接")
                        result.success(false)
                    }
                    return@thread
                }
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint printlabel")

                // 成功
                activity.runOnUiThread {
                    Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint success")
                    result.success(true)
                }

            } catch (e: Exception) {
                Log.e("XsTscPrintPlugin", "wifi打印 ======> wifiPrint error:$e")
                activity.runOnUiThread {
                    Toast.makeText(activity, "打印失败，请检查打印机是否已正确连接\n$e", Toast.LENGTH_SHORT).show()
                    result.success(false)
                }
            }
        }
    }

    /**
     * Only the channel handler is removed; neither printer connection is closed here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun showBleDeviceList(result: MethodChannel.Result)  {
        // getDefaultAdapter returns null on hardware without Bluetooth, which leads to the first
        // branch.
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //确认开启蓝牙
        if (mBluetoothAdapter == null) {
            //设备不支持蓝牙
            Toast.makeText(activity, "不支持蓝牙", Toast.LENGTH_LONG).show()
            result.success(null) // 把数据传回给flutter层
            return
        } else if (!mBluetoothAdapter.isEnabled) {
            //蓝牙未开启，打开蓝牙
            Toast.makeText(activity, "蓝牙未打开，请前往设置页中开启蓝牙选项", Toast.LENGTH_LONG).show()
            // Asks the system to enable Bluetooth with request code 2 but does not wait for the
            // outcome. Flutter gets null at once and must call again once Bluetooth is on.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 打开蓝牙的请求码设为2
            activity.startActivityForResult(enableBtIntent, 2);

            result.success(null) // 把数据传回给flutter层
            return
        }

        //获取配对的蓝牙设备
        val mPairedDevices = mBluetoothAdapter.getBondedDevices();
        // Only already-bonded devices are offered; no discovery scan is run, so an empty bond list
        // answers null.
        if (mPairedDevices.size <= 0) {
            //未配对蓝牙设备
            Toast.makeText(activity, "未连接任何蓝牙设备", Toast.LENGTH_LONG).show()
            result.success(null) // 把数据传回给flutter层
            return
        }

        //获取设备名称和地址
        val list = ArrayList<HashMap<String, String>>()
        for (device in mPairedDevices) {
            val map = HashMap<String, String>()
            map["DeviceName"] = device.name
            map["BDAddress"] = device.address
            list.add(map)
        }

        //把搜到的蓝牙设备显示在对话框中待选择
        val devices = list.map { it["DeviceName"] ?: "" }
        showDeviceDialog(activity,devices) { dialog, which ->
            onBluetoothDeviceSelected(list, result, dialog, which)
        }
    }

    /**
     * The detach and reattach callbacks do nothing, so activity keeps pointing at the last
     * attached Activity.
     */
    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
}
