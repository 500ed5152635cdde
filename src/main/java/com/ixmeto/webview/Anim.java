/*
 * Lists int identifiers for animation resources as public static fields, for code that refers to
 * the animations by name. Most fields are compile-time constants. The three anim_* fields are
 * assigned in a static initializer instead, so they only get their values when the class is
 * initialized. For that reason other classes read them at run time rather than inlining them, and
 * they cannot be used as switch case labels.
 */
package com.ixmeto.webview;

/**
 * Silences every compiler warning for this class.
 */
@SuppressWarnings("all")
public final class Anim {
  /**
   * Values ascend in declaration order, and each identifier is distinct, so two fields never
   * resolve to the same resource.
   */
  public static final int abc_fade_in = 2130771968;
  public static final int abc_fade_out = 2130771969;
  public static final int abc_grow_fade_in_from_bottom = 2130771970;
  public static final int abc_popup_enter = 2130771971;
  public static final int abc_popup_exit = 2130771972;
  public static final int abc_shrink_fade_out_from_bottom = 2130771973;
  public static final int abc_slide_in_bottom = 2130771974;
  public static final int abc_slide_in_top = 2130771975;
  public static final int abc_slide_out_bottom = 2130771976;
  public static final int abc_slide_out_top = 2130771977;
  public static final int abc_tooltip_enter = 2130771978;
  public static final int abc_tooltip_exit = 2130771979;
  /**
   * Left blank here and assigned exactly once in the static block below, as a final field must be.
   */
  public static final int anim_right_in;
  public static final int anim_right_out;
  public static final int anim_stay;
  public static final int bottom_in = 2130771985;
  public static final int bottom_out = 2130771986;
  public static final int bottom_slient = 2130771987;
  public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771988;
  public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771989;
  public static final int btn_checkbox_to_checked_icon_null_animation = 2130771990;
  public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771991;
  public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771992;
  public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771993;
  public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771994;
  public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771995;
  public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771996;
  public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771997;
  public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771998;
  public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771999;
  public static final int design_bottom_sheet_slide_in = 2130772000;
  public static final int design_bottom_sheet_slide_out = 2130772001;
  public static final int design_snackbar_in = 2130772002;
  public static final int design_snackbar_out = 2130772003;
  public static final int fragment_fast_out_extra_slow_in = 2130772004;
  public static final int mtrl_bottom_sheet_slide_in = 2130772005;
  public static final int mtrl_bottom_sheet_slide_out = 2130772006;
  public static final int mtrl_card_lowers_interpolator = 2130772007;
  public static final int nav_default_enter_anim = 2130772008;
  public static final int nav_default_exit_anim = 2130772009;
  public static final int nav_default_pop_enter_anim = 2130772010;
  public static final int nav_default_pop_exit_anim = 2130772011;

  static {
    // These three values fall between abc_tooltip_exit and bottom_in, which keeps the ascending
    // order of the table.
    anim_right_in = 2130771982;
    anim_right_out = 2130771983;
    anim_stay = 2130771984;
  }
}
