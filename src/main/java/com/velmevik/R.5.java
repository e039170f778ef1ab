package com.velmevik;

public final class R {

    public static final class dimen {
        public static final int space_between_et_micro = 0x7f07089b;
        public static final int space_between_et_min = 0x7f07089c;
        public static final int space_between_et_normal = 0x7f07089d;
        public static final int space_between_tv_normal = 0x7f07089e;
        public static final int space_big = 0x7f07089f;
        public static final int space_bottom = 0x7f0708a0;
        public static final int space_large = 0x7f0708a1;
        public static final int space_larger = 0x7f0708a2;
        public static final int space_micro = 0x7f0708a3;
        public static final int space_micro_new = 0x7f0708a4;
        public static final int space_min = 0x7f0708a5;
        public static final int space_min_mic = 0x7f0708a6;
        public static final int space_min_mic_new = 0x7f0708a7;
        public static final int space_min_new = 0x7f0708a8;
        public static final int space_min_norm = 0x7f0708a9;
        public static final int space_normal = 0x7f0708aa;
        public static final int space_tiny = 0x7f0708ab;
        public static final int space_tiny_new = 0x7f0708ac;
        public static final int time_text = 0x7f0708ad;
        public static final int toolbar_height = 0x7f0708ae;
        public static final int top_buttons_text = 0x7f0708b7;
        public static final int tv_program_text_size = 0x7f0708b8;
        public static final int view_big_header_height = 0x7f0708b9;
        public static final int view_space_bottom = 0x7f0708ba;
        public static final int view_space_bottom_big = 0x7f0708bb;
        public static final int view_space_bottom_big2 = 0x7f0708bc;
        public static final int zero = 0x7f0708bd;

        private dimen() {}
    }

    public static final class drawable {
        public static final int anyplayer2_launch_window = 0x7f080077;
        public static final int anyplayer2_pill_surface = 0x7f080078;
        public static final int anyplayer2_tv_language_logo = 0x7f080079;
        public static final int anyplayer2_tv_wordmark = 0x7f08007a;
        public static final int anyplayer_logo_horizontal = 0x7f08007b;
        public static final int anyplayer_tv_banner = 0x7f08007c;
        public static final int app_logo_launch = 0x7f08007d;

        public static final int bg_anyplayer2_live_panel = 0x7f080080;
        public static final int bg_channels_bottom_gradient = 0x7f080081;
        public static final int bg_clock1 = 0x7f080082;
        public static final int bg_clock2 = 0x7f080083;
        public static final int bg_groups_top_gradient = 0x7f080084;
        public static final int bg_home_playlist_live = 0x7f080085;
        public static final int bg_library_menu_selected_inactive = 0x7f080086;
        public static final int bg_mobile_library_tile_info = 0x7f080087;
        public static final int bg_mobile_live_button = 0x7f080088;
        public static final int bg_mobile_live_dot = 0x7f080089;
        public static final int bg_mobile_live_grip = 0x7f08008a;
        public static final int bg_mobile_live_handle = 0x7f08008b;
        public static final int bg_mobile_live_panel_left = 0x7f08008c;
        public static final int bg_mobile_live_panel_right = 0x7f08008d;
        public static final int bg_mobile_live_say = 0x7f08008e;
        public static final int bg_mobile_live_search_field = 0x7f08008f;
        public static final int bg_mobile_live_sheet = 0x7f080090;
        public static final int bg_mobile_pin_key = 0x7f080091;
        public static final int bg_mobile_slide_bar = 0x7f080092;
        public static final int bg_mobile_slide_dot = 0x7f080093;
        public static final int bg_mobile_slide_ill = 0x7f080094;
        public static final int bg_settings_selected_active = 0x7f080095;
        public static final int bg_settings_selected_inactive = 0x7f080096;
        public static final int bg_tablet_live_panel = 0x7f080097;
        public static final int bg_tablet_live_window = 0x7f080098;
        public static final int bg_tv_program_loading = 0x7f080099;
        public static final int bg_video_tv_program_active = 0x7f08009a;
        public static final int bg_video_tv_program_dt_active = 0x7f08009b;
        public static final int bg_video_tv_program_dt_inactive = 0x7f08009c;

        public static final int btn_active = 0x7f08009d;

        public static final int btn_inactive = 0x7f0800a2;
        public static final int btn_inactive_selected_border = 0x7f0800a3;

        public static final int et_search_inactive_library_bg = 0x7f0800c1;

        public static final int ic_anyplayer2_back_chevron = 0x7f080115;
        public static final int ic_anyplayer2_bell = 0x7f080116;
        public static final int ic_anyplayer2_check = 0x7f080117;
        public static final int ic_anyplayer2_chevron_left = 0x7f080118;
        public static final int ic_anyplayer2_chevron_right = 0x7f080119;
        public static final int ic_anyplayer2_folder = 0x7f08011a;
        public static final int ic_anyplayer2_help = 0x7f08011b;
        public static final int ic_anyplayer2_menu = 0x7f08011c;
        public static final int ic_anyplayer2_search = 0x7f08011d;


        public static final int ic_arrow_selected_blue = 0x7f080120;
        public static final int ic_arrow_selected_white = 0x7f080121;


        public static final int ic_channel_editor = 0x7f080128;
        public static final int ic_channel_stub = 0x7f080129;
        public static final int ic_channels_archive_white = 0x7f08012a;
        public static final int ic_channels_view_sputnik_white = 0x7f08012b;
        public static final int ic_circle_selected_blue = 0x7f08012c;


        public static final int ic_close = 0x7f08012f;
        public static final int ic_constructor_invisible = 0x7f080130;

        public static final int ic_delete_blue = 0x7f080131;

        public static final int ic_favorites_active_white = 0x7f080132;
        public static final int ic_favorites_inactive_white = 0x7f080133;

        public static final int ic_flag_ru = 0x7f080134;
        public static final int ic_flag_stub = 0x7f080135;
        public static final int ic_header_channels_edit_inactive = 0x7f080136;
        public static final int ic_item_tv_program_right = 0x7f080137;
        public static final int ic_kb_delete = 0x7f080138;
        public static final int ic_kb_enter_white = 0x7f080139;


        public static final int ic_launcher_foreground = 0x7f08013b;
        public static final int ic_launcher_monochrome = 0x7f08013c;

        public static final int ic_library_menu_arrow = 0x7f08013d;


        public static final int ic_menu = 0x7f080141;

        public static final int ic_niceplayer_live_guide = 0x7f080146;
        public static final int ic_niceplayer_live_info = 0x7f080147;
        public static final int ic_niceplayer_live_left = 0x7f080148;
        public static final int ic_niceplayer_live_library = 0x7f080149;
        public static final int ic_niceplayer_live_more = 0x7f08014a;
        public static final int ic_niceplayer_live_search = 0x7f08014b;
        public static final int ic_niceplayer_program_bell = 0x7f08014c;
        public static final int ic_niceplayer_program_play = 0x7f08014d;
        public static final int ic_niceplayer_program_restart = 0x7f08014e;
        public static final int ic_notification_anyplayer2 = 0x7f08014f;

        public static final int ic_password_active_white = 0x7f080150;
        public static final int ic_password_inactive_white = 0x7f080151;
        public static final int ic_play_video = 0x7f080152;
        public static final int ic_playlist_updating_error = 0x7f080153;

        public static final int ic_search = 0x7f080154;

        public static final int ic_server_selection_done = 0x7f080156;
        public static final int ic_server_selection_info = 0x7f080157;
        public static final int ic_settings_arrow_back_blue = 0x7f080158;
        public static final int ic_settings_arrow_back_white = 0x7f080159;
        public static final int ic_settings_arrow_blue = 0x7f08015a;
        public static final int ic_settings_arrow_white = 0x7f08015b;
        public static final int ic_sorting_arrow_down = 0x7f08015c;
        public static final int ic_sorting_arrow_up = 0x7f08015d;
        public static final int ic_stub_channel = 0x7f08015e;
        public static final int ic_stub_channel_table = 0x7f08015f;
        public static final int ic_stub_episode = 0x7f080160;
        public static final int ic_stub_poster = 0x7f080161;
        public static final int ic_stub_poster_big = 0x7f080162;
        public static final int ic_wrong = 0x7f080163;

        public static final int ill_tour_1_remote = 0x7f080164;
        public static final int ill_tour_2_live = 0x7f080165;
        public static final int ill_tour_3_channel = 0x7f080166;
        public static final int ill_tour_4_sections = 0x7f080167;
        public static final int ill_tour_5_library = 0x7f080168;
        public static final int ill_tour_6_vod = 0x7f080169;
        public static final int ill_tour_7_settings = 0x7f08016a;

        public static final int niceplayer_touch_guide_footer_groups_icon = 0x7f0801a9;

        public static final int niceplayer_tv_banner = 0x7f0801aa;

        public static final int niceplayer_tv_post_import_dpad_ring = 0x7f0801ab;
        public static final int niceplayer_tv_post_import_icon_plate = 0x7f0801ac;
        public static final int niceplayer_tv_post_import_illustration_bg = 0x7f0801ad;
        public static final int niceplayer_tv_post_import_key_badge = 0x7f0801ae;
        public static final int niceplayer_tv_post_import_ok_dot = 0x7f0801af;
        public static final int niceplayer_tv_post_import_row_bar = 0x7f0801b0;

        private drawable() {}
    }

    public static final class font {
        public static final int manrope = 0x7f090000;
        public static final int material_symbols_rounded = 0x7f090001;
        public static final int roboto_bold = 0x7f090002;
        public static final int roboto_medium = 0x7f090003;
        public static final int roboto_regular = 0x7f090005;

        private font() {}
    }

    public static final class id {
        public static final int actionCenterGuide_MobileTime = 0x7f0a0031;

        public static final int actionTv_AnyPlayer2ControlsKey = 0x7f0a0034;
        public static final int actionTv_MobileControlsGesture = 0x7f0a0035;
        public static final int actionTv_MobileServer = 0x7f0a0036;
        public static final int actionTv_MobileSettingsProgress = 0x7f0a0037;
        public static final int actionTv_MobileTimeSettings = 0x7f0a0038;
        public static final int actionTv_MobileUpdate = 0x7f0a0039;
        public static final int actionTv_NicePlayerTourKey = 0x7f0a003a;

        public static final int actionsHeader_ConstructorFrag = 0x7f0a004e;
        public static final int actionsLl_ConstructorFrag = 0x7f0a004f;
        public static final int actionsLl_ControlsFrag = 0x7f0a0050;
        public static final int actionsLl_ManualTimeFrag = 0x7f0a0051;
        public static final int actionsLl_MobileDialog = 0x7f0a0052;
        public static final int actionsLl_MobileSheet = 0x7f0a0053;
        public static final int actionsLl_NicePlayerTvPostImport = 0x7f0a0054;
        public static final int actionsLl_SetupFinish = 0x7f0a0055;
        public static final int actionsRowsLl_ConstructorFrag = 0x7f0a0056;
        public static final int actionsSv_ConstructorFrag = 0x7f0a0057;

        public static final int addTv_TimeZoneFrag = 0x7f0a005a;

        public static final int adultCl_SetupFrag = 0x7f0a005d;
        public static final int adultCodeCl_SetupFrag = 0x7f0a005e;
        public static final int adultGroup_NicePlayerTvPostImport = 0x7f0a005f;
        public static final int adultLabelTv_NicePlayerFinish = 0x7f0a0060;
        public static final int adultValueTv_NicePlayerFinish = 0x7f0a0061;
        public static final int ageTv_VideoTVProgramItem = 0x7f0a0062;

        public static final int allCountTv_MobileRestore = 0x7f0a0066;
        public static final int allHdrLl_MobileRestore = 0x7f0a0067;
        public static final int allLabelTv_MobileRestore = 0x7f0a0068;
        public static final int allRowLl_SetupRestore = 0x7f0a0069;
        public static final int allSeparatorV_MobileRestore = 0x7f0a006a;

        public static final int allTouchV_MobileRestore = 0x7f0a006c;

        public static final int answerTv_MobileSettingsPin = 0x7f0a0070;

        public static final int anyplayer2_caps_applied = 0x7f0a0073;
        public static final int anyplayer2_clock_overlap_watcher = 0x7f0a0074;
        public static final int anyplayer2_logo_card_pad = 0x7f0a0075;
        public static final int applyBtnTv_MobileManualTime = 0x7f0a0076;
        public static final int applyTv_ManualTimeFrag = 0x7f0a0077;
        public static final int archiveBackHintTv_VideoFrag = 0x7f0a0079;
        public static final int archiveHintsLl_VideoFrag = 0x7f0a007a;
        public static final int archiveIv_ChannelsListSputnikItem = 0x7f0a007b;
        public static final int archiveIv_MobileChannelRow = 0x7f0a007c;
        public static final int archiveIv_MobileChannelTile = 0x7f0a007d;

        public static final int arrowIv_LanguageItem = 0x7f0a007e;

        public static final int asideTitleTv_NicePlayerAdult = 0x7f0a0080;

        public static final int backBtnCl_BackBtnView = 0x7f0a0086;
        public static final int backBtnTv_MobileAdult = 0x7f0a0087;
        public static final int backBtnTv_MobileEditor = 0x7f0a0088;
        public static final int backBtnTv_MobileLists = 0x7f0a0089;
        public static final int backBtnTv_MobileLogin = 0x7f0a008a;
        public static final int backBtnTv_MobileManualTime = 0x7f0a008b;
        public static final int backBtnTv_MobileName = 0x7f0a008c;
        public static final int backBtnTv_MobileTime = 0x7f0a008d;
        public static final int backBtnTv_OttIdFrag = 0x7f0a008e;
        public static final int backBtn_ConstructorFrag = 0x7f0a008f;
        public static final int backBtn_ControlsFrag = 0x7f0a0090;
        public static final int backBtn_SetupFinish = 0x7f0a0091;
        public static final int backHintTv_VideoFrag = 0x7f0a0092;
        public static final int backIv_BackBtnView = 0x7f0a0093;
        public static final int backIv_MobileEditor = 0x7f0a0094;
        public static final int backIv_MobileLists = 0x7f0a0095;
        public static final int backIv_MobileManualTime = 0x7f0a0096;
        public static final int backIv_MobileName = 0x7f0a0097;
        public static final int backIv_MobileRestore = 0x7f0a0098;
        public static final int backIv_MobileTime = 0x7f0a0099;
        public static final int backLl_DataFrag = 0x7f0a009a;
        public static final int backTv_AnyPlayer2Remote = 0x7f0a009b;
        public static final int backTv_BackBtnView = 0x7f0a009c;
        public static final int backTv_ChannelsLoadingFrag = 0x7f0a009d;
        public static final int backTv_LanguageFrag = 0x7f0a009e;
        public static final int backTv_ManualTimeFrag = 0x7f0a009f;
        public static final int backTv_SetupAdult = 0x7f0a00a0;
        public static final int backTv_TimeZoneFrag = 0x7f0a00a1;

        public static final int badgeLl_VideoFrag = 0x7f0a00a2;
        public static final int badgeNumberTv_VideoFrag = 0x7f0a00a3;
        public static final int badgeProgramTv_VideoFrag = 0x7f0a00a4;
        public static final int badgeTitleTv_VideoFrag = 0x7f0a00a5;
        public static final int badgeTv_MobileGroupRow = 0x7f0a00a6;

        public static final int badgeTv_MobileListRow = 0x7f0a00a7;

        public static final int badgeTv_MobileSettings = 0x7f0a00a8;
        public static final int barFillV_MobileControls = 0x7f0a00a9;
        public static final int barFl_MobileControls = 0x7f0a00aa;
        public static final int barFl_MobileDialog = 0x7f0a00ab;
        public static final int barFl_MobileSettingsProgress = 0x7f0a00ac;
        public static final int barFl_MobileUpdate = 0x7f0a00ad;
        public static final int barPb_MobileSheet = 0x7f0a00ae;

        public static final int bellIv_TVProgramItem = 0x7f0a00b3;
        public static final int bellTv_MobileProgramRow = 0x7f0a00b4;
        public static final int benefitLiveNoteTv_NicePlayerAdult = 0x7f0a00b5;
        public static final int benefitLiveTitleTv_NicePlayerAdult = 0x7f0a00b6;
        public static final int benefitOpenNoteTv_NicePlayerAdult = 0x7f0a00b7;
        public static final int benefitOpenTitleTv_NicePlayerAdult = 0x7f0a00b8;
        public static final int benefitSearchNoteTv_NicePlayerAdult = 0x7f0a00b9;
        public static final int benefitSearchTitleTv_NicePlayerAdult = 0x7f0a00ba;

        public static final int bigTimeTv_TimeZoneFrag = 0x7f0a00bc;

        public static final int bodyLl_AnyPlayer2Remote = 0x7f0a00be;
        public static final int bodyLl_ConstructorFrag = 0x7f0a00bf;
        public static final int bodyLl_MobileLists = 0x7f0a00c0;
        public static final int bodySv_MobileSettingsPin = 0x7f0a00c1;
        public static final int bodySv_SetupFrag = 0x7f0a00c2;
        public static final int bodyTv_DetailsInfo = 0x7f0a00c3;
        public static final int bodyTv_NicePlayerFinish = 0x7f0a00c4;

        public static final int bottomCardLl_SetupAdult = 0x7f0a00c6;
        public static final int bottomCardLl_SetupAdultCode = 0x7f0a00c7;
        public static final int bottomCardLl_SetupRestore = 0x7f0a00c8;
        public static final int bottomIconTv_SetupAdult = 0x7f0a00c9;
        public static final int bottomIconTv_SetupRestore = 0x7f0a00ca;
        public static final int bottomNoteTv_SetupAdult = 0x7f0a00cb;
        public static final int bottomNoteTv_SetupRestore = 0x7f0a00cc;
        public static final int bottomTitleTv_SetupAdult = 0x7f0a00cd;
        public static final int bottomTitleTv_SetupRestore = 0x7f0a00ce;

        public static final int brandV_NicePlayerAux = 0x7f0a00d3;
        public static final int brandView_NicePlayerTvPostImport = 0x7f0a00d4;

        public static final int btnsLl_AnyPlayer2MsgDlg = 0x7f0a00da;
        public static final int bufferingPb_MainAct = 0x7f0a00db;
        public static final int busyPb_MobileRestore = 0x7f0a00dc;

        public static final int buttonsLl_SetupFrag = 0x7f0a00de;

        public static final int cacheHintTv_DataFrag = 0x7f0a00df;
        public static final int cacheLl_DataFrag = 0x7f0a00e0;
        public static final int cacheTitleTv_DataFrag = 0x7f0a00e1;

        public static final int cancelTv_MobileAdultPin = 0x7f0a00e4;
        public static final int cancelTv_SetupAdultCode = 0x7f0a00e5;

        public static final int capSeparatorV_MobileEditor = 0x7f0a00e8;
        public static final int capTv_MobileEditor = 0x7f0a00e9;
        public static final int capTv_MobileWheel = 0x7f0a00ea;
        public static final int capValueTv_MobileEditor = 0x7f0a00eb;
        public static final int captionLl_MobileServer = 0x7f0a00ec;
        public static final int captionSeparatorV_MobileServer = 0x7f0a00ed;
        public static final int captionTv_ConstructorActionCaption = 0x7f0a00ee;
        public static final int captionTv_MobileSectionFooter = 0x7f0a00ef;
        public static final int captionTv_MobileServer = 0x7f0a00f0;
        public static final int captionTv_MobileVodAction = 0x7f0a00f1;
        public static final int captionTv_SectionMenuFooter = 0x7f0a00f2;
        public static final int captionUnderTv_AnyPlayer2MsgDlg = 0x7f0a00f3;

        public static final int cardAudioTv_MobileLibraryFrag = 0x7f0a00f4;
        public static final int cardCl_MobileLibraryFrag = 0x7f0a00f5;
        public static final int cardDividerV_MobileLibraryFrag = 0x7f0a00f6;
        public static final int cardEpisodesCountTv_MobileLibraryFrag = 0x7f0a00f7;
        public static final int cardEpisodesDividerV_MobileLibraryFrag = 0x7f0a00f8;
        public static final int cardEpisodesRv_MobileLibraryFrag = 0x7f0a00f9;
        public static final int cardEpisodesTitleTv_MobileLibraryFrag = 0x7f0a00fa;
        public static final int cardFactsTv_MobileLibraryFrag = 0x7f0a00fb;
        public static final int cardFl_MobileChannelTile = 0x7f0a00fc;
        public static final int cardFl_MobileLibraryFrag = 0x7f0a00fd;
        public static final int cardGenresTv_MobileLibraryFrag = 0x7f0a00fe;
        public static final int cardGripV_MobileLibraryFrag = 0x7f0a00ff;
        public static final int cardHintTv_MobileLibraryFrag = 0x7f0a0100;
        public static final int cardKindTv_MobileLibraryFrag = 0x7f0a0101;
        public static final int cardLeftTv_MobileLibraryFrag = 0x7f0a0102;
        public static final int cardLl_AnyPlayer2MsgDlg = 0x7f0a0103;
        public static final int cardLl_AnyPlayer2PinDlg = 0x7f0a0104;
        public static final int cardLl_MobileDialog = 0x7f0a0105;
        public static final int cardLl_PasswordGroupsDlgFrag = 0x7f0a0106;
        public static final int cardPosterCv_MobileLibraryFrag = 0x7f0a0107;
        public static final int cardPosterIv_MobileLibraryFrag = 0x7f0a0108;
        public static final int cardPrimaryTv_MobileLibraryFrag = 0x7f0a0109;
        public static final int cardResumePb_MobileLibraryFrag = 0x7f0a010a;
        public static final int cardScrimV_MobileLibraryFrag = 0x7f0a010b;
        public static final int cardSeasonNextTv_MobileLibraryFrag = 0x7f0a010c;
        public static final int cardSeasonPrevTv_MobileLibraryFrag = 0x7f0a010d;
        public static final int cardSeasonTv_MobileLibraryFrag = 0x7f0a010e;
        public static final int cardSecondaryTv_MobileLibraryFrag = 0x7f0a010f;
        public static final int cardSeparatorV_MobileRestore = 0x7f0a0110;
        public static final int cardSeriesMetaTv_MobileLibraryFrag = 0x7f0a0111;
        public static final int cardStatusTv_MobileLibraryFrag = 0x7f0a0112;
        public static final int cardTextTv_MobileLibraryFrag = 0x7f0a0113;
        public static final int cardTitleTv_MobileLibraryFrag = 0x7f0a0114;
        public static final int cardTitleTv_MobileRestore = 0x7f0a0115;

        public static final int cardsLl_MobileFinish = 0x7f0a0116;
        public static final int cardsLl_SetupFinish = 0x7f0a0117;

        public static final int catalogHeaderInc_LibraryFrag = 0x7f0a0119;
        public static final int catalogRv_MobileLibraryFrag = 0x7f0a011a;
        public static final int catalogScrollIndicatorV_LibraryFrag = 0x7f0a011b;
        public static final int catalogSlotFl_LibraryFrag = 0x7f0a011c;

        public static final int categoriesBackHintTv_MobileLiveFrag = 0x7f0a011d;
        public static final int categoriesCl_MobileLibraryFrag = 0x7f0a011e;
        public static final int categoriesCl_MobileLiveFrag = 0x7f0a011f;
        public static final int categoriesCountTv_MobileLibraryFrag = 0x7f0a0120;
        public static final int categoriesCountTv_MobileLiveFrag = 0x7f0a0121;
        public static final int categoriesDividerV_MobileLibraryFrag = 0x7f0a0122;
        public static final int categoriesDividerV_MobileLiveFrag = 0x7f0a0123;
        public static final int categoriesEdgeBottomV_MobileLiveFrag = 0x7f0a0124;
        public static final int categoriesEdgeTopV_MobileLiveFrag = 0x7f0a0125;
        public static final int categoriesFl_MobileLibraryFrag = 0x7f0a0126;
        public static final int categoriesFl_MobileLiveFrag = 0x7f0a0127;
        public static final int categoriesLl_MobileRestore = 0x7f0a0128;
        public static final int categoriesMenuTv_MobileLibraryFrag = 0x7f0a0129;
        public static final int categoriesRailFl_LibraryFrag = 0x7f0a012a;
        public static final int categoriesRv_MobileLibraryFrag = 0x7f0a012b;
        public static final int categoriesRv_MobileLiveFrag = 0x7f0a012c;
        public static final int categoriesScrimV_MobileLibraryFrag = 0x7f0a012d;
        public static final int categoriesScrimV_MobileLiveFrag = 0x7f0a012e;
        public static final int categoriesSearchTv_MobileLibraryFrag = 0x7f0a012f;
    }
}
