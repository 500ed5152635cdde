// Stand-in for GPrinter's SDK class com.gprinter.command.CpclCommand (served by no registry): builds
// a CPCL label as the bytes a CPCL printer reads, one command a line, text in GB2312. Only the
// members this project calls.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class CpclCommand {
    public enum TEXT_FONT {
        FONT_0("0 0"); // font 0, size 0
        final String value;
        TEXT_FONT(String value) { this.value = value; }
    }

    public enum BOLD {
        ON("1"), OFF("0");
        final String value;
        BOLD(String value) { this.value = value; }
    }

    public enum COMMAND {
        BARCODE("BARCODE");
        final String value;
        COMMAND(String value) { this.value = value; }
    }

    public enum CPCLBARCODETYPE {
        CODE128("128");
        final String value;
        CPCLBARCODETYPE(String value) { this.value = value; }
    }

    public enum BARCODERATIO {
        Point0("0"); // wide to narrow bar ratio 1.5:1
        final String value;
        BARCODERATIO(String value) { this.value = value; }
    }

    private static final Charset CHARSET = Charset.forName("GB2312");
    private final Vector<Byte> command = new Vector<>();

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(CHARSET)) command.add(b);
    }

    /** Label header: offset 0, 200 x 200 dpi, height in dots, quantity. */
    public void addInitializePrinter(int height, int qty) {
        add("! 0 200 200 " + height + " " + qty);
    }

    public void addBox(int x0, int y0, int x1, int y1, int width) {
        add("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addLine(int x0, int y0, int x1, int y1, int width) {
        add("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public void addText(TEXT_FONT font, int x, int y, String text) {
        add("TEXT " + font.value + " " + x + " " + y + " " + text);
    }

    public void addSetmag(int w, int h) {
        add("SETMAG " + w + " " + h);
    }

    public void addSetbold(BOLD bold) {
        add("SETBOLD " + bold.value);
    }

    /** Prints the data under the following barcodes in font, size 0, offset dots below. */
    public void addBarcodeText(int font, int offset) {
        add("BARCODE-TEXT " + font + " 0 " + offset);
    }

    public void addBarcode(COMMAND command, CPCLBARCODETYPE type, int width, BARCODERATIO ratio, int height,
                           int x, int y, String text) {
        add(command.value + " " + type.value + " " + width + " " + ratio.value + " " + height + " " + x + " " + y + " " + text);
    }

    public void addPrint() {
        add("PRINT");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
