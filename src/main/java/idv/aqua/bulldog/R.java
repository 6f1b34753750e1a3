package idv.aqua.bulldog;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bar=0x7f020000;
        public static final int btn_bg2=0x7f020001;
        public static final int ic_btn_back=0x7f020002;
        public static final int ic_btn_refresh=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_media_ff=0x7f020005;
        public static final int ic_media_rew=0x7f020006;
        public static final int ic_menu_conf=0x7f020007;
        public static final int ic_menu_mem_list=0x7f020008;
        public static final int ic_menu_save=0x7f020009;
        public static final int ic_menu_search=0x7f02000a;
        public static final int tab_bottom=0x7f02000b;
        public static final int tab_selected=0x7f02000c;
        public static final int tab_unselected=0x7f02000d;
        public static final int txt_bg=0x7f02000e;
    }
    public static final class id {
        public static final int ad_layout=0x7f050000;
        public static final int central_point=0x7f050001;
        public static final int hot_point_icon=0x7f050002;
        public static final int abs_layout=0x7f050003;
        public static final int extra_view_container=0x7f050004;
        public static final int btn_config_cache_path=0x7f050005;
        public static final int btn_go_ad=0x7f050006;
        public static final int btn_stop_service=0x7f050007;
        public static final int addr_item_address=0x7f050008;
        public static final int addr_item_value=0x7f050009;
        public static final int addr_item_data=0x7f05000a;
        public static final int size_group=0x7f05000b;
        public static final int quad_byte=0x7f05000c;
        public static final int double_byte=0x7f05000d;
        public static final int single_byte=0x7f05000e;
        public static final int addr_item_name=0x7f05000f;
        public static final int message_text=0x7f050010;
        public static final int abort_button=0x7f050011;
        public static final int opacity_text=0x7f050012;
        public static final int opacity_icon=0x7f050013;
        public static final int vanishing_text=0x7f050014;
        public static final int dialog=0x7f050015;
        public static final int tabs=0x7f050016;
        public static final int app_icon=0x7f050017;
        public static final int small_bulldog_icon=0x7f050018;
        public static final int config_icon=0x7f050019;
        public static final int search_icon=0x7f05001a;
        public static final int manage_icon=0x7f05001b;
        public static final int mem_editor_icon=0x7f05001c;
        public static final int back_btn=0x7f05001d;
        public static final int tabs_bottom=0x7f05001e;
        public static final int memory_editor_page=0x7f05001f;
        public static final int mem_edit_addr=0x7f050020;
        public static final int mem_addr_goto=0x7f050021;
        public static final int mem_refresh=0x7f050022;
        public static final int mem_listview=0x7f050023;
        public static final int config_page=0x7f050024;
        public static final int config_list=0x7f050025;
        public static final int search_page=0x7f050026;
        public static final int app_name=0x7f050027;
        public static final int found_count=0x7f050028;
        public static final int search_btn=0x7f050029;
        public static final int fuzzy_btn=0x7f05002a;
        public static final int clear_btn=0x7f05002b;
        public static final int addr_list=0x7f05002c;
        public static final int saved_page=0x7f05002d;
        public static final int load_btn=0x7f05002e;
        public static final int save_btn=0x7f05002f;
        public static final int saved_list=0x7f050030;
        public static final int equal_btn=0x7f050031;
        public static final int not_equal_btn=0x7f050032;
        public static final int larger_btn=0x7f050033;
        public static final int smaller_btn=0x7f050034;
        public static final int dialog_opacity_text=0x7f050035;
        public static final int dialog_opacity_icon=0x7f050036;
        public static final int dialog_opacity_seekbar=0x7f050037;
        public static final int saved_item_address=0x7f050038;
        public static final int saved_item_lock=0x7f050039;
        public static final int saved_item_name=0x7f05003a;
        public static final int saved_item_data=0x7f05003b;
        public static final int search_range_group=0x7f05003c;
        public static final int search_range_0=0x7f05003d;
        public static final int search_range_1=0x7f05003e;
        public static final int search_range_2=0x7f05003f;
        public static final int search_range_3=0x7f050040;
        public static final int search_range_4=0x7f050041;
        public static final int dialog_vanishing_text=0x7f050042;
        public static final int dialog_vanishing_seekbar=0x7f050043;
        public static final int speed_dec=0x7f050044;
        public static final int speed_text=0x7f050045;
        public static final int speed_inc=0x7f050046;
        public static final int temp_file_path=0x7f050047;
    }
    public static final class layout {
        public static final int ad_screen=0x7f030000;
        public static final int hot_point_location_config=0x7f030001;
        public static final int hot_point_view=0x7f030002;
        public static final int main=0x7f030003;
        public static final int service_address_item=0x7f030004;
        public static final int service_address_item_edit=0x7f030005;
        public static final int service_address_item_save=0x7f030006;
        public static final int service_busy_dialog=0x7f030007;
        public static final int service_config=0x7f030008;
        public static final int service_dialog=0x7f030009;
        public static final int service_fuzzy_search=0x7f03000a;
        public static final int service_opacity_config=0x7f03000b;
        public static final int service_saved_item=0x7f03000c;
        public static final int service_saved_item_edit=0x7f03000d;
        public static final int service_search_range_config=0x7f03000e;
        public static final int service_vanish_config=0x7f03000f;
        public static final int speed_conf=0x7f030010;
        public static final int temp_path_config=0x7f030011;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
