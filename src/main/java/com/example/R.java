package com.example;

/**
 * Resource identifiers exposed as {@code public static int} constants.
 */
public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int obsidian_bg             = 0x7f020009;
        public static int charcoal_surface        = 0x7f020006;
        public static int alabaster_bg       = 0x7f020000;
        public static int amber_accent      = 0x7f020001;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background       = 0x7f040007;
        public static int ic_launcher_foreground       = 0x7f040008;
        public static int widget_bg                    = 0x7f040016;
        public static int widget_display_bg            = 0x7f04001b;
        public static int widget_btn_digit              = 0x7f040017;
        public static int widget_btn_operator           = 0x7f040019;
        public static int widget_btn_utility            = 0x7f04001a;
        public static int widget_btn_equals             = 0x7f040018;
        public static int calculator_icon_fg_1794733682651 = 0x7f040000;
    }

    public static final class id {

        private id() {}

        // Widget layout IDs
        public static int w_btn_0          = 0x7f06005a;
        public static int w_btn_1          = 0x7f06005b;
        public static int w_btn_2          = 0x7f06005c;
        public static int w_btn_3          = 0x7f06005d;
        public static int w_btn_4          = 0x7f06005e;
        public static int w_btn_5          = 0x7f06005f;
        public static int w_btn_6          = 0x7f060060;
        public static int w_btn_7          = 0x7f060061;
        public static int w_btn_8          = 0x7f060062;
        public static int w_btn_9          = 0x7f060063;
        public static int w_btn_add        = 0x7f060064;
        public static int w_btn_sub        = 0x7f06006d;
        public static int w_btn_mul        = 0x7f06006a;
        public static int w_btn_div        = 0x7f060068;
        public static int w_btn_clear      = 0x7f060066;
        public static int w_btn_backspace  = 0x7f060065;
        public static int w_btn_equals     = 0x7f060069;
        public static int w_btn_percent    = 0x7f06006b;
        public static int w_btn_sign       = 0x7f06006c;
        public static int w_btn_decimal    = 0x7f060067;
        public static int widget_display   = 0x7f06006e;
        public static int widget_preview   = 0x7f060070;
        public static int widget_open_app  = 0x7f06006f;
    }

    public static final class layout {

        private layout() {}

        public static int widget_calculator = 0x7f080009;
    }

    public static final class xml {

        private xml() {}

        public static int calculator_widget_info = 0x7f0d0001;
        public static int data_extraction_rules  = 0x7f0d0002;
        public static int backup_rules            = 0x7f0d0000;
    }

    public static final class string {

        private string() {}

        public static int app_name                  = 0x7f0a0001;
        public static int widget_description        = 0x7f0a007b;
        public static int widget_open_app           = 0x7f0a007c;
        public static int cd_settings               = 0x7f0a001f;
        public static int cd_history_toggle         = 0x7f0a0015;
        public static int cd_back                   = 0x7f0a000c;
        public static int cd_about                  = 0x7f0a0009;
        public static int title_settings            = 0x7f0a0077;
        public static int title_tools               = 0x7f0a0078;
        public static int title_about               = 0x7f0a0076;
        public static int history_toggle_show       = 0x7f0a002e;
        public static int history_toggle_empty      = 0x7f0a002d;
        public static int cd_clear_history          = 0x7f0a000f;
        public static int history_empty_hint        = 0x7f0a002c;
        public static int copied_to_clipboard       = 0x7f0a0025;
        public static int error_divide_by_zero      = 0x7f0a0029;
        public static int error_math_domain         = 0x7f0a002a;
        public static int cd_clear                  = 0x7f0a000e;
        public static int cd_backspace              = 0x7f0a000d;
        public static int cd_divide                 = 0x7f0a0013;
        public static int cd_multiply               = 0x7f0a001a;
        public static int cd_subtract               = 0x7f0a0020;
        public static int cd_add                    = 0x7f0a000a;
        public static int cd_equals                 = 0x7f0a0014;
        public static int cd_toggle_sign            = 0x7f0a0021;
        public static int cd_percent                = 0x7f0a001d;
        public static int cd_decimal                = 0x7f0a0011;
        public static int cd_open_paren             = 0x7f0a001c;
        public static int cd_close_paren            = 0x7f0a0010;
        public static int cd_display_gestures       = 0x7f0a0012;
        public static int cd_angle_mode             = 0x7f0a000b;
        public static int cd_scientific_toggle      = 0x7f0a001e;
        public static int cd_memory_recall          = 0x7f0a0018;
        public static int cd_memory_clear           = 0x7f0a0017;
        public static int cd_memory_add             = 0x7f0a0016;
        public static int cd_memory_subtract        = 0x7f0a0019;
        public static int cd_one_handed_flip        = 0x7f0a001b;
        public static int cd_tools                   = 0x7f0a0022;
        public static int history_clear              = 0x7f0a002b;
    }

    public static final class style {

        private style() {}

        public static int Theme_MiniatureCalculator = 0x7f0b000a;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher        = 0x7f090000;
        public static int ic_launcher_round  = 0x7f090001;
    }

    public static final class font {

        private font() {}

        public static int space_grotesk     = 0x7f050001;
        public static int jetbrains_mono    = 0x7f050000;
    }
}
