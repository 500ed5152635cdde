/*
 * String resource identifiers held as static final int constants; a caller turns one into text
 * with a lookup such as Activity.getString, as setupModeSpinner in the plugin does for the three
 * mode names. Every constant initializer is copied by the compiler into each class that reads it,
 * so a changed value only takes effect once those users are recompiled. No two fields share a
 * value, so any value maps back to exactly one name.
 */
package app.printer.res;

/**
 * Final, so it cannot be subclassed; every member is static, so nothing here needs an instance.
 */
public final class StringIds {
    /**
     * The fields from here down to str_bluetooth are not in value order, so match a value to its
     * field by searching, not by position.
     */
    public static final int app_name = 0x7f11002a;
    public static final int str_state = 0x7f110155;
    public static final int str_conn_successful = 0x7f110133;
    public static final int str_conn_state_disconnect = 0x7f110132;
    public static final int str_conn_state_connecting = 0x7f110131;
    public static final int cutting = 0x7f110055;
    public static final int connecting = 0x7f110054;
    public static final int connected = 0x7f110053;
    public static final int str_disconn = 0x7f110139;
    public static final int default_mode = 0x7f110056;
    public static final int str_printer_conn_normal = 0x7f110149;
    public static final int str_printer_error = 0x7f11014a;
    public static final int none_bluetooth_device_found = 0x7f1100bd;
    public static final int str_serialport_connect = 0x7f110153;
    public static final int str_print_xml = 0x7f110148;
    public static final int str_stop_continuityprint_success = 0x7f110158;
    public static final int str_synchronous_print = 0x7f110159;
    public static final int str_stop_continuityprint = 0x7f110157;
    public static final int str_disconnect_success = 0x7f11013b;
    public static final int str_print_selftest = 0x7f110147;
    public static final int str_label_print_long_photo = 0x7f110141;
    public static final int str_label_print = 0x7f110140;
    public static final int str_conn_receipt_and_label_continuity_print = 0x7f11012f;
    public static final int str_cpcl_print = 0x7f110137;
    public static final int str_receipt_print = 0x7f110150;
    public static final int disconnect = 0x7f110057;
    public static final int matrix = 0x7f110096;
    public static final int scan = 0x7f110108;
    public static final int bluetooth_device_list = 0x7f110036;
    public static final int title_paired_devices = 0x7f110165;
    public static final int none_paired = 0x7f1100be;
    public static final int scaning = 0x7f110109;
    public static final int title_other_devices = 0x7f110164;
    public static final int none_usb_device = 0x7f1100bf;
    public static final int str_usb = 0x7f11015e;
    public static final int str_wifi = 0x7f110160;
    public static final int str_serialport = 0x7f110152;
    public static final int str_bluetooth = 0x7f110127;
    /**
     * From this line to the end each value is higher than the one before, so a new entry placed
     * out of order is easy to spot.
     */
    public static final int bluetooth_is_close = 0x7f110037;
    public static final int bluetooth_is_not_enabled = 0x7f110038;
    public static final int connect = 0x7f110052;
    /**
     * These four fields take four consecutive values, each one above the last.
     */
    public static final int gprinter001 = 0x7f11005c;
    public static final int gprinter002 = 0x7f11005d;
    public static final int gprinter003 = 0x7f11005e;
    public static final int gprinter004 = 0x7f11005f;
    public static final int init_port_info = 0x7f110080;
    public static final int matrix_tip = 0x7f110097;
    public static final int port = 0x7f110105;
    public static final int select_bluetooth_device = 0x7f11010b;
    public static final int status_bar_notification_info_overflow = 0x7f11010c;
    public static final int str_address = 0x7f110125;
    public static final int str_baudrate = 0x7f110126;
    public static final int str_bluetooth_connect = 0x7f110128;
    public static final int str_cancel = 0x7f110129;
    public static final int str_cann_printer = 0x7f11012a;
    public static final int str_choice_printer_command = 0x7f11012b;
    public static final int str_confirm = 0x7f11012c;
    public static final int str_conn_devices = 0x7f11012d;
    public static final int str_conn_fail = 0x7f11012e;
    public static final int str_conn_state_connected = 0x7f110130;
    public static final int str_connecting = 0x7f110134;
    public static final int str_continuity_count = 0x7f110135;
    public static final int str_continuityprinter = 0x7f110136;
    /**
     * First entry of the list setupModeSpinner builds, so it sits at index 0 there.
     */
    public static final int str_cpclmode = 0x7f110138;
    public static final int str_disconnect = 0x7f11013a;
    public static final int str_enter_print_counts = 0x7f11013c;
    /**
     * Third and last entry of the setupModeSpinner list, after str_cpclmode and str_tscmode.
     */
    public static final int str_escmode = 0x7f11013d;
    public static final int str_interface_undefine = 0x7f11013e;
    public static final int str_ip = 0x7f11013f;
    public static final int str_mode_change = 0x7f110142;
    public static final int str_mode_tip = 0x7f110143;
    public static final int str_no_serialport = 0x7f110144;
    public static final int str_photo_description = 0x7f110145;
    public static final int str_port = 0x7f110146;
    public static final int str_printer_open_cover = 0x7f11014b;
    public static final int str_printer_out_of_paper = 0x7f11014c;
    public static final int str_printer_printmode_cpcl = 0x7f11014d;
    public static final int str_printer_printmode_esc = 0x7f11014e;
    public static final int str_printer_printmode_tsc = 0x7f11014f;
    public static final int str_select_printer_id = 0x7f110151;
    public static final int str_serialport_path = 0x7f110154;
    public static final int str_state_query = 0x7f110156;
    public static final int str_title_newdev = 0x7f11015a;
    public static final int str_title_pairedev = 0x7f11015b;
    /**
     * Second entry of the setupModeSpinner list, at index 1.
     */
    public static final int str_tscmode = 0x7f11015c;
    public static final int str_tv_printcount = 0x7f11015d;
    public static final int str_usb_connect = 0x7f11015f;
    public static final int str_wifi_connect = 0x7f110161;
    public static final int str_wifi_ip = 0x7f110162;
    public static final int str_wifi_port = 0x7f110163;
    public static final int usb_devices_list = 0x7f11018f;
}
