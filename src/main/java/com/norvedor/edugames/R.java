package com.norvedor.edugames;

public final class R {
    public static final class array {
        public static final int logo_hints = 0x7f010000;
    }

    public static final class color {
        public static final int colorAccent = 0x7f020000;
        public static final int colorPrimary = 0x7f020001;
        public static final int colorPrimaryDark = 0x7f020002;
    }

    public static final class drawable {
        public static final int b0_close_theme = 0x7f030001;
        public static final int b0_copy_select_text = 0x7f030002;
        public static final int b0_new_note = 0x7f030003;
        public static final int b0_open_theme = 0x7f030004;
        public static final int b0_print_select_text = 0x7f030005;
        public static final int b0_save_note = 0x7f030006;
        public static final int btn_pg_next = 0x7f030007;
        public static final int btn_pg_prev = 0x7f030008;
        public static final int circle = 0x7f030009;
        public static final int ic_launcher_background = 0x7f03000a;
        public static final int ic_launcher_foreground = 0x7f03000b;
        public static final int icon = 0x7f03000c;
        public static final int icon02 = 0x7f03000d;
        public static final int icon1 = 0x7f03000e;
        public static final int icon2 = 0x7f03000f;
        public static final int krest = 0x7f030010;
        public static final int main_catalog = 0x7f030011;
        public static final int menu_0_bookmark = 0x7f030012;
        public static final int menu_0_content = 0x7f030013;
        public static final int menu_0_dictionary = 0x7f030014;
        public static final int menu_0_print_all = 0x7f030015;
        public static final int menu_0_search = 0x7f030016;
        public static final int menu_0_use_text = 0x7f030017;
        public static final int menu_bmarks_item_toggle = 0x7f030018;
        public static final int menu_button_picture = 0x7f030019;
        public static final int nav_0_exit = 0x7f03001a;
        public static final int nav_0_full_screen = 0x7f03001b;
        public static final int nav_0_next_page = 0x7f03001c;
        public static final int nav_0_open_menu = 0x7f03001d;
        public static final int nav_0_previous_page = 0x7f03001e;
        public static final int pre_eye = 0x7f03001f;
        public static final int pre_owl = 0x7f030020;
        public static final int pre_pursued_object = 0x7f030021;
        public static final int rectangle = 0x7f030022;
        public static final int reload = 0x7f030023;
        public static final int scrollbar_vertical_thumb = 0x7f030024;
        public static final int scrollbar_vertical_thumb_gray = 0x7f030025;
        public static final int scrollbar_vertical_thumb_pink = 0x7f030026;
        public static final int scrollbar_vertical_thumb_viol = 0x7f030027;
        public static final int scrollbar_vertical_track = 0x7f030028;
        public static final int scrollbar_vertical_track_gray = 0x7f030029;
        public static final int scrollbar_vertical_track_pink = 0x7f03002a;
        public static final int scrollbar_vertical_track_viol = 0x7f03002b;
        public static final int shadow_rect = 0x7f03002c;
        public static final int triangle = 0x7f03002d;
    }

    public static final class id {
        public static final int book_menu_btn_bmarks = 0x7f040000;
        public static final int book_menu_btn_content = 0x7f040001;
        public static final int book_menu_btn_dict = 0x7f040002;
        public static final int book_menu_btn_search = 0x7f040003;
        public static final int book_menu_btn_text = 0x7f040004;
        public static final int book_menu_btn_thumbs = 0x7f040005;
        public static final int btn_exit = 0x7f040006;
        public static final int btn_main_catalog = 0x7f040007;
        public static final int btn_menu = 0x7f040008;
        public static final int btn_pg_next = 0x7f040009;
        public static final int btn_pg_prev = 0x7f04000a;
        public static final int btn_sv = 0x7f04000b;
        public static final int btn_toggle_bar = 0x7f04000c;
        public static final int btn_vvv = 0x7f04000d;
        public static final int checkBox1 = 0x7f04000e;
        public static final int context_menu = 0x7f04000f;
        public static final int edittext = 0x7f040010;
        public static final int img_loader = 0x7f040011;
        public static final int img_loader_data_zbirky = 0x7f040012;
        public static final int img_loader_eye_left = 0x7f040013;
        public static final int img_loader_eye_right = 0x7f040014;
        public static final int img_loader_iview = 0x7f040015;
        public static final int img_loader_text = 0x7f040016;
        public static final int item1 = 0x7f040017;
        public static final int item2 = 0x7f040018;
        public static final int item3 = 0x7f040019;
        public static final int item_mystetsvo = 0x7f04001a;
        public static final int item_ya_dos_svit = 0x7f04001b;
        public static final int iv = 0x7f04001c;
        public static final int leftbar = 0x7f04001d;
        public static final int side_menu_bmarks = 0x7f04001e;
        public static final int side_menu_bmarks_list = 0x7f04001f;
        public static final int side_menu_content = 0x7f040020;
        public static final int side_menu_content_list = 0x7f040021;
        public static final int side_menu_dict = 0x7f040022;
        public static final int side_menu_dict_grid = 0x7f040023;
        public static final int side_menu_dict_letter = 0x7f040024;
        public static final int side_menu_dict_list = 0x7f040025;
        public static final int side_menu_search = 0x7f040026;
        public static final int side_menu_search_edittext = 0x7f040027;
        public static final int side_menu_search_list = 0x7f040028;
        public static final int side_menu_search_results = 0x7f040029;
        public static final int side_menu_thumbs = 0x7f04002a;
        public static final int side_menu_thumbs_list = 0x7f04002b;
        public static final int side_menu_thumbs_view = 0x7f04002c;
        public static final int toggle = 0x7f04002d;
        public static final int topbar = 0x7f04002e;
        public static final int topbar_book_viewer = 0x7f04002f;
        public static final int topbar_store_viewer = 0x7f040030;
        public static final int triangle = 0x7f040031;
        public static final int tv = 0x7f040032;
        public static final int tv_name = 0x7f040033;
        public static final int tv_num = 0x7f040034;
        public static final int tv_rozdil_tema = 0x7f040035;
        public static final int txt_pg_layout = 0x7f040036;
        public static final int txt_pg_next = 0x7f040037;
        public static final int txt_pg_prev = 0x7f040038;
        public static final int video_btn_close = 0x7f040039;
        public static final int video_btn_info = 0x7f04003a;
        public static final int video_fullscreen = 0x7f04003b;
        public static final int video_layout = 0x7f04003c;
        public static final int video_txt_info = 0x7f04003d;
        public static final int webview = 0x7f04003e;
        public static final int webview_layout = 0x7f04003f;
        public static final int webview_topmargin = 0x7f040040;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int main = 0x7f050001;
        public static final int menu_bmarks_item = 0x7f050002;
        public static final int menu_content_item = 0x7f050003;
        public static final int menu_dict_item = 0x7f050004;
        public static final int menu_dict_word_item = 0x7f050005;
        public static final int menu_thumbs_item = 0x7f050006;
    }

    public static final class menu {
        public static final int context_menu = 0x7f060000;
        public static final int text_selection = 0x7f060001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f070000;
        public static final int ic_launcher_round = 0x7f070001;
    }

    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int default_web_client_id = 0x7f080001;
        public static final int firebase_database_url = 0x7f080002;
        public static final int gcm_defaultSenderId = 0x7f080003;
        public static final int google_api_key = 0x7f080004;
        public static final int google_app_id = 0x7f080005;
        public static final int google_crash_reporting_api_key = 0x7f080006;
        public static final int google_storage_bucket = 0x7f080007;
        public static final int img_loader_version = 0x7f080008;
        public static final int mess_webview_missing = 0x7f080009;
        public static final int project_id = 0x7f08000a;
    }

    public static final class style {
        public static final int mystyle = 0x7f090000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f0a0000;
    }
}
