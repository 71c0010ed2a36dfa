package com.nexus.hd;

public final class R {
    private R() {
        // Static ID containers only.
    }

    public static final class drawable {
        public static int banner = 2131165306;
        public static int splash = 2131165441;
        public static int app_logo_icon = 2131165303;
        public static int hero_gradient_vignette = 2131165345;
        public static int progress_bar_red = 2131165438;
        public static int ic_check_circle = 2131165353;
        public static int chip_badge_bg = 2131165317;
        public static int chip_watched_bg = 2131165318;
        public static int search_input_bg = 2131165439;
        public static int button_play_hero = 2131165316;
        public static int button_details_hero = 2131165315;
        public static int season_pill_selector = 2131165440;
        public static int ic_launcher_background = 2131165357;

        private drawable() {
        }
    }

    public static final class id {
        public static int container_home = 2131230863;
        public static int container_search = 2131230865;
        public static int container_library = 2131230864;
        public static int dock_home_text = 2131230912;
        public static int dock_search_text = 2131230913;
        public static int dock_watchlist_text = 2131230917;
        public static int dock_tab_home = 2131230914;
        public static int dock_tab_search = 2131230915;
        public static int dock_tab_watchlist = 2131230916;
        public static int floating_dock = 2131230964;
        public static int startapp_detail_banner = 2131231252;
        public static int search_input = 2131231203;
        public static int search_btn_clear = 2131231197;
        public static int search_loading_spinner = 2131231204;
        public static int search_empty_message = 2131231201;
        public static int recycler_search_results = 2131231173;
        public static int recycler_library_results = 2131231170;
        public static int library_empty_message = 2131231019;
        
        public static int hero_banner_container = 2131230982;
        public static int hero_backdrop_img = 2131230981;
        public static int hero_content_box = 2131230983;
        public static int hero_tag = 2131230987;
        public static int hero_title = 2131230988;
        public static int hero_year = 2131230989;
        public static int hero_genre = 2131230985;
        public static int hero_play_btn = 2131230986;
        public static int hero_details_btn = 2131230984;
        
        public static int recycler_continue_watching = 2131231168;
        public static int recycler_top10 = 2131231175;
        public static int recycler_popular_series = 2131231172;
        public static int recycler_popular_movies = 2131231171;
        public static int recycler_trending = 2131231176;
        public static int recycler_anime = 2131231165;
        public static int recycler_comedy = 2131231167;
        public static int recycler_action = 2131231164;
        
        public static int section_continue_watching = 2131231213;
        public static int section_top10 = 2131231216;
        public static int section_popular_series = 2131231215;
        public static int section_popular_movies = 2131231214;
        public static int section_trending = 2131231217;
        public static int section_anime = 2131231211;
        public static int section_comedy = 2131231212;
        public static int section_action = 2131231210;
        
        public static int btn_see_all_series = 2131230824;
        public static int btn_see_all_movies = 2131230823;
        public static int btn_see_all_trending = 2131230825;
        public static int btn_see_all_anime = 2131230821;
        public static int btn_see_all_comedy = 2131230822;
        public static int btn_see_all_action = 2131230820;
        
        public static int card_poster = 2131230831;
        public static int card_progress = 2131230832;
        public static int card_title = 2131230833;
        public static int card_episode = 2131230830;
        
        public static int top10_rank_num = 2131231297;
        public static int top10_poster = 2131231296;

        // Detail Activity IDs
        public static int detail_back_btn = 2131230891;
        public static int detail_title = 2131230902;
        public static int detail_year = 2131230903;
        public static int detail_genre = 2131230896;
        public static int detail_rating = 2131230899;
        public static int detail_synopsis = 2131230901;
        public static int detail_banner_img = 2131230892;
        public static int detail_primary_play_btn = 2131230898;
        public static int detail_btn_watchlist = 2131230893;
        public static int detail_series_container = 2131230900;
        public static int recycler_episodes = 2131231169;
        public static int detail_loading_spinner = 2131230897;

        // Category Activity IDs
        public static int category_btn_back = 2131230835;
        public static int category_title = 2131230840;
        public static int category_loading_spinner = 2131230839;
        public static int category_empty_message = 2131230836;
        public static int recycler_category_items = 2131231166;
        public static int category_header = 2131230838;
        public static int category_footer_spinner = 2131230837;
        
        public static int detail_ep_search_input = 2131230895;
        public static int detail_ep_search_clear = 2131230894;
        
        // Player Activity IDs
        public static int player_root_layout = 2131231146;
        public static int player_video_view = 2131231154;
        public static int player_touch_surface = 2131231153;
        public static int player_top_bar = 2131231152;
        public static int player_btn_back = 2131231137;
        public static int player_title_label = 2131231151;
        public static int player_controls_overlay = 2131231145;
        public static int player_center_controls = 2131231144;
        public static int player_btn_rewind = 2131231141;
        public static int player_btn_play_pause = 2131231139;
        public static int player_btn_forward = 2131231138;
        public static int player_bottom_bar = 2131231136;
        public static int player_seekbar = 2131231147;
        public static int player_time_current = 2131231149;
        public static int player_time_total = 2131231150;
        public static int player_btn_subtitles = 2131231142;
        public static int player_btn_quality = 2131231140;
        public static int player_subtitle_text = 2131231148;
        public static int player_buffering = 2131231143;

        // Episode Card IDs
        public static int ep_thumb_overlay = 2131230944;
        public static int ep_play_icon = 2131230942;
        public static int ep_thumb = 2131230943;
        public static int ep_number_badge = 2131230941;
        public static int ep_title = 2131230945;
        public static int ep_duration = 2131230940;
        public static int ep_watched_badge = 2131230946;
        
        // Season Pill IDs
        public static int recycler_season_pills = 2131231174;
        public static int season_pill_text = 2131231209;
        public static int ep_watched_chip = 2131230947;

        // Grid Card IDs
        public static int grid_card_poster = 2131230975;
        public static int grid_card_title = 2131230976;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int title_activity_main = 2131689659;
        public static int custom_url_scheme = 2131689537;
        public static int package_name = 2131689646;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427358;
        public static int item_media_card = 2131427380;
        public static int activity_detail = 2131427357;
        public static int item_episode_card = 2131427378;
        public static int activity_player = 2131427359;
        public static int item_top10_card = 2131427382;
        public static int item_season_pill = 2131427381;
        public static int item_grid_media_card = 2131427379;
        public static int activity_category = 2131427356;

        private layout() {
        }
    }

    public static final class color {
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int colorAccent = 2131034167;

        public static int accent_red = 2131034144;
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034139;
        public static int accent_green_light = 2131034141;
        public static int accent_green_dark = 2131034140;
        public static int accent_cyan = 2131034138;
        public static int text_primary = 2131034908;
        public static int text_secondary = 2131034909;
        public static int text_muted = 2131034907;
        public static int watched_badge_bg = 2131034912;
        public static int watched_card_bg = 2131034914;
        public static int watched_border = 2131034913;
        public static int ic_launcher_background = 2131034230;
        public static int obsidian_card_translucent = 2131034886;
        public static int dock_glass = 2131034223;
        public static int border_subtle = 2131034152;
        public static int border_focus = 2131034151;
        public static int midnight_canvas = 2131034827;
        public static int obsidian_card = 2131034885;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_Player = 2131755020;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
