/*
 * Drawable resource identifiers held as static final int constants, listed in ascending value
 * order, which here is also alphabetical order. Because each initializer is a constant, the
 * compiler copies the value into every class that reads it, so a changed value reaches those
 * classes only after they are recompiled.
 */
package app.printer.res;

public final class DrawableIds {

    public static final int background_corner = 0x7f080059;
    public static final int button_connect_style = 0x7f080076;
    public static final int button_style = 0x7f080077;
    public static final int edittext_style = 0x7f080095;
    public static final int gprinter = 0x7f080099;
    public static final int ic_printer = 0x7f0800ab;
    public static final int logo = 0x7f0800b2;
    /**
     * The notification entries from here to notify_panel_notification_icon_bg take consecutive
     * values, each one above the last.
     */
    public static final int notification_action_background = 0x7f0800cb;
    public static final int notification_bg = 0x7f0800cc;
    public static final int notification_bg_low = 0x7f0800cd;
    public static final int notification_bg_low_normal = 0x7f0800ce;
    public static final int notification_bg_low_pressed = 0x7f0800cf;
    public static final int notification_bg_normal = 0x7f0800d0;
    public static final int notification_bg_normal_pressed = 0x7f0800d1;
    public static final int notification_icon_background = 0x7f0800d2;
    public static final int notification_template_icon_bg = 0x7f0800d3;
    public static final int notification_template_icon_low_bg = 0x7f0800d4;
    public static final int notification_tile_bg = 0x7f0800d5;
    public static final int notify_panel_notification_icon_bg = 0x7f0800d6;
}
