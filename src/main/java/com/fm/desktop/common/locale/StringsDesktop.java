/*
 * A plain data holder with no methods. Every member is a public, non-final instance field: either
 * a String set to the empty string, or a String array whose entries are all empty strings. Fields
 * are grouped by blank lines and name prefixes. Whatever code fills or reads them does so by
 * direct field access, so each instance carries its own independent set of values.
 */
package com.fm.desktop.common.locale;

/**
 * The fields are instance members, not static, so two StringsDesktop objects never share values;
 * text assigned on one instance cannot be seen through another.
 */
public class StringsDesktop {

	/**
	 * Every String starts as "" rather than null, so reading a field before anything assigns it
	 * yields an empty string, and String methods called on it do not throw.
	 */
	public String  update_alert_text = "";
	public  String edit_lic_key_prompt = "";
	public  String lic_key_enter_btn_caption = "";
	public  String advanced_player_management = "";
	/**
	 * update_alert_title and update_alert_content are separate from update_alert_text above;
	 * filling one of the three leaves the others empty.
	 */
	public  String update_alert_title = "";
	public  String update_alert_content = "";
	public  String minimize_btn_hint = "";
	public  String minimize_to_tray_btn_hint = "";
	/**
	 * second_screen_btn_hint is a different field from second_screen_button_hint further down.
	 * Both start empty and neither is derived from the other, so each must be assigned on its own.
	 */
	public  String second_screen_btn_hint = "";
	public  String update_app_btn_hint = "";

	public  String minimize_to_tray_message = "";
	public  String restart_failed_message = "";
	/**
	 * default_minimize_to_tray_message and minimize_to_tray_message are independent fields with no
	 * fallback between them in this class; if only one is assigned, the other still reads as
	 * empty.
	 */
	public String default_minimize_to_tray_message = "";
	public String tray_menu_exit_caption = "";
	public String tray_app_run_on_system_start = "";
	public String tray_menu_show_player_caption = "";
	public String tray_menu_show_ss_caption = "";
	/**
	 * The five install_password_dialog_ fields share a prefix but no structure; nothing here keeps
	 * them consistent, so a partly filled set leaves the rest as empty strings.
	 */
	public String install_password_dialog_info = "";
	public String install_password_dialog_prompt = "";
	public String install_password_dialog_title = "";
	public String install_password_dialog_ok_caption = "";
	public String install_password_dialog_cancel_caption = "";

	/**
	 * All of the error_, key_, loading_ and alert_ fields from here on are plain Strings; the
	 * class applies no formatting or substitution to any value and returns exactly what was last
	 * assigned.
	 */
	public  String error_empty_device_uid = "";
	public  String connecting_to_server = "";
	public  String error_key_is_empty = "";
	public  String error_key_not_registered = "";
	public  String key_receive_timer = "";
	public  String key_error = "";
	public  String key_save_error = "";
	public  String key_empty = "";
	public  String key_release = "";
	public  String key_is_locked = "";
	public  String restart_app = "";
	public  String check_key_error = "";
	public  String update_ver_error = "";
	public  String update_error_occurred = "";
	public  String connection_error_occurred = "";
	public  String initialization = "";
	public  String convertOldPlaylists = "";
	public  String convertOldAudioCache = "";
	public  String loading_playlists = "";
	public  String loading_runtime_cache = "";
	public  String loading_schedule = "";
	public  String schedule_playlist_name = "";
	/**
	 * The last_date_format_ group holds five separate strings, one per name suffix; the class does
	 * not combine them, so code that builds a combined text must pick and join them itself.
	 */
	public  String last_date_format_unknown = "";
	public  String last_date_format_dd = "";
	public  String last_date_format_hh = "";
	public  String last_date_format_min = "";
	public  String last_date_format_sec = "";
	/**
	 * size_format_gb and size_format_mb are distinct from any_kb, any_mb and any_gb further down;
	 * assigning one set does not fill the other.
	 */
	public  String size_format_gb = "";
	public  String size_format_mb = "";
	public  String silence = "";
	public  String search_results = "";
	public  String search_results_for_karaoke = "";
	public  String check_updates = "";
	public  String check_updates_ad = "";
	public  String runtime_cache_init_error = "";
	public  String clear_runtime_cache = "";
	public  String clear_user_runtime_cache = "";
	public  String schedule_day_of_week = "";
	public  String ads = "";
	public  String cant_find_sd_card = "";
	public  String no_permissions = "";
	public  String no_initialized = "";
	public  String cant_find_cache = "";
	public  String cant_read_cache = "";
	public  String playlist_all_filename = "";
	public  String error_playing_audio = "";
	public  String error_playing_video = "";
	public  String error_loading_video = "";
	public  String error_empty_video_playlist = "";
	public  String error_loading_karaoke = "";
	public  String error_karaoke_file_not_found = "";
	public  String error_empty_karaoke_video_playlist = "";
	public  String error_empty_karaoke_video_path = "";
	public String error_log_sending = "";

	public String alert_network_not_available = "";
	public String alert_network_disabled = "";
	public String alert_error_db_init = "";
	public String alert_player_is_null = "";
	public String alert_player_stopped = "";
	public String alert_player_empty_track = "";
	public String alert_player_silence = "";
	public String alert_blocked_hours_left = "";
	public String alert_blocked = "";
	public String alert_video_disabled = "";

	public String alert_import_playlist_process = "";
	public String alert_export_playlist_process = "";
	public String alert_export_playlist_done = "";
	public String alert_export_clear_cache_process = "";
	/**
	 * The alert_cache_ fields are independent strings; no relationship between the track,
	 * declared, minimum and full sizes is enforced here.
	 */
	public String  alert_cache_track_size = "";
	public String alert_cache_declared_size = "";
	public String alert_cache_min_size = "";
	public String alert_cache_full = "";
	public String  alert_update_version = "";

	/**
	 * The monitoring state strings come as err and warn pairs for disk and cache size, plus two
	 * download states; each is a separate field with its own empty default.
	 */
	public  String  monitoring_state_err_disk_size = "";
	public  String monitoring_state_err_cache_size = "";
	public  String monitoring_state_warn_disk_size = "";
	public  String monitoring_state_warn_cache_size = "";
	public  String  monitoring_state_downloading = "";
	public  String  monitoring_state_all_downloaded = "";

	//Снек-бары
	public  String  info_message_err_server_request = "";
	public  String info_message_err_service_not_started = "";
	public  String info_message_err_player_stopped = "";
	public  String info_message_err_service_blocked = "";
	public  String info_message_err_action_denied = "";
	public  String info_message_err_action = "";
	public  String info_message_err_remove_schedulled_playlist = "";
	public  String info_message_err_remove_schedulled_Ad_playlist = "";
	public  String info_message_err_pin = "";
	public  String  info_message_err_export_playlist = "";
	public  String  info_message_change_pin = "";
	public  String info_message_send_request = "";
	public  String info_message_start_export_playlists = "";
	public  String info_message_import_playlist_success = "";
	/**
	 * The add and remove queue messages exist as _zero, _one and unsuffixed variants; this class
	 * holds no selection logic, so the reading code decides which variant applies.
	 */
	public  String  info_message_add_download_queue_zero = "";
	public  String  info_message_add_download_queue_one = "";
	public  String  info_message_add_download_queue = "";
	public  String  info_message_remove_download_queue_one = "";
	public  String  info_message_remove_download_queue = "";
	public  String info_message_add_player_queue_zero = "";
	public  String  info_message_add_player_queue_one = "";
	public  String  info_message_add_player_queue = "";
	public  String info_message_remove_player_queue_one = "";
	public  String  info_message_remove_player_queue = "";
	public  String info_message_track_downloading = "";
	public  String info_message_track_downloaded = "";
	public  String info_message_err_track_downloaded = "";
	public  String info_message_update_content = "";
	public  String info_message_update_content_downloading = "";
	/**
	 * The err_message_ fields are a separate set from the info_message_err_ fields above; they are
	 * not aliases of each other.
	 */
	public String err_message_export_failed = "";
	public String err_message_bad_file_import = "";
	public String err_message_import_failed = "";
	public String err_message_not_user_playlist = "";
	public String err_message_cannot_restart_app = "";
	public String err_message_cannot_restart_app_title = "";
	public String info_message_remove_track_cache = "";
	public String info_message_remove_playlist = "";
	public String info_message_remove_cache = "";
	public String info_message_clear_cache = "";

	/**
	 * The _status_title fields are separate from the value-side fields cache_size_status and
	 * up_time_status below; assigning a title does not set its matching value.
	 */
	public  String  ip_status_title = "";
	public  String  network_status_title = "";
	public  String  stat_update_status_title = "";
	public  String cache_size_status_title = "";
	public  String check_update_status_title = "";
	public  String up_time_status_title = "";
	public  String identical_number_status_title = "";
	public  String build_number = "";
	public  String  cache_size_status = "";
	public  String up_time_status = "";
	public  String track_is_outdated_with_descr = "";
	public  String track_have_fake_id_with_descr = "";
	public  String track_is_failed_reason_is_audio_order_diabled = "";

	/**
	 * Both day arrays are created with exactly seven empty entries, so an index outside 0 to 6
	 * throws ArrayIndexOutOfBoundsException. Writing an element changes the array for everyone
	 * holding this reference, while assigning a new array to the field affects only later readers
	 * of the field.
	 */
	public  String[] days_of_week = {"", "", "", "", "", "", ""};
	public   String[] days_of_week_short = {"", "", "", "", "", "", ""};
	/**
	 * data_measurements starts with five empty entries. The same bounds and sharing rules as the
	 * day arrays apply, and nothing prevents replacing it with a longer or shorter array.
	 */
	public  String[] data_measurements = {"", "", "", "", ""};
	public  String license_key_text = "";
	public  String progress_text_when_authorization = "";
	public  String user_track_text = "";
	/**
	 * playing_now here and playing_now_text further down are two distinct fields, as are
	 * next_track_text and next_track_short_text; each keeps its own value.
	 */
	public  String playing_now = "";
	public  String next_track_text = "";
	public  String guest_choise_text = "";
	public  String  playlist_ft_colon = "";
	public  String playing_queue_text = "";
	public  String move_up_text = "";
	public  String  move_down_text = "";
	public  String move_to_the_end_text = "";
	public  String delete_from_queue_text = "";
	public  String important_announce_text = "";
	public  String interrupted_announce_text = "";
	public String announce_at_the_end_of_track = "";
	public String unwrap_volume_text = "";
	public String wrap_volume_text = "";
	public  String second_screen_button_hint = "";
	public  String personal_account_button_hint = "";
	public  String collapse_button_hint = "";
	public  String expand_button_hint = "";
	public  String  cross_button_hint = "";
	public String update_player_button_text = "";

	public  String available_new_player_version_text = "";
	public  String install_update_text = "";
	public  String search_track_prompt = "";
	/**
	 * The four _volume1 fields are plain text, not numbers; no volume value is stored anywhere in
	 * this class.
	 */
	public  String general_volume1 = "";
	public  String main_schedule_volume1 = "";
	public  String  announces_sound_volume1 = "";
	public  String audio_order_sound_volume1 = "";


	public  String  volume_manage_header_name = "";
	public  String sys_settings_name = "";
	public  String app_settings_name = "";
	public  String settings_of_music = "";
	public  String  transitions_between_tracks = "";
	public  String  smooth_mixing_of_tracks_is_enabled = "";
	public  String cache_settings = "";
	public  String manage_text = "";
	public  String  path_to_folder = "";
	public  String  filled_by_cache = "";
	public  String  size_of_all_collections = "";
	public  String available_on_disk = "";
	public  String caching_limit = "";
	public  String any_kb = "";
	public  String any_mb = "";
	public  String any_gb = "";
	public  String  tracks_text = "";
	public String memory_management = "";

	public  String orders_text = "";
	public  String  main_schedule_text = "";
	public  String  other_playlist_name = "";
	public  String clear_all = "";
	/**
	 * clear_all_cache_question and clear_cache_for_collection_question are separate prompts;
	 * clear_text and cancel_text sit between them, and field order here has no effect on
	 * behaviour.
	 */
	public  String clear_all_cache_question = "";
	public  String  clear_cache_text = "";
	public  String  clear_text = "";
	public  String  cancel_text = "";
	public  String clear_cache_for_collection_question = "";

	public  String playing_now_text = "";
	public  String next_track_short_text = "";
	public  String my_translation = "";
	public  String history_text = "";
	public  String tracks_text_for_button = "";
	public  String playlists_text_for_button = "";

	public  String translation_menu = "";
	public  String playback_history_text = "";
	public  String  information_text = "";
	public  String  error_connect_to_server = "";
	public  String error_get_code = "";
	public  String  error_phone_number_not_found = "";
	public  String error_key_not_found = "";
	public  String error_phone_number_not_valid = "";
	public  String  error_point_not_found = "";
	public  String error_request_limit = "";
	/**
	 * try_again_after and seconds are stored as two separate strings; nothing in the class joins
	 * them with a number.
	 */
	public  String try_again_after = "";
	public String seconds = "";
	public  String error_authorization = "";
	public  String error_wrong_pin_code = "";
	public  String error_not_valid_pin_code = "";
	public String error_wrong_phone_number = "";
	public String go_to_lk_text = "";
	public String go_to_apps_text = "";

	public  String update_text = "";
	public  String to_full_screen = "";
	public  String to_collapsed_pane = "";
	public  String to_widget = "";
	public  String to_tray = "";
	public  String to_dock_panel = "";
	public  String schedule = "";
	public  String zamenit_text = "";
	public  String  gusli_fm_center_pane_warning = "";
	public  String advanced_management_text = "";
	public  String  schedule_repeat = "";
	public  String apply = "";
	public String tracks_text_capital_letter = "";

	public  String go_to_lk_2 = "";
	public  String go_to_lk2_descr_text = "";

	public  String ext_funcs_header = "";
	public  String ext_funcs_adv1_header = "";
	public  String ext_funcs_adv1_body = "";
	public  String ext_funcs_adv2_header = "";
	public  String ext_funcs_adv2_body = "";
	public  String ext_funcs_after_worlds = "";

	/**
	 * The max-cache and not-enough-place fields hold text only; no size limit or threshold is kept
	 * in this class.
	 */
	public  String max_cache_size_text = "";
	public  String max_cache_size_afterword = "";
	public  String just_delete_text = "";
	public String restrict_to_manage_of_playing = "";
	public String current_max_cache_value = "";
	public String not_enough_place_warn1 = "";
	public String not_enough_place_warn2 = "";

	public  String tech_support_text = "";
	public  String system_information = "";
	public  String write_to_telegram = "";
	public String onboarding_welcome_more_details = "";

	public  String return_back = "";

	public  String player_authorization = "";
	public  String get_key = "";
	public  String login = "";
	public  String get_one_time_key = "";

	public  String enter_phone_number = "";
	public  String enter_sms_code = "";
	public  String enter_email = "";

	/**
	 * hours_short and minutes_short are distinct from last_date_format_hh and
	 * last_date_format_min; filling one pair does not fill the other.
	 */
	public  String hours_short = "";
	public  String minutes_short = "";
	public  String  plug_tracks = "";
	public  String plug_playlists = "";
	public  String plug_ad = "";

	public  String tracks_quality_str = "";
	public String turn_on_value_normalization_str = "";
	public  String  low_quality_str = "";
	public  String high_quality_str = "";

	public  String cache_inventorization = "";
	public  String cache_upgrading = "";

	public  String not_enough_permissions_read_write = "";

	/**
	 * The published and saved schedule messages each have a title field and a text field; close
	 * sits between them and belongs to neither pair by structure.
	 */
	public  String schedule_published_title = "";
	public  String schedule_published_text = "";
	public  String close = "";
	public  String schedule_saved_title = "";
	public  String schedule_saved_text = "";

	public  String new_notifications = "";
	/**
	 * The onboarding_ fields form header and body pairs, while onboarding_welcome_more_details is
	 * declared earlier, apart from this group; all are independent and start empty.
	 */
	public String onboarding_welcome_header = "";
	public String onboarding_welcome_body = "";
	public String onboarding_welcome_product = "";
	public String onboarding_hints_header = "";
	public String onboarding_hints_body = "";
	public String onboarding_notifications_header = "";
	public String onboarding_notifications_body = "";
}
