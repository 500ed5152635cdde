/*
 * Integer identifiers for two configuration resources, held as compile-time constants.
 */
package app.printer.res;

public final class ConfigIds {
    public static final int baudrate = 0x7f030000;
    public static final int str_interf_type = 0x7f030001;
}
