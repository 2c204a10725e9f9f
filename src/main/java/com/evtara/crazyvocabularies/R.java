package com.evtara.crazyvocabularies;

public final class R {

    public static final class anim {
        public static int dialog_enter = 2130771996;
        public static int dialog_exit = 2130771997;
        public static int recording_pulse = 2130772014;
        public static int slide_in_top = 2130772015;
        public static int slide_out_top = 2130772016;

        private anim() {
        }
    }

    public static final class array {
        public static int notification_messages = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int add_word_text = 2131099675;
        public static int black = 2131099682;
        public static int colorAccent = 2131099695;
        public static int colorPrimary = 2131099696;
        public static int colorPrimaryDark = 2131099697;
        public static int delete_button = 2131099698;
        public static int example_text = 2131099743;
        public static int ic_launcher_background = 2131099748;
        public static int playing_audio = 2131100375;
        public static int recording_countdown = 2131100384;
        public static int recording_progress = 2131100385;
        public static int text_secondary = 2131100398;
        public static int translation_text = 2131100401;
        public static int white = 2131100402;
        public static int word_text = 2131100403;

        private color() {
        }
    }

    public static final class dimen {
        public static int grid_spacing = 2131165331;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int baseline_abc_24 = 2131230841;
        public static int bg_button_filled = 2131230842;
        public static int bg_button_outline = 2131230843;
        public static int bg_float_window = 2131230844;
        public static int bg_guide_arrow = 2131230845;
        public static int bg_handwriting = 2131230846;
        public static int bg_review_guide = 2131230847;
        public static int floating_guide = 2131230861;
        public static int ic_add = 2131230862;
        public static int ic_close = 2131230866;
        public static int ic_draw = 2131230867;
        public static int ic_mic = 2131230872;
        public static int ic_notification = 2131230877;
        public static int ic_play = 2131230878;
        public static int ic_review = 2131230879;
        public static int ic_settings = 2131230881;
        public static int ic_stat_name = 2131230882;
        public static int ic_stop = 2131230883;
        public static int ic_volume = 2131230884;
        public static int icon = 2131230885;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_privacy_policy = 2131296323;
        public static int btnAddWord = 2131296355;
        public static int btnCenter = 2131296356;
        public static int btnClear = 2131296357;
        public static int btnConfirm = 2131296358;
        public static int btnKnow = 2131296359;
        public static int btnLeft = 2131296360;
        public static int btnPlay = 2131296361;
        public static int btnRecord = 2131296362;
        public static int btnReviewWords = 2131296363;
        public static int btnRight = 2131296364;
        public static int btnSave = 2131296365;
        public static int btnUnknown = 2131296366;
        public static int btn_agree = 2131296367;
        public static int btn_disagree = 2131296368;
        public static int cbDontShowAgain = 2131296374;
        public static int etExample = 2131296450;
        public static int etTranslation = 2131296451;
        public static int etWord = 2131296452;
        public static int fab_play = 2131296456;
        public static int handwritingView = 2131296482;
        public static int ibPlay = 2131296489;
        public static int ibRecord = 2131296490;
        public static int ivAction = 2131296505;
        public static int ivAudio = 2131296506;
        public static int ivClose = 2131296507;
        public static int ivHandwriting = 2131296508;
        public static int ivLogo = 2131296509;
        public static int recordingProgress = 2131296639;
        public static int recyclerView = 2131296641;
        public static int rightContainer = 2131296645;
        public static int swipeRefreshLayout = 2131296712;
        public static int tilExample = 2131296743;
        public static int tilTranslation = 2131296744;
        public static int tilWord = 2131296745;
        public static int toolbar = 2131296751;
        public static int tvAction = 2131296763;
        public static int tvExample = 2131296764;
        public static int tvHandwritingStatus = 2131296765;
        public static int tvRecordStatus = 2131296766;
        public static int tvRememberedCount = 2131296767;
        public static int tvTranslation = 2131296768;
        public static int tvTranslation1 = 2131296769;
        public static int tvTranslation2 = 2131296770;
        public static int tvWord = 2131296771;
        public static int tvWord1 = 2131296772;
        public static int tvWord2 = 2131296773;
        public static int tv_content = 2131296774;
        public static int tv_message = 2131296775;
        public static int tv_title = 2131296776;
        public static int webView = 2131296791;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add_word = 2131492892;
        public static int activity_all_remembered = 2131492893;
        public static int activity_handle_word = 2131492894;
        public static int activity_handwriting = 2131492895;
        public static int activity_main = 2131492896;
        public static int dialog_permission_explanation = 2131492913;
        public static int dialog_permission_guide = 2131492914;
        public static int dialog_privacy_policy = 2131492915;
        public static int dialog_privacy_policy_settings = 2131492916;
        public static int item_action = 2131492917;
        public static int item_action_buttons = 2131492918;
        public static int item_add_word_card = 2131492919;
        public static int item_remembered_word = 2131492920;
        public static int item_word_card = 2131492921;
        public static int layout_float_word = 2131492922;
        public static int popup_review_guide = 2131492980;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_add = 2131820571;
        public static int action_review = 2131820572;
        public static int add_new_word = 2131820573;
        public static int app_name = 2131820575;
        public static int btn_cancel = 2131820583;
        public static int btn_clear = 2131820584;
        public static int btn_confirm = 2131820585;
        public static int btn_request_permission = 2131820586;
        public static int btn_save = 2131820587;
        public static int calendar_permission_explanation_content = 2131820588;
        public static int calendar_reminder_description = 2131820589;
        public static int calender_permission_denied_message = 2131820590;
        public static int cancel = 2131820591;
        public static int confirm_delete = 2131820596;
        public static int confirm_delete_message = 2131820597;
        public static int delete = 2131820598;
        public static int delete_failed = 2131820599;
        public static int desc_add_handwriting = 2131820600;
        public static int desc_add_word = 2131820601;
        public static int desc_handwriting = 2131820602;
        public static int desc_play_audio = 2131820603;
        public static int desc_record_audio = 2131820604;
        public static int dialog_button_cancel = 2131820605;
        public static int dialog_button_confirm = 2131820606;
        public static int dialog_title_add_word = 2131820607;
        public static int dont_show_again = 2131820608;
        public static int error_audio_required = 2131820610;
        public static int error_complete_all_fields = 2131820611;
        public static int error_db_create = 2131820612;
        public static int error_db_missing_columns = 2131820613;
        public static int error_db_operation = 2131820614;
        public static int error_db_upgrade = 2131820615;
        public static int error_example_required = 2131820616;
        public static int error_example_too_long = 2131820617;
        public static int error_field_required = 2131820618;
        public static int error_handwriting_empty = 2131820619;
        public static int error_handwriting_required = 2131820620;
        public static int error_no_handwriting = 2131820622;
        public static int error_permission_denied = 2131820623;
        public static int error_playback_failed = 2131820624;
        public static int error_playing_audio = 2131820625;
        public static int error_recording_failed = 2131820626;
        public static int error_too_many_new_words = 2131820627;
        public static int error_translation_incorrect = 2131820628;
        public static int error_translation_mismatch = 2131820629;
        public static int error_translation_required = 2131820630;
        public static int error_translation_too_long = 2131820631;
        public static int error_update_maturity = 2131820632;
        public static int error_word_incorrect = 2131820633;
        public static int error_word_mismatch = 2131820634;
        public static int error_word_required = 2131820635;
        public static int error_word_too_long = 2131820636;
        public static int float_know = 2131820640;
        public static int float_unknown = 2131820641;
        public static int hint_example = 2131820643;
        public static int hint_review_audio = 2131820644;
        public static int hint_review_example = 2131820645;
        public static int hint_review_translation = 2131820646;
        public static int hint_review_word = 2131820647;
        public static int hint_translation = 2131820648;
        public static int hint_word = 2131820649;
        public static int lock_screen_notification_title = 2131820652;
        public static int msg_word_added = 2131820691;
        public static int next = 2131820754;
        public static int no_audio_available = 2131820755;
        public static int no_more_words = 2131820756;
        public static int no_words_to_review = 2131820757;
        public static int notification_action_review = 2131820758;
        public static int notification_channel_description = 2131820759;
        public static int notification_channel_name = 2131820760;
        public static int notification_permission_denied = 2131820761;
        public static int notification_permission_denied_message = 2131820762;
        public static int notification_permission_granted = 2131820763;
        public static int notification_permission_message = 2131820764;
        public static int notification_permission_title = 2131820765;
        public static int notification_summary = 2131820766;
        public static int notification_title = 2131820767;
        public static int overlay_permission_denied_message = 2131820768;
        public static int permission_dialog_message_overlay = 2131820774;
        public static int permission_dialog_title_overlay = 2131820775;
        public static int permission_explanation_content = 2131820776;
        public static int permission_explanation_title = 2131820777;
        public static int permission_guide_image_description = 2131820778;
        public static int permission_record_explanation = 2131820779;
        public static int permission_title = 2131820780;
        public static int privacy_policy_agree = 2131820781;
        public static int privacy_policy_disagree = 2131820782;
        public static int privacy_policy_exit_message = 2131820783;
        public static int privacy_policy_title = 2131820784;
        public static int record_audio_permission_explanation_content = 2131820785;
        public static int remembered = 2131820786;
        public static int remembered_count = 2131820787;
        public static int remembered_words = 2131820788;
        public static int review_guide_text = 2131820789;
        public static int review_round_complete = 2131820790;
        public static int review_words = 2131820791;
        public static int save_failed = 2131820792;
        public static int save_success = 2131820793;
        public static int settings_calendar = 2131820798;
        public static int settings_floating = 2131820799;
        public static int settings_image = 2131820800;
        public static int settings_notification = 2131820801;
        public static int settings_reminders = 2131820802;
        public static int settings_version = 2131820803;
        public static int status_has_handwriting = 2131820807;
        public static int status_no_audio = 2131820808;
        public static int status_no_handwriting = 2131820809;
        public static int status_recorded = 2131820810;
        public static int status_recording = 2131820811;
        public static int storage_permission_denied_message = 2131820812;
        public static int title_add_word = 2131820813;
        public static int title_edit_word = 2131820814;
        public static int title_handwriting = 2131820815;
        public static int title_review_word = 2131820816;
        public static int update_failed = 2131820817;
        public static int word_playback_channel_name = 2131820818;
        public static int word_playback_notification_text = 2131820819;
        public static int word_playback_notification_title = 2131820820;

        private string() {
        }
    }

    public static final class style {
        public static int ActionButton = 2131886080;
        public static int AddWordDialog = 2131886081;
        public static int Base_Theme_CrazyVocalbularies = 2131886171;
        public static int DialogAnimation = 2131886373;
        public static int Theme_CrazyVocabularies = 2131886629;
        public static int Theme_CrazyVocabularies_NoActionBar = 2131886630;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
