/*
 * Gives other code fixed int values under readable names, split into nested classes by kind. Two
 * forms of field are mixed in every nested class. Most carry their value in the declaration, which
 * makes them compile-time constants that are copied into each class reading them when that class
 * is compiled. The rest are blank finals, given their value once in their own class's static block
 * and read from the field at run time. Reading a blank final is what first runs that nested
 * class's static block, and no field reads another, so the blocks don't depend on one another.
 */
package unnamed;

/**
 * Holds only int constants, grouped by nested class, with no instances or behaviour. Within each
 * nested class the values ascend in the order the fields are listed, but with gaps (action0 is
 * 2131361797 and action_container is 2131361799), so a value can't be used as an array index or
 * reached by adding one to its neighbour. The value ranges of the nested classes don't overlap
 * (Attr is 2130771975, Array 2130903041–2130903042, Color 2131099659–2131099862, Style
 * 2131755010–2131755191), so a value belongs to exactly one class even where a field name repeats.
 */
public final class AppResources {
    /**
     * Id values run from 2131361797 (action0) to 2131362227 (year), above Attr, Array, Color,
     * Dimen and Drawable and below Layout, String and Style. Several names here also exist
     * elsewhere with other values: copy, cut, paste, search, select_all, title and upload_title in
     * String, and date_time_suggestion and mouse_pad_view in Layout. Every field is a plain int,
     * so the compiler won't reject an Id value passed where a String or Layout value is meant.
     */
    public static final class Id {
        /**
         * A compile-time constant, so a class compiled against it stores 2131361797 itself. If the
         * value here changes and that class isn't compiled again, it keeps the old number. Reading
         * it also never runs Id's static block, because the language treats such a read as a
         * constant, not as a field access.
         */
        public static final int action0 = 2131361797;
        public static final int action_container = 2131361799;
        public static final int action_divider = 2131361800;
        public static final int action_image = 2131361804;
        public static final int action_text = 2131361805;
        public static final int actions = 2131361806;
        public static final int ampm = 2131361812;
        public static final int apart = 2131361814;
        public static final int async = 2131361815;
        /**
         * First of Id's blank finals. With no value at the declaration it isn't a constant
         * expression, so it can't be a switch case label or an annotation element value, and each
         * read goes to the field at run time. The static block gives it 2131361816, which falls
         * between async (2131361815) and autofill_keyboard_accessory_item_label (2131361820), so
         * the ascending order still holds.
         */
        public static final int auth_message;
        public static final int auth_password;
        public static final int auth_username;
        public static final int autofill_keyboard_accessory_item_label = 2131361820;
        public static final int autofill_keyboard_accessory_item_sublabel = 2131361821;
        public static final int blocking = 2131361829;
        public static final int bottom = 2131361831;
        public static final int btn_close;
        public static final int btn_continue;
        public static final int cancel_action = 2131361874;
        public static final int checkbox_report_issue;
        public static final int chronometer = 2131361880;
        public static final int color_button_swatch = 2131361885;
        public static final int color_picker_advanced = 2131361886;
        public static final int color_picker_simple = 2131361887;
        /**
         * Id.copy is 2131361902 and String.copy is 2131689584; they share only the name. Where
         * both classes' fields are brought in by static import, the bare names copy, cut, paste,
         * search and select_all are ambiguous and must be qualified with their class.
         */
        public static final int copy;
        public static final int cut;
        public static final int date_picker = 2131361911;
        public static final int date_time_suggestion = 2131361912;
        public static final int date_time_suggestion_label = 2131361913;
        public static final int date_time_suggestion_value = 2131361914;
        public static final int dropdown_label = 2131361943;
        public static final int dropdown_label_wrapper = 2131361944;
        public static final int dropdown_popup_window = 2131361945;
        public static final int dropdown_sublabel = 2131361946;
        public static final int end = 2131361948;
        public static final int end_dropdown_icon = 2131361949;
        public static final int end_padder = 2131361950;
        public static final int forever = 2131361963;
        public static final int gradient = 2131361965;
        public static final int gradient_border = 2131361966;
        public static final int hour = 2131361996;
        public static final int icon = 2131361998;
        public static final int icon_group = 2131361999;
        public static final int info = 2131362002;
        public static final int italic = 2131362013;
        public static final int left = 2131362058;
        /**
         * line1 and line3 are neighbouring values, 2131362060 and 2131362061, so a digit inside a
         * name says nothing about how far apart two values are.
         */
        public static final int line1 = 2131362060;
        public static final int line3 = 2131362061;
        public static final int media_actions = 2131362081;
        public static final int milli = 2131362085;
        public static final int minute = 2131362086;
        public static final int more_colors_button = 2131362088;
        public static final int more_colors_button_border = 2131362089;
        public static final int mouse_cursor;
        public static final int mouse_cursor_img;
        /**
         * Id.mouse_pad is a blank final set to 2131362092 in the static block, while
         * Drawable.mouse_pad is an initialized constant. Besides the different value, a reader of
         * the Drawable field has the number copied in when it is compiled, and a reader of this
         * one fetches it at run time.
         */
        public static final int mouse_pad;
        public static final int mouse_pad_close;
        public static final int mouse_pad_title_bar;
        /**
         * Layout has a field with this same name; Id's is 2131362095 and Layout's is 2131492951,
         * so the class prefix decides which number a caller gets.
         */
        public static final int mouse_pad_view;
        public static final int msg;
        public static final int network_slow_icon = 2131362101;
        public static final int network_slow_layout;
        public static final int network_slow_message = 2131362103;
        public static final int none = 2131362108;
        public static final int normal = 2131362109;
        public static final int notification_background = 2131362110;
        public static final int notification_main_column = 2131362111;
        public static final int notification_main_column_container = 2131362112;
        public static final int paste;
        public static final int pickers = 2131362120;
        public static final int position_in_year = 2131362126;
        public static final int progress_indicator = 2131362129;
        public static final int right = 2131362148;
        public static final int right_icon = 2131362149;
        public static final int right_side = 2131362150;
        public static final int search;
        public static final int second = 2131362160;
        public static final int second_colon = 2131362161;
        public static final int second_dot = 2131362162;
        public static final int seek_bar = 2131362164;
        /**
         * The four select_action_menu_ values are consecutive, 2131362165 to 2131362168. The blank
         * final select_all takes 2131362169 and select_dialog_listview 2131362170, so six values
         * in a row follow without a gap even though one of them is set in the static block.
         */
        public static final int select_action_menu_copy = 2131362165;
        public static final int select_action_menu_cut = 2131362166;
        public static final int select_action_menu_paste = 2131362167;
        public static final int select_action_menu_select_all = 2131362168;
        public static final int select_all;
        public static final int select_dialog_listview = 2131362170;
        public static final int selected_color_view = 2131362172;
        public static final int selected_color_view_border = 2131362173;
        public static final int start = 2131362179;
        public static final int start_dropdown_icon = 2131362180;
        public static final int status_bar_latest_event_content = 2131362182;
        public static final int tag_transition_group = 2131362184;
        public static final int text = 2131362185;
        public static final int text2 = 2131362186;
        public static final int time = 2131362189;
        public static final int time_picker = 2131362190;
        /**
         * Id.title (2131362191) and String.title (2131689903) share the name only. Inside Id the
         * bare name title means this field.
         */
        public static final int title = 2131362191;
        public static final int top = 2131362197;
        public static final int track_pad;
        public static final int track_pad_wheel;
        public static final int upload_cancel;
        /**
         * String.upload_title is 2131690029, a different value under the same name. Inside Id the
         * bare name means 2131362207.
         */
        public static final int upload_title = 2131362207;
        public static final int video_preview_close_btn = 2131362210;
        public static final int video_preview_containter = 2131362211;
        public static final int video_preview_play_btn = 2131362212;
        public static final int video_preview_text = 2131362213;
        public static final int video_preview_thumbnail = 2131362214;
        public static final int year = 2131362227;

        static {
            // All 22 blank finals of Id get their value here, each exactly once; the language
            // requires this before Id finishes initializing, so leaving one out or setting one
            // twice is a compile error. The JVM runs the block on the first read of any of these
            // fields. Other threads that reach Id during that time wait until it completes, so
            // they never see the fields before assignment.
            auth_message = 2131361816;
            auth_password = 2131361817;
            auth_username = 2131361818;
            btn_close = 2131361864;
            btn_continue = 2131361865;
            checkbox_report_issue = 2131361879;
            copy = 2131361902;
            cut = 2131361904;
            // mouse_cursor through msg take the seven consecutive values 2131362090 to 2131362096,
            // just after more_colors_button_border (2131362089). The declarations above keep the
            // same order, so reading the fields top to bottom still gives ascending values.
            mouse_cursor = 2131362090;
            mouse_cursor_img = 2131362091;
            mouse_pad = 2131362092;
            mouse_pad_close = 2131362093;
            mouse_pad_title_bar = 2131362094;
            mouse_pad_view = 2131362095;
            msg = 2131362096;
            // Lands between network_slow_icon (2131362101) and network_slow_message (2131362103),
            // so the three network_slow fields form one run even though this one alone is a blank
            // final.
            network_slow_layout = 2131362102;
            paste = 2131362117;
            search = 2131362157;
            select_all = 2131362169;
            track_pad = 2131362199;
            track_pad_wheel = 2131362200;
            upload_cancel = 2131362206;
        }
    }

    /**
     * Layout values run from 2131492865 to 2131492988, above Id and below String.
     * color_picker_dialog_title, date_time_suggestion and mouse_pad_view reuse names from String
     * or Id with other values. The field of this class is the one inside this range, for example
     * date_time_suggestion is 2131492878 here and 2131361912 in Id.
     */
    public static final class Layout {
        public static final int auth_request_prompt;
        public static final int autofill_keyboard_accessory_icon = 2131492866;
        public static final int autofill_keyboard_accessory_item = 2131492867;
        public static final int color_picker_advanced_component = 2131492873;
        public static final int color_picker_dialog_content = 2131492874;
        public static final int color_picker_dialog_title = 2131492875;
        public static final int date_time_picker_dialog = 2131492877;
        public static final int date_time_suggestion = 2131492878;
        public static final int dropdown_item = 2131492879;
        public static final int external_video_icon_view;
        public static final int img_refine_view;
        public static final int mouse_pad_view;
        public static final int multi_field_time_picker_dialog = 2131492952;
        public static final int network_slow;
        /**
         * network_slow (2131492953, set in the static block) through popup_menu_item (2131492970,
         * also set there) is one unbroken run of 18 values. It mixes blank finals and initialized
         * constants. The run stops at select_dialog, which is 2131492972.
         */
        public static final int notification_action = 2131492954;
        public static final int notification_action_tombstone = 2131492955;
        public static final int notification_media_action = 2131492956;
        public static final int notification_media_cancel_action = 2131492957;
        public static final int notification_template_big_media = 2131492958;
        public static final int notification_template_big_media_custom = 2131492959;
        public static final int notification_template_big_media_narrow = 2131492960;
        public static final int notification_template_big_media_narrow_custom = 2131492961;
        public static final int notification_template_custom_big = 2131492962;
        public static final int notification_template_icon_group = 2131492963;
        public static final int notification_template_lines_media = 2131492964;
        public static final int notification_template_media = 2131492965;
        public static final int notification_template_media_custom = 2131492966;
        public static final int notification_template_part_chronometer = 2131492967;
        public static final int notification_template_part_time = 2131492968;
        public static final int page_crash;
        public static final int popup_menu_item;
        public static final int select_dialog;
        public static final int selection_popup_menu;
        public static final int two_field_date_picker = 2131492986;
        public static final int upload_progress_view;
        public static final int video_preview = 2131492988;

        static {
            // Code that references any of these ten fields, such as page_crash, runs this block on
            // its first read. Code that only reads initialized fields like date_time_picker_dialog
            // never does, because those reads are replaced with the number itself when the reading
            // class is compiled.
            auth_request_prompt = 2131492865;
            external_video_icon_view = 2131492880;
            img_refine_view = 2131492888;
            mouse_pad_view = 2131492951;
            network_slow = 2131492953;
            page_crash = 2131492969;
            popup_menu_item = 2131492970;
            select_dialog = 2131492972;
            selection_popup_menu = 2131492973;
            upload_progress_view = 2131492987;
        }
    }

    /**
     * Drawable values run from 2131230720 (autofill_chip_inset) to 2131231035 (video_play), above
     * Dimen and below Id. A blank final here gives readers whatever this class holds at run time.
     * An initialized field's number is fixed into the reader when the reader is compiled. Turning
     * one form into the other keeps the value but changes that behaviour.
     */
    public static final class Drawable {
        public static final int autofill_chip_inset = 2131230720;
        /**
         * btn_check, btn_check_off and btn_check_on hold 2131230731, 2131230732 and 2131230733.
         * Only the first is set in the static block, so a switch may use btn_check_off and
         * btn_check_on as case labels but is rejected at compile time for btn_check.
         */
        public static final int btn_check;
        public static final int btn_check_off = 2131230732;
        public static final int btn_check_on = 2131230733;
        /**
         * The seven btn_radio values are consecutive, 2131230748 to 2131230754. The next field,
         * button_borderless_compat, jumps to 2131230760.
         */
        public static final int btn_radio = 2131230748;
        public static final int btn_radio_off = 2131230749;
        public static final int btn_radio_off_pressed = 2131230750;
        public static final int btn_radio_off_selected = 2131230751;
        public static final int btn_radio_on = 2131230752;
        public static final int btn_radio_on_pressed = 2131230753;
        public static final int btn_radio_on_selected = 2131230754;
        public static final int button_borderless_compat = 2131230760;
        public static final int button_compat = 2131230761;
        public static final int button_compat_shape = 2131230762;
        /**
         * button_to_bottom and button_to_top (2131230763, 2131230764) fill the space between
         * button_compat_shape (2131230762) and checkbox (2131230765). From
         * button_borderless_compat to checked the values run 2131230760 to 2131230766 without a
         * break.
         */
        public static final int button_to_bottom;
        public static final int button_to_top;
        public static final int checkbox = 2131230765;
        public static final int checked = 2131230766;
        public static final int circular_progress_gray = 2131230768;
        public static final int circular_progress_main = 2131230769;
        public static final int color_button_background = 2131230770;
        public static final int color_picker_advanced_select_handle = 2131230771;
        public static final int color_picker_border = 2131230772;
        public static final int divider_horizontal_bright;
        public static final int dropdown_label_color = 2131230806;
        public static final int dropdown_popup_background = 2131230807;
        public static final int dropdown_popup_background_down = 2131230808;
        public static final int dropdown_popup_background_up = 2131230809;
        public static final int external_video_icon_bg = 2131230810;
        public static final int file_upload_bg = 2131230816;
        public static final int fill_button = 2131230817;
        public static final int flashplayer;
        public static final int ic_dialog_info = 2131230822;
        public static final int ic_find_close = 2131230823;
        public static final int ic_media_play = 2131230825;
        public static final int ic_notification_download;
        /**
         * The four icon_cursor_ blank finals hold 2131230831 to 2131230834.
         * icon_external_video_close is 2131230836, so 2131230835 belongs to no field in this
         * class.
         */
        public static final int icon_cursor_default;
        public static final int icon_cursor_drag;
        public static final int icon_cursor_pan;
        public static final int icon_cursor_right_click;
        public static final int icon_external_video_close = 2131230836;
        public static final int icon_external_video_hd = 2131230837;
        /**
         * The six icon_player_ fields are all blank finals, 2131230845 to 2131230850. None of them
         * can appear as a case label, and a first read of any of them runs Drawable's static
         * block.
         */
        public static final int icon_player_exit;
        public static final int icon_player_fullscreen;
        public static final int icon_player_mute_off;
        public static final int icon_player_mute_on;
        public static final int icon_player_pause;
        public static final int icon_player_play;
        public static final int icon_trackpad_close = 2131230855;
        /**
         * The six icon_video_ blank finals hold 2131230858 to 2131230863, after
         * icon_trackpad_close (2131230855) and before keyboard_button_background (2131230869).
         */
        public static final int icon_video_exit_fullscreen;
        public static final int icon_video_fullscreen;
        public static final int icon_video_pause;
        public static final int icon_video_play;
        public static final int icon_video_sound_off;
        public static final int icon_video_sound_on;
        public static final int keyboard_button_background = 2131230869;
        public static final int keyboard_button_background_normal = 2131230870;
        public static final int keyboard_button_background_pressed = 2131230871;
        /**
         * Drawable.mouse_pad (2131230926) and Id.mouse_pad (2131362092) are different values.
         */
        public static final int mouse_pad = 2131230926;
        public static final int mouse_pad_title = 2131230927;
        /**
         * mouse_pad_wheel and mouse_pad_wheel_rev (2131230928, 2131230929) sit between
         * mouse_pad_title (2131230927) and msg_page_crash (2131230930), so mouse_pad through
         * msg_page_crash is a run of five values.
         */
        public static final int mouse_pad_wheel;
        public static final int mouse_pad_wheel_rev;
        public static final int msg_page_crash = 2131230930;
        public static final int notification_action_background = 2131230932;
        public static final int notification_bg = 2131230933;
        public static final int notification_bg_low = 2131230934;
        public static final int notification_bg_low_normal = 2131230935;
        public static final int notification_bg_low_pressed = 2131230936;
        public static final int notification_bg_normal = 2131230937;
        public static final int notification_bg_normal_pressed = 2131230938;
        public static final int notification_icon_background = 2131230939;
        public static final int notification_template_icon_bg = 2131230940;
        public static final int notification_template_icon_low_bg = 2131230941;
        public static final int notification_tile_bg = 2131230942;
        public static final int notify_panel_notification_icon_bg = 2131230943;
        /**
         * player_arrow_vertical, player_tutorial_seek, popup_bg and progress_bar_loading get
         * 2131230944, 2131230945, 2131230946 and 2131230948. 2131230947 is skipped, so even a run
         * of neighbouring blank finals can have a hole.
         */
        public static final int player_arrow_vertical;
        public static final int player_tutorial_seek;
        public static final int popup_bg;
        public static final int progress_bar_loading;
        public static final int refresh_blue = 2131230972;
        public static final int refresh_gray = 2131230973;
        public static final int round_button = 2131230974;
        public static final int round_rectangle_dark = 2131230975;
        public static final int round_rectangle_shape = 2131230976;
        public static final int rounded_corners_gray_line = 2131230977;
        public static final int selection_menu_background_left = 2131230978;
        public static final int selection_menu_background_left_normal = 2131230979;
        public static final int selection_menu_background_left_pressed = 2131230980;
        public static final int selection_menu_background_right = 2131230981;
        public static final int selection_menu_background_right_normal = 2131230982;
        public static final int selection_menu_background_right_pressed = 2131230983;
        public static final int selection_menu_bottom = 2131230984;
        /**
         * The three text_select_handle_ blank finals are 2131230988 to 2131230990, after
         * selection_menu_bottom (2131230984).
         */
        public static final int text_select_handle_left;
        public static final int text_select_handle_middle;
        public static final int text_select_handle_right;
        /**
         * Attr also has touch_visual_feedback, set to 2130771975. Here the blank final gets
         * 2131231005, so the same name gives different numbers depending on the class prefix.
         */
        public static final int touch_visual_feedback;
        /**
         * Blank final with the same name as Color.transparent. The values differ (2131231006
         * here, 2131099844 there), and only the Color field is a compile-time constant.
         */
        public static final int transparent;
        public static final int triangle_white = 2131231007;
        public static final int unchecked = 2131231031;
        public static final int verify_checkmark = 2131231032;
        public static final int video_panel_bg = 2131231033;
        /**
         * video_pause and video_play (2131231034, 2131231035) follow video_panel_bg (2131231033)
         * and are the highest values in Drawable.
         */
        public static final int video_pause;
        public static final int video_play;

        static {
            // Each blank final of Drawable must be assigned exactly once in this block, or the
            // class won't compile. None of these lines reads another field, so their order has no
            // effect on the result.
            btn_check = 2131230731;
            button_to_bottom = 2131230763;
            button_to_top = 2131230764;
            divider_horizontal_bright = 2131230805;
            flashplayer = 2131230818;
            ic_notification_download = 2131230826;
            icon_cursor_default = 2131230831;
            icon_cursor_drag = 2131230832;
            icon_cursor_pan = 2131230833;
            icon_cursor_right_click = 2131230834;
            icon_player_exit = 2131230845;
            icon_player_fullscreen = 2131230846;
            icon_player_mute_off = 2131230847;
            icon_player_mute_on = 2131230848;
            icon_player_pause = 2131230849;
            icon_player_play = 2131230850;
            icon_video_exit_fullscreen = 2131230858;
            icon_video_fullscreen = 2131230859;
            icon_video_pause = 2131230860;
            icon_video_play = 2131230861;
            icon_video_sound_off = 2131230862;
            icon_video_sound_on = 2131230863;
            mouse_pad_wheel = 2131230928;
            mouse_pad_wheel_rev = 2131230929;
            player_arrow_vertical = 2131230944;
            player_tutorial_seek = 2131230945;
            popup_bg = 2131230946;
            progress_bar_loading = 2131230948;
            text_select_handle_left = 2131230988;
            text_select_handle_middle = 2131230989;
            text_select_handle_right = 2131230990;
            touch_visual_feedback = 2131231005;
            // Gives Drawable.transparent 2131231006, one above touch_visual_feedback (2131231005)
            // and one below triangle_white (2131231007), so Drawable stays ascending across the
            // blank and initialized fields.
            transparent = 2131231006;
            video_pause = 2131231034;
            video_play = 2131231035;
        }
    }

    /**
     * Attr has a single blank final, so the only work done when it is first read is this one-line
     * static block. Its value is the lowest of all fields in AppResources.
     */
    public static final class Attr {
        public static final int touch_visual_feedback;

        static {
            touch_visual_feedback = 2130771975;
        }
    }

    /**
     * Inside Color the bare name transparent means Color.transparent; the Drawable field must be
     * written Drawable.transparent. A file that imports AppResources.Color by simple name can't
     * also import another class named Color that way, because two single-type imports with one
     * simple name fail to compile.
     */
    public static final class Color {
        public static final int black = 2131099659;
        public static final int black_alpha_38 = 2131099661;
        public static final int black_alpha_54 = 2131099662;
        public static final int black_alpha_87 = 2131099663;
        public static final int color_picker_background_color = 2131099668;
        public static final int color_picker_border_color = 2131099669;
        public static final int dropdown_dark_divider_color = 2131099687;
        public static final int dropdown_divider_color = 2131099688;
        public static final int external_video_icon_gray = 2131099690;
        public static final int extra_small_text = 2131099691;
        public static final int google_blue_300 = 2131099706;
        public static final int google_blue_500 = 2131099707;
        public static final int google_blue_700 = 2131099708;
        public static final int gray = 2131099709;
        public static final int gray_bg = 2131099712;
        public static final int gray_black = 2131099713;
        public static final int http_bad_warning_message_text = 2131099728;
        public static final int insecure_context_payment_disabled_message_text = 2131099731;
        public static final int keyboard_accessory_hint_icon = 2131099732;
        public static final int light_gray = 2131099786;
        public static final int light_gray_bg = 2131099787;
        /**
         * mainColor gets 2131099794 in the static block, between light_gray_bg (2131099787) and
         * middle_gray (2131099797), so its place in the ascending order matches its place among
         * the declarations.
         */
        public static final int mainColor;
        public static final int middle_gray = 2131099797;
        public static final int notification_action_color_filter = 2131099798;
        public static final int notification_icon_bg_color = 2131099799;
        public static final int notification_material_background_media_default_color = 2131099800;
        public static final int primary_text_default_material_dark = 2131099811;
        public static final int progress_second_blue = 2131099812;
        public static final int ripple_material_light = 2131099816;
        public static final int secondary_text_default_material_dark = 2131099818;
        public static final int secondary_text_default_material_light = 2131099819;
        public static final int small_text = 2131099821;
        /**
         * tintColor gets 2131099833, between small_text (2131099821) and transparent (2131099844).
         */
        public static final int tintColor;
        /**
         * Same name as Drawable.transparent, but this one is a compile-time constant with a
         * different value (2131099844).
         */
        public static final int transparent = 2131099844;
        public static final int transparent_gray = 2131099845;
        public static final int transparent_light_gray = 2131099846;
        public static final int transparent_middle_gray = 2131099847;
        /**
         * transparent_tintColor gets 2131099848. From transparent (2131099844) through
         * transparent_white (2131099849) the six fields are consecutive, and this one is the only
         * blank final among them.
         */
        public static final int transparent_tintColor;
        public static final int transparent_white = 2131099849;
        public static final int white = 2131099858;
        public static final int white_alpha_70 = 2131099861;
        public static final int white_bg = 2131099862;

        static {
            // Assigns the three blank finals of Color. Each must be set exactly once here for the
            // class to compile.
            mainColor = 2131099794;
            tintColor = 2131099833;
            transparent_tintColor = 2131099848;
        }
    }

    /**
     * Dimen values run from 2131165193 to 2131165527, above Color and below Drawable. The largest
     * gap within it is between keyboard_accessory_text_size (2131165250) and mainTextSize
     * (2131165477), 227 apart.
     */
    public static final class Dimen {
        public static final int click_animation_init_radius = 2131165193;
        public static final int color_button_height = 2131165194;
        public static final int color_picker_gradient_margin = 2131165195;
        public static final int compat_button_inset_horizontal_material = 2131165196;
        public static final int compat_button_inset_vertical_material = 2131165197;
        public static final int compat_button_padding_horizontal_material = 2131165198;
        public static final int compat_button_padding_vertical_material = 2131165199;
        public static final int compat_control_corner_material = 2131165200;
        public static final int config_min_scaling_span = 2131165201;
        public static final int config_min_scaling_touch_major = 2131165202;
        public static final int dropdown_icon_margin = 2131165218;
        public static final int dropdown_item_divider_height = 2131165219;
        public static final int dropdown_item_height = 2131165220;
        public static final int dropdown_item_label_margin = 2131165221;
        public static final int dropdown_item_larger_sublabel_font_size = 2131165222;
        public static final int dropdown_large_icon_margin = 2131165223;
        public static final int dropdown_large_icon_size = 2131165224;
        public static final int flash_external_video_thumbnail_imageview_height = 2131165236;
        public static final int flash_external_video_thumbnail_imageview_width = 2131165237;
        public static final int flash_external_video_thumbnail_view_height = 2131165238;
        public static final int flash_external_video_thumbnail_view_width = 2131165239;
        public static final int headline_size_large = 2131165240;
        public static final int headline_size_medium = 2131165241;
        public static final int keyboard_accessory_chip_height = 2131165245;
        public static final int keyboard_accessory_half_padding = 2131165246;
        public static final int keyboard_accessory_height = 2131165247;
        public static final int keyboard_accessory_padding = 2131165248;
        public static final int keyboard_accessory_start_animation_translation = 2131165249;
        public static final int keyboard_accessory_text_size = 2131165250;
        public static final int mainTextSize = 2131165477;
        /**
         * mouse_animation_size (2131165479) through notification_top_pad_large_text (2131165498)
         * is an unbroken run of 20 values. It starts with five blank finals and continues with
         * initialized constants. mainTextSize at 2131165477 is one short of joining it.
         */
        public static final int mouse_animation_size;
        public static final int mouse_animation_stroke_size;
        public static final int mouse_cursor_padding;
        public static final int mouse_pad_height;
        public static final int mouse_pad_width;
        public static final int notification_action_icon_size = 2131165484;
        public static final int notification_action_text_size = 2131165485;
        public static final int notification_big_circle_margin = 2131165486;
        public static final int notification_content_margin_start = 2131165487;
        public static final int notification_large_icon_height = 2131165488;
        public static final int notification_large_icon_width = 2131165489;
        public static final int notification_main_column_padding_top = 2131165490;
        public static final int notification_media_narrow_margin = 2131165491;
        public static final int notification_right_icon_size = 2131165492;
        public static final int notification_right_side_padding_top = 2131165493;
        public static final int notification_small_icon_background_padding = 2131165494;
        public static final int notification_small_icon_size_as_large = 2131165495;
        public static final int notification_subtext_size = 2131165496;
        public static final int notification_top_pad = 2131165497;
        public static final int notification_top_pad_large_text = 2131165498;
        /**
         * progress_bar_height and progress_bar_padding get 2131165503 and 2131165504, five above
         * notification_top_pad_large_text (2131165498).
         */
        public static final int progress_bar_height;
        public static final int progress_bar_padding;
        public static final int selection_menu_height = 2131165518;
        public static final int selection_menu_width = 2131165519;
        /**
         * size_8_dp gets 2131165522, between selection_menu_width (2131165519) and subTextSize
         * (2131165523).
         */
        public static final int size_8_dp;
        public static final int subTextSize = 2131165523;
        public static final int text_size_large = 2131165525;
        public static final int text_size_medium = 2131165526;
        public static final int text_size_small = 2131165527;

        static {
            // Only these eight Dimen fields need this block. Code that reads just text_size_small
            // or another initialized Dimen field never triggers it.
            mouse_animation_size = 2131165479;
            mouse_animation_stroke_size = 2131165480;
            mouse_cursor_padding = 2131165481;
            mouse_pad_height = 2131165482;
            mouse_pad_width = 2131165483;
            progress_bar_height = 2131165503;
            progress_bar_padding = 2131165504;
            size_8_dp = 2131165522;
        }
    }

    /**
     * Both Array fields are blank finals, 2130903041 and 2130903042, so reading either one first
     * runs the static block. The name matches java.lang.reflect.Array and java.sql.Array; a file
     * that imports one of those by simple name can't also import AppResources.Array that way and
     * must qualify one of them.
     */
    public static final class Array {
        public static final int pref_flash_mode_values;
        public static final int pref_flash_quality_values;

        static {
            pref_flash_mode_values = 2130903041;
            pref_flash_quality_values = 2130903042;
        }
    }

    /**
     * Inside AppResources and each of its nested classes, the simple name String refers to this
     * class, not java.lang.String. A field or method added anywhere in AppResources must therefore
     * write java.lang.String to mean text. A file that imports AppResources.String by name loses
     * the short name for text, and one that imports AppResources.* finds the bare name String
     * ambiguous and must qualify every use.
     */
    public static final class String {
        /**
         * String values run from 2131689473 to 2131690055, above Layout and below Style, so a
         * String value never equals a Layout or Style value.
         */
        public static final int accessibility_date_picker_month = 2131689473;
        public static final int accessibility_date_picker_week = 2131689474;
        public static final int accessibility_date_picker_year = 2131689475;
        public static final int accessibility_datetime_picker_date = 2131689476;
        public static final int accessibility_datetime_picker_time = 2131689477;
        public static final int accessibility_time_picker_ampm = 2131689478;
        public static final int accessibility_time_picker_hour = 2131689479;
        public static final int accessibility_time_picker_milli = 2131689480;
        public static final int accessibility_time_picker_minute = 2131689481;
        public static final int accessibility_time_picker_second = 2131689482;
        public static final int add_shortcut = 2131689483;
        public static final int add_to_bookmark = 2131689484;
        public static final int adv_layout = 2131689485;
        /**
         * alert_dialog_cancel, no, ok and yes hold 2131689486 to 2131689489. cancel and ok are set
         * in the static block while no and yes are initialized, so only no and yes can serve as
         * switch case labels.
         */
        public static final int alert_dialog_cancel;
        public static final int alert_dialog_no = 2131689487;
        public static final int alert_dialog_ok;
        public static final int alert_dialog_yes = 2131689489;
        public static final int app_name = 2131689490;
        public static final int application_not_available;
        public static final int ask_close_the_page = 2131689492;
        public static final int ask_save_login_msg = 2131689493;
        public static final int ask_update_login_msg = 2131689494;
        public static final int auth_request;
        public static final int autofill_popup_content_description = 2131689496;
        public static final int basic_layout = 2131689497;
        public static final int block_url_message = 2131689498;
        public static final int block_url_title = 2131689499;
        public static final int bookmarks = 2131689500;
        /**
         * cannot_open_file through certificate_error_msg are six blank finals on 2131689501 to
         * 2131689506, continuing without a gap into choosertitle_sendto (2131689507).
         */
        public static final int cannot_open_file;
        public static final int cannot_save_image;
        public static final int cannot_share_image;
        public static final int cannot_start_downloading;
        public static final int certificate_error;
        public static final int certificate_error_msg;
        public static final int choosertitle_sendto = 2131689507;
        public static final int choosertitle_sharevia = 2131689508;
        public static final int cmenu_bookmark_link = 2131689509;
        public static final int cmenu_copy_link;
        public static final int cmenu_download_help = 2131689511;
        public static final int cmenu_download_to_device = 2131689512;
        public static final int cmenu_download_to_dropbox = 2131689513;
        public static final int cmenu_download_to_google_drive;
        public static final int cmenu_download_to_sd_card;
        public static final int cmenu_download_to_shared_storage;
        public static final int cmenu_open;
        public static final int cmenu_open_in_background;
        public static final int cmenu_open_in_new_window;
        public static final int cmenu_save_image;
        public static final int cmenu_save_link;
        public static final int cmenu_select_text;
        public static final int cmenu_share_image;
        public static final int coach_mark_text = 2131689524;
        public static final int coach_mark_theater_text = 2131689525;
        public static final int color_picker_button_black = 2131689526;
        public static final int color_picker_button_blue = 2131689527;
        public static final int color_picker_button_cancel = 2131689528;
        public static final int color_picker_button_cyan = 2131689529;
        public static final int color_picker_button_green = 2131689530;
        public static final int color_picker_button_magenta = 2131689531;
        public static final int color_picker_button_more = 2131689532;
        public static final int color_picker_button_red = 2131689533;
        public static final int color_picker_button_set = 2131689534;
        public static final int color_picker_button_white = 2131689535;
        public static final int color_picker_button_yellow = 2131689536;
        public static final int color_picker_dialog_title = 2131689537;
        public static final int color_picker_hue = 2131689538;
        public static final int color_picker_saturation = 2131689539;
        public static final int color_picker_value = 2131689540;
        public static final int connection_error_action_login = 2131689567;
        public static final int connection_error_action_reconnect = 2131689568;
        public static final int connection_error_action_send_log = 2131689569;
        public static final int connection_error_msg_need_wifi_login = 2131689570;
        public static final int connection_error_msg_no_rbs_connection = 2131689571;
        public static final int connection_error_title_network_not_stable = 2131689572;
        public static final int connection_error_title_no_network = 2131689573;
        public static final int connection_error_title_no_rbs_connection = 2131689574;
        public static final int connection_error_title_slow_connecting = 2131689575;
        public static final int connection_error_title_slow_reconnecting = 2131689576;
        /**
         * String.copy is initialized while Id.copy is a blank final, and in String paste is a
         * blank final while copy and cut are initialized. Whether a name acts as a constant is set
         * field by field, not by its name or its class.
         */
        public static final int copy = 2131689584;
        public static final int copy_to_clipboard_failure_message = 2131689585;
        public static final int crash_dialog_message1 = 2131689586;
        public static final int crash_dialog_message2 = 2131689587;
        public static final int cut = 2131689588;
        public static final int data_savings = 2131689589;
        public static final int date_picker_dialog_clear = 2131689591;
        public static final int date_picker_dialog_other_button_label = 2131689592;
        public static final int date_picker_dialog_set = 2131689593;
        public static final int date_picker_dialog_title = 2131689594;
        public static final int date_time_picker_dialog_title = 2131689595;
        public static final int default_homepage;
        public static final int default_search_engine = 2131689606;
        public static final int default_search_select = 2131689607;
        public static final int default_search_url;
        public static final int default_url = 2131689609;
        public static final int delete = 2131689610;
        public static final int dialog_wait = 2131689611;
        public static final int display_flash_content_title = 2131689612;
        public static final int display_flash_get_pro = 2131689613;
        public static final int display_flash_watch_ad = 2131689614;
        public static final int done = 2131689615;
        public static final int download_complete;
        public static final int download_error_cloud_storage_auth_failed = 2131689617;
        public static final int download_error_cloud_storage_full = 2131689618;
        public static final int download_error_peach_buffer_full = 2131689619;
        public static final int download_file_too_large = 2131689620;
        public static final int download_in_progress_to_cloud_storage = 2131689621;
        public static final int download_prompt_message;
        public static final int download_unknown = 2131689623;
        public static final int download_unsuccessful;
        public static final int downloading;
        public static final int edit_bookmark = 2131689626;
        public static final int error;
        public static final int fail_to_open_url = 2131689628;
        public static final int fallback_on_proxy_error = 2131689629;
        public static final int fallback_with_http_tunnel = 2131689630;
        public static final int find_in_page = 2131689631;
        public static final int flash_disabled_message = 2131689632;
        public static final int flash_exit = 2131689633;
        public static final int flash_gamepad = 2131689634;
        public static final int flash_keyboard = 2131689635;
        public static final int flash_mouse = 2131689636;
        public static final int flash_not_responding = 2131689637;
        public static final int flash_quality = 2131689638;
        public static final int flash_quality_high = 2131689639;
        public static final int flash_quality_low = 2131689640;
        public static final int flash_theater = 2131689641;
        public static final int flip_camera = 2131689642;
        public static final int folder = 2131689643;
        public static final int fullscreen = 2131689644;
        public static final int gamepad = 2131689646;
        public static final int gamepad_setting_text = 2131689647;
        public static final int gesture_tutorial_brightness;
        public static final int gesture_tutorial_seek;
        public static final int gesture_tutorial_volume;
        public static final int get_started = 2131689651;
        public static final int help = 2131689652;
        /**
         * help is 2131689652 and home is 2131689740, 88 apart, so no String value lies between
         * them.
         */
        public static final int home = 2131689740;
        public static final int homepage = 2131689741;
        public static final int hot_searches = 2131689742;
        public static final int http = 2131689743;
        public static final int initialization = 2131689744;
        public static final int js_before_unload_message = 2131689745;
        public static final int js_before_unload_title = 2131689746;
        public static final int js_before_unload_title_reload = 2131689747;
        public static final int js_dialog_checkbox_message = 2131689748;
        public static final int js_popup_title = 2131689749;
        public static final int keyboard = 2131689750;
        /**
         * leave gets 2131689801 in the static block, 51 above keyboard (2131689750) and one below
         * load_ad_failed_message (2131689802).
         */
        public static final int leave;
        public static final int load_ad_failed_message = 2131689802;
        public static final int load_ad_failed_title = 2131689803;
        public static final int loading_video = 2131689804;
        public static final int location = 2131689805;
        public static final int low_memory_error = 2131689807;
        public static final int low_space_title = 2131689808;
        public static final int mirror_camera = 2131689809;
        public static final int month_picker_dialog_title = 2131689810;
        public static final int mouse = 2131689811;
        public static final int mouse_tutorial_choose_content = 2131689812;
        public static final int mouse_tutorial_choose_title = 2131689813;
        public static final int mouse_tutorial_drag = 2131689814;
        public static final int mouse_tutorial_mouse = 2131689815;
        public static final int mouse_tutorial_move = 2131689816;
        public static final int mouse_tutorial_right_click = 2131689817;
        public static final int mouse_tutorial_title = 2131689818;
        public static final int mouse_tutorial_visual_trackpad = 2131689819;
        public static final int name = 2131689820;
        public static final int never_for_site = 2131689826;
        public static final int never_show_again = 2131689827;
        public static final int new_incognito_tab = 2131689828;
        public static final int new_tab = 2131689829;
        public static final int next = 2131689830;
        public static final int next_page = 2131689831;
        public static final int no_sd_card;
        public static final int not_now = 2131689834;
        public static final int on_warn_space_limit = 2131689835;
        public static final int opening_file_error = 2131689838;
        public static final int optional_email = 2131689839;
        public static final int optional_message = 2131689840;
        public static final int page_crash_action_close = 2131689842;
        public static final int page_crash_action_continue = 2131689843;
        public static final int page_crash_action_report_issue = 2131689844;
        /**
         * page_crash_action_close (2131689842) through press_back_again (2131689853) is one
         * unbroken run. The three page_crash_msg_ fields and paste within it are blank finals, and
         * the rest are initialized.
         */
        public static final int page_crash_msg_browser_crashed;
        public static final int page_crash_msg_flash_crashed;
        public static final int page_crash_msg_memory_limit_exceed;
        public static final int password = 2131689848;
        public static final int paste;
        public static final int play_in_fullscreen = 2131689850;
        public static final int pref_request_desktop_mode = 2131689851;
        public static final int preparing = 2131689852;
        public static final int press_back_again = 2131689853;
        public static final int previous = 2131689855;
        public static final int print = 2131689856;
        public static final int proceed;
        public static final int rating_5_stars = 2131689860;
        public static final int rating_enjoy = 2131689861;
        public static final int rating_feedback = 2131689862;
        public static final int rbs_certification_error_msg = 2131689863;
        public static final int reconnect = 2131689864;
        public static final int refine_image = 2131689865;
        public static final int reload_the_page = 2131689866;
        public static final int remove_all_tabs_confirm = 2131689867;
        public static final int repost_form_dialog;
        public static final int requireUpgrade_dialog_body;
        public static final int requireUpgrade_dialog_title;
        public static final int sd_card_busy;
        /**
         * String.search is initialized with 2131689874, while Id.search is a blank final with
         * 2131362157.
         */
        public static final int search = 2131689874;
        public static final int select_all = 2131689876;
        public static final int send = 2131689877;
        public static final int settings = 2131689879;
        public static final int share = 2131689880;
        public static final int start_downloading;
        public static final int start_option_new_tab = 2131689884;
        public static final int start_option_restore_tab = 2131689885;
        public static final int startpage = 2131689886;
        public static final int status_bar_notification_info_overflow = 2131689888;
        public static final int suggestUpgrade_dialog_body;
        public static final int suggestUpgrade_dialog_title;
        public static final int theater = 2131689891;
        public static final int theater_hint = 2131689892;
        public static final int theme_dark_name = 2131689893;
        public static final int theme_light_name = 2131689894;
        public static final int time_picker_dialog_am = 2131689897;
        public static final int time_picker_dialog_hour_minute_separator = 2131689898;
        public static final int time_picker_dialog_minute_second_separator = 2131689899;
        public static final int time_picker_dialog_pm = 2131689900;
        public static final int time_picker_dialog_second_subsecond_separator = 2131689901;
        public static final int time_picker_dialog_title = 2131689902;
        public static final int title = 2131689903;
        public static final int to_cloud_storage = 2131689904;
        public static final int trackpad = 2131689905;
        public static final int tv = 2131689906;
        /**
         * untitled is 2131690016, 110 above tv (2131689906); it is the second large jump in this
         * class after the one between help and home.
         */
        public static final int untitled = 2131690016;
        public static final int upload_choose_from_dropbox = 2131690017;
        public static final int upload_choose_from_local = 2131690018;
        public static final int upload_complete;
        public static final int upload_error_message;
        public static final int upload_error_title;
        public static final int upload_failed = 2131690022;
        public static final int upload_limitation_message;
        public static final int upload_limitation_title;
        public static final int upload_message = 2131690025;
        public static final int upload_pick_source = 2131690026;
        public static final int upload_record_video = 2131690027;
        public static final int upload_take_picture = 2131690028;
        public static final int upload_title = 2131690029;
        public static final int use_http_tunnel = 2131690030;
        public static final int username = 2131690031;
        public static final int video_HLS_server_unreachable;
        public static final int video_filter = 2131690033;
        /**
         * The video_player_ fields run 2131690034 to 2131690039 without a gap, alternating two at
         * a time between blank finals and initialized constants. Changing the form of any one
         * keeps its value but changes whether readers have the number copied in.
         */
        public static final int video_player_content_error;
        public static final int video_player_downloading;
        public static final int video_player_format_error = 2131690036;
        public static final int video_player_fullscreen_hint = 2131690037;
        public static final int video_player_network_error;
        public static final int video_player_seeking;
        public static final int webpage_not_responding = 2131690041;
        public static final int week_picker_dialog_title = 2131690042;
        public static final int welcome_tutorial_adblock_content = 2131690043;
        public static final int welcome_tutorial_adblock_title = 2131690044;
        public static final int welcome_tutorial_choose_desktop_content = 2131690045;
        public static final int welcome_tutorial_choose_desktop_title = 2131690046;
        public static final int welcome_tutorial_choose_mobile_content = 2131690047;
        public static final int welcome_tutorial_choose_mobile_title = 2131690048;
        public static final int welcome_tutorial_choose_title = 2131690049;
        public static final int welcome_tutorial_fast_content = 2131690050;
        public static final int welcome_tutorial_fast_title = 2131690051;
        public static final int welcome_tutorial_safe_content = 2131690052;
        public static final int welcome_tutorial_safe_title = 2131690053;
        public static final int welcome_tutorial_saving_content = 2131690054;
        public static final int welcome_tutorial_saving_title = 2131690055;

        static {
            // Sets String's 55 blank finals, each to a value between its initialized neighbours in
            // declaration order. For example cmenu_copy_link gets 2131689510, between
            // cmenu_bookmark_link (2131689509) and cmenu_download_help (2131689511).
            alert_dialog_cancel = 2131689486;
            alert_dialog_ok = 2131689488;
            application_not_available = 2131689491;
            auth_request = 2131689495;
            cannot_open_file = 2131689501;
            cannot_save_image = 2131689502;
            cannot_share_image = 2131689503;
            cannot_start_downloading = 2131689504;
            certificate_error = 2131689505;
            certificate_error_msg = 2131689506;
            cmenu_copy_link = 2131689510;
            cmenu_download_to_google_drive = 2131689514;
            cmenu_download_to_sd_card = 2131689515;
            cmenu_download_to_shared_storage = 2131689516;
            cmenu_open = 2131689517;
            cmenu_open_in_background = 2131689518;
            cmenu_open_in_new_window = 2131689519;
            cmenu_save_image = 2131689520;
            cmenu_save_link = 2131689521;
            cmenu_select_text = 2131689522;
            cmenu_share_image = 2131689523;
            default_homepage = 2131689605;
            default_search_url = 2131689608;
            download_complete = 2131689616;
            download_prompt_message = 2131689622;
            download_unsuccessful = 2131689624;
            downloading = 2131689625;
            error = 2131689627;
            gesture_tutorial_brightness = 2131689648;
            gesture_tutorial_seek = 2131689649;
            gesture_tutorial_volume = 2131689650;
            leave = 2131689801;
            no_sd_card = 2131689833;
            page_crash_msg_browser_crashed = 2131689845;
            page_crash_msg_flash_crashed = 2131689846;
            page_crash_msg_memory_limit_exceed = 2131689847;
            paste = 2131689849;
            proceed = 2131689857;
            repost_form_dialog = 2131689868;
            requireUpgrade_dialog_body = 2131689869;
            requireUpgrade_dialog_title = 2131689870;
            sd_card_busy = 2131689873;
            start_downloading = 2131689883;
            suggestUpgrade_dialog_body = 2131689889;
            suggestUpgrade_dialog_title = 2131689890;
            upload_complete = 2131690019;
            upload_error_message = 2131690020;
            upload_error_title = 2131690021;
            upload_limitation_message = 2131690023;
            upload_limitation_title = 2131690024;
            video_HLS_server_unreachable = 2131690032;
            video_player_content_error = 2131690034;
            video_player_downloading = 2131690035;
            video_player_network_error = 2131690038;
            video_player_seeking = 2131690039;
        }
    }

    /**
     * The last field, Widget_Support_CoordinatorLayout at 2131755191, comes after
     * Widget_Compat_NotificationActionText at 2131755114, a gap of 77.
     */
    public static final class Style {
        public static final int BlackBody = 2131755010;
        public static final int BlackBodyDefault = 2131755011;
        public static final int BlackButtonText = 2131755012;
        public static final int BlackCaption = 2131755013;
        public static final int BlackCaptionDefault = 2131755014;
        public static final int BlackDisabledText1 = 2131755015;
        public static final int BlackDisabledText2 = 2131755016;
        public static final int BlackHeadline1 = 2131755017;
        public static final int BlackHeadline2 = 2131755018;
        public static final int BlackHint1 = 2131755019;
        public static final int BlackHint2 = 2131755020;
        public static final int BlackLink = 2131755021;
        public static final int BlackTitle1 = 2131755022;
        public static final int BlackTitle2 = 2131755023;
        public static final int BlueButtonText1 = 2131755024;
        public static final int BlueButtonText2 = 2131755025;
        public static final int BlueLink1 = 2131755026;
        public static final int BlueLink2 = 2131755027;
        public static final int BlueLink3 = 2131755028;
        public static final int ButtonCompat = 2131755031;
        public static final int ButtonCompatBase = 2131755032;
        public static final int ButtonCompatBorderless = 2131755033;
        public static final int ButtonCompatBorderlessOverlay = 2131755034;
        public static final int ButtonCompatOverlay = 2131755035;
        public static final int DropdownPopupWindow = 2131755038;
        /**
         * The only blank final in Style. The static block gives it 2131755044, one below the
         * _Title field declared next (2131755045).
         */
        public static final int PuffinAlertDialog;
        public static final int PuffinAlertDialog_Title = 2131755045;
        public static final int PuffinAlertDialog_Title_TextAppearance = 2131755046;
        public static final int PuffinTextAppearance = 2131755048;
        public static final int PuffinTextAppearance_Large = 2131755049;
        public static final int PuffinTextAppearance_Medium = 2131755050;
        public static final int PuffinTextAppearance_Medium_Black = 2131755051;
        public static final int PuffinTextAppearance_Small = 2131755052;
        public static final int PuffinTextAppearance_XSmall = 2131755053;
        public static final int RobotoMediumStyle = 2131755054;
        public static final int TextAppearance_Compat_Notification = 2131755055;
        public static final int TextAppearance_Compat_Notification_Info = 2131755056;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755057;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755058;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755059;
        public static final int TextAppearance_Compat_Notification_Media = 2131755060;
        public static final int TextAppearance_Compat_Notification_Time = 2131755061;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755062;
        public static final int TextAppearance_Compat_Notification_Title = 2131755063;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755064;
        public static final int WhiteBody = 2131755106;
        public static final int WhiteBodyIncognito = 2131755107;
        public static final int WhiteHeadline1 = 2131755108;
        public static final int WhiteHeadline2 = 2131755109;
        public static final int WhiteLink = 2131755110;
        public static final int WhiteTitle1 = 2131755111;
        public static final int WhiteTitle2 = 2131755112;
        public static final int Widget_Compat_NotificationActionContainer = 2131755113;
        public static final int Widget_Compat_NotificationActionText = 2131755114;
        public static final int Widget_Support_CoordinatorLayout = 2131755191;

        static {
            // Reading any other Style field leaves this block unrun. It runs only on the first
            // read of the one blank final, or when Style is initialized some other way, such as
            // Class.forName.
            PuffinAlertDialog = 2131755044;
        }
    }
}
