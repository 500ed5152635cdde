/*
 * Layout resource identifiers held as static final int constants, in ascending value order, which
 * matches alphabetical order here. The compiler inlines each value into the classes that use it,
 * so a changed value needs those classes recompiled before it takes effect.
 */
package app.printer.res;

public final class LayoutIds {
    public static final int activity_connmoredivices = 0x7f0c001d;
    public static final int bluetooth_device_name_item = 0x7f0c0028;
    public static final int custom_dialog = 0x7f0c002a;
    public static final int dialog_bluetooth_list = 0x7f0c003b;
    public static final int dialog_usb_list = 0x7f0c003d;
    public static final int dialog_wifi_config = 0x7f0c003e;
    public static final int main_screen_list_item = 0x7f0c0050;
    public static final int notification_action = 0x7f0c007e;
    public static final int notification_action_tombstone = 0x7f0c007f;
    public static final int notification_template_custom_big = 0x7f0c0086;
    public static final int notification_template_icon_group = 0x7f0c0087;
    public static final int notification_template_part_chronometer = 0x7f0c008b;
    public static final int notification_template_part_time = 0x7f0c008c;
    public static final int usb_device_name_item = 0x7f0c00c6;
}
