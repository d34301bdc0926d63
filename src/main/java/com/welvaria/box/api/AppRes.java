/*
 * Looks up resource ids of the host application by name at runtime and loads strings, drawables
 * and colors through the global App.app context. findIdByName builds the name of the generated R
 * inner class for the app's package, such as "R$string", reads the named static field by
 * reflection and yields its int id. It yields 0 when the class or field cannot be read. The nested
 * classes hold resource names as string constants, so callers can write
 * AppRes.getString(AppRes.string.ok) instead of a raw literal. getString, getDrawable and getColor
 * all depend on findIdByName and on App.app being set before they run.
 */
package com.welvaria.box.api;

import android.graphics.drawable.Drawable;

import com.welvaria.app.App;

import java.lang.reflect.Field;

/**
 * 程序内部资源
 */
public class AppRes {

    /**
     * 获取字符串资源
     * @param name 资源名称
     * @return 字符串
     */
    public static String getString(String name) {
        // The "string" type selects the R$string inner class, so a name that exists only as a
        // drawable or color is not found here and yields id 0.
        int id = findIdByName(name, "string");
        // When the lookup failed, id 0 is passed on, and Android rejects it with
        // Resources.NotFoundException rather than returning an empty string.
        return App.app.getString(id);
    }

    /**
     * Same two-step lookup as getString, but the name is searched in R$drawable; the platform call
     * Context.getDrawable(int) needs API level 21 or later.
     */
    public static Drawable getDrawable(String name) {
        int id = findIdByName(name, "drawable");
        return App.app.getDrawable(id);
    }

    /**
     * Returns a packed ARGB color int rather than a resource id; Context.getColor(int) needs API
     * level 23 or later, and an unknown name again reaches it as id 0.
     */
    public static int getColor(String name) {
        int id = findIdByName(name, "color");
        return App.app.getColor(id);
    }

    /**
     * The type string must match an R inner-class name exactly ("string", "drawable", "color",
     * "layout", "anim", "style", "mipmap"), because it is appended after "R$". It is not checked
     * against the nested classes below. For example, name "ok" with type "string" in package p
     * reads the field ok of class p.R$string.
     */
    public static int findIdByName(String name, String type) {
        try {
            // Uses the runtime package name of App.app to locate the R class, so the lookup
            // succeeds only if the generated R class lives under that same package name.
            Field field = Class.forName(App.app.getPackageName() + ".R$" + type).getField(name);
            if (field != null) {
                // A null receiver reads the static field, which holds the int id generated for the
                // resource.
                return field.getInt(null);
            }
        } catch (Throwable th) {
            // Any failure is caught here, including a missing class, a missing field or an illegal
            // access, so callers never see an exception from this method; they get 0 instead.
            th.printStackTrace();
        }
        // Android never assigns 0 to a real resource, so callers can treat 0 as "not found".
        return 0;
    }

    /**
     * Names of string resources, for use with getString; each value is the resource name that
     * findIdByName searches in R$string.
     */
    public static class string {
        public final static String day = "day";
        public final static String night = "night";
        public final static String hpk_installer = "hpk_installer";
        public final static String install_hpk_locally = "install_hpk_locally";
        public final static String select_picture = "select_picture";
        public final static String n_default = "n_default";
        public final static String no = "no";
        public final static String ok = "ok";
        public final static String go_to_update = "go_to_update";
        public final static String no_need_to_update = "no_need_to_update";
        public final static String app_setting = "app_setting";
        public final static String theme_setting = "theme_setting";
        public final static String other_settings = "other_settings";
        public final static String modify_night_mode = "modify_night_mode";
        public final static String follow_system = "follow_system";
        public final static String app_main_color = "app_main_color";
        public final static String app_main_color_description = "app_main_color_description";
        public final static String auto_update = "auto_update";
        public final static String auto_update_description = "auto_update_description";
        public final static String clear_log = "clear_log";
        public final static String clear_all_log = "clear_all_log";
        public final static String clear_log_description = "clear_log_description";
        public final static String cleaning_succeeded = "cleaning_succeeded";
        public final static String no_permission_to_access_file = "no_permission_to_access_file";
        public final static String download_tool_pack = "download_tool_pack";
        public final static String last = "last";
        public final static String next = "next";
        public final static String welcome = "welcome";
        public final static String app_name = "app_name";
        public final static String welcome_document = "welcome_document";
        public final static String check_permission = "check_permission";
        public final static String get_more_functionality_packs = "get_more_functionality_packs";
        public final static String goto_qq = "goto_qq";
        public final static String theme = "theme";
        public final static String background_picture = "background_picture";
        public final static String background_picture_description = "background_picture_descroption";
        public final static String no_background_picture = "no_background_picture";
        public final static String clear = "clear";
        public final static String end_app_tips = "end_app_tips";
        public final static String agree = "agree";
        public final static String cancel = "cancel";
        public final static String start_using_this_app = "start_using_this_app";
        /**
         * Only the resource name is held here; any count or other value the text may need has to
         * be supplied by whoever formats the loaded string.
         */
        public final static String has_count_background_tasks = "has_count_background_tasks";
        public final static String is_close_task = "is_close_task";
        public final static String performing_background_tasks = "performing_background_tasks";
        public final static String prepare_to_enter = "prepare_to_enter";
        public final static String settings = "settings";
        public final static String has_new_version = "has_new_version";
        public final static String alpha = "alpha";
        public final static String update = "update";
        public final static String class_code = "class_code";
        public final static String class_text = "class_text";
        public final static String class_picture = "class_picture";
        public final static String class_system = "class_system";
        public final static String class_other = "class_other";
        public final static String class_all = "class_all";
        public final static String load_component = "load_component";
        public final static String installation_failed = "installation_failed";
        public final static String installation_failed_log = "installation_failed_log";
        public final static String downloading = "downloading";
        public final static String download_failed = "download_failed";
        public final static String download_succeeded_restart = "download_succeeded_restart";
        public final static String installation_successful = "installation_successful";
        public final static String installation_successful_restart = "installation_successful_restart";
        public final static String please_wait = "please_wait";
        public final static String installation_failed_min_sdk = "installation_failed_min_sdk";
        public final static String installation_failed_max_sdk = "installation_failed_max_sdk";
        public final static String continue_installation = "continue_installation";
        public final static String unknown_hpk = "unknown_hpk";
        public final static String uninstall = "uninstall";
        public final static String uninstall_succeeded_restart = "uninstall_succeeded_restart";
        public final static String saved_successfully_restart = "saved_successfully_restart";
        public final static String window_mode = "window_mode";
        public final static String window_mode_description = "window_mode_description";
        public final static String app_data_dir_path = "app_data_dir_path";
        public final static String input_path = "input_path";
        public final static String change_app_data_dir_path = "change_app_data_dir_path";
        public final static String open_method = "open_method";
        public final static String read_log = "read_log";
        public final static String open = "open";
        public final static String copy_succeeded = "copy_succeeded";
        public final static String selectAll = "selectAll";
        public final static String cut = "cut";
        public final static String replace = "replace";
        public final static String task_manager = "task_manager";
        public final static String new_task = "new_task";
        public final static String close_task = "close_task";
        public final static String ua_phone = "ua_phone";
        public final static String ua_computer = "ua_computer";
        public final static String ua_harmony = "ua_harmony";
        public final static String back = "back";
        public final static String pack_manager = "pack_manager";
        public final static String text_to_search = "text_to_search";
        public final static String replacement = "replacement";
        public final static String replaceAll = "replaceAll";
        public final static String copy = "copy";
        public final static String select_color = "select_color";
        public final static String paste = "paste";
        public final static String close = "close";
        public final static String download = "download";
    }

    /**
     * Names of drawable resources, for use with getDrawable; the quoted value is what gets looked
     * up in R$drawable, and the field name plays no part in the lookup.
     */
    public static class drawable {
        public final static String icon_background = "icon_background";
        public final static String icon_background_round = "icon_background_round";
        public final static String icon_foreagound = "icon_foreground";
        public final static String ic_sora_handle_drop = "ic_sora_handle_drop";
        public final static String cic_colorpicker = "cic_colorpicker";
        public final static String cic_uuid_generator = "cic_uuid_generator";
        public final static String cic_network_request = "cic_network_request";
        public final static String cic_text_editor = "cic_text_editor";
        public final static String cic_regex = "cic_regex";
        public final static String cic_app_manager = "cic_app_manager";
        public final static String fic_bt = "fic_bt";
        public final static String fic_cad = "fic_cad";
        public final static String fic_code = "fic_code";
        public final static String fic_excel = "fic_excel";
        public final static String fic_flash = "fic_flash";
        public final static String fic_html = "fic_html";
        public final static String fic_img = "fic_img";
        public final static String fic_iso = "fic_iso";
        public final static String fic_music = "fic_music";
        public final static String fic_pdf = "fic_pdf";
        public final static String fic_ppt = "fic_ppt";
        public final static String fic_psd = "fic_psd";
        public final static String ic_class_symbol = "ic_class_symbol";
        public final static String fic_unknown = "fic_unknown";
        public final static String fic_video = "fic_video";
        public final static String fic_word = "fic_word";
        public final static String fic_exe = "fic_exe";
        public final static String fic_zip = "fic_zip";
        public final static String fic_txt = "fic_txt";
        public final static String alpha_bottom_20x = "alpha_bottom_20x";
        public final static String fic_ai = "fic_ai";
        public final static String magnifier_background = "magnifier_background";
        public final static String round_content_copy_20 = "round_content_copy_20";
        public final static String round_content_paste_20 = "round_content_paste_20";
        public final static String ic_more_vert_black_20dp = "ic_more_vert_black_20dp";
        public final static String alpha_bottom_drawable_20x = "alpha_bottom_drawable_20x";
        public final static String round_content_select_all_20 = "round_content_select_all_20";
        public final static String round_content_cut_20 = "round_content_cut_20";
        public final static String hengxing = "hengxing";
        public final static String ic_qq = "ic_qq";
        public final static String ic_update = "ic_update";
        public final static String window = "window";
        public final static String menu = "menu";
        public final static String back = "back";
        public final static String list = "list";
        public final static String task_manager = "task_manager";
        public final static String close = "close";
        public final static String preview = "preview";
        public final static String round_content_save_20 = "round_content_save_20";
        public final static String ic_docment = "ic_docment";
        public final static String ic_about = "ic_about";
        public final static String setting = "setting";
        public final static String update = "update";
        public final static String read_log = "read_log";
        public final static String delete = "delete";
        public final static String download = "download";
    }

    /**
     * No getter here takes the mipmap type, so these names are resolved by calling
     * findIdByName(name, "mipmap") and then using the id directly.
     */
    public static class mipmap {
        public final static String ic_launcher = "ic_launcher";
        public final static String ic_launcher_round = "ic_launcher_round";
    }

    /**
     * Names of color resources, for use with getColor, which returns the resolved ARGB value
     * rather than the id.
     */
    public static class color {
        public final static String textActionNameColor = "textActionNameColor";
        public final static String defaultSymbolInputTextColor = "defaultSymbolInputTextColor";
        public final static String defaultSymbolInputBackgroundColor = "defaultSymbolInputBackgroundColor";
        public final static String main_color = "main_color";
    }

    /**
     * Style names have no dedicated getter; findIdByName(name, "style") yields the id that theme
     * or popup APIs expect.
     */
    public static class style {
        public final static String diagnostic_popup_animation = "diagnostic_popup_animation";
        public final static String text_action_popup_animation = "text_action_popup_animation";
        public final static String HorizontalDivider = "HorizontalDivider";
        public final static String VerticalDivider = "VerticalDivider";
        public final static String AppTheme = "AppTheme";
        public final static String CustomActivityAnimation = "CustomActivityAnimation";
    }

    /**
     * Animation resource names; their ids come from findIdByName(name, "anim").
     */
    public static class anim {
        public final static String anim_diagnostic_tooltip_window_enter = "anim_diagnostic_tooltip_window_enter";
        public final static String anim_diagnostic_tooltip_window_exit = "anim_diagnostic_tooltip_window_exit";
        public final static String anim_text_action_popup_enter = "anim_text_action_popup_enter";
        public final static String anim_text_action_popup_exit = "anim_text_action_popup_exit";
        public final static String dialog_in_anim = "dialog_in_anim";
        public final static String dialog_out_anim = "dialog_out_anim";
        public final static String anim_in = "anim_in";
        public final static String anim_out = "anim_out";
    }

    /**
     * Layout resource names; findIdByName(name, "layout") yields the id that a layout inflater
     * needs, and 0 if the layout is absent.
     */
    public static class layout {
        public final static String default_completion_result_item = "default_completion_result_item";
        public final static String item = "item";
        public final static String floatwindow = "floatwindow";
        public final static String update = "update";
        public final static String magnifier_popup = "magnifier_popup";
        public final static String welcome_page = "welcome_page";
        public final static String text_compose_panel = "text_compose_panel";
        public final static String component_item = "component_item";
        public final static String file_item = "file_item";
        public final static String home_page = "home_page";
        public final static String activity_main = "activity_main";
        public final static String hpk_installer = "hpk_installer";
        public final static String download_tool_page_item = "download_tool_page_item";
    }

}
