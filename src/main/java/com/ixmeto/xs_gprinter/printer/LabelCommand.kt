package com.ixmeto.xs_gprinter.printer

import com.gprinter.command.CpclCommand
import java.util.Vector

/**
 * Height and quantity go straight to command.addInitializePrinter before anything is drawn.
 */
class LabelCommand(height: Int, quantity: Int) {

    private val command: CpclCommand = CpclCommand()

    init {
        command.addInitializePrinter(height, quantity)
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
