package com.ixmeto.xs_gprinter.printer

import java.util.Vector

/**
 * Width and height go straight to command.b before anything is drawn.
 */
class LabelCommand(width: Int, height: Int) {

    private val command: g.h.a.a = g.h.a.a()

    init {
        val width1 = width
        command.b(width1, height)
    }

    // 每次读取都会先调用 command.a()，再返回全部指令
    val commandBytes: Vector<Byte>
        get() {
            command.a()
            return command.b()
        }

    fun getCommand(): g.h.a.a {
        return command
    }
}
