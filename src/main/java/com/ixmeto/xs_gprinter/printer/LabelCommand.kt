package com.ixmeto.xs_gprinter.printer

import com.gprinter.command.CpclCommand
import java.util.Vector

/**
 * Width and height go straight to command.addInitializePrinter before anything is drawn.
 */
class LabelCommand(width: Int, height: Int) {

    private val command: CpclCommand = CpclCommand()

    init {
        command.addInitializePrinter(width, height)
    }

    // 每次读取都会先调用 command.addPrint()，再返回全部指令
    val commandBytes: Vector<Byte>
        get() {
            command.addPrint()
            return command.getCommand()
        }

    fun getCommand(): CpclCommand {
        return command
    }
}
