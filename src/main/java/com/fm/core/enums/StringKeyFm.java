/*
 * Lists the localized-string keys in alphabetical order. Each constant's name equals a field name,
 * so a constant and its field are renamed together.
 */
package com.fm.core.enums;

/**
 * Keys of localized strings; each equals the name of a public String field of the strings holder.
 */
public enum StringKeyFm {
    advanced_player_management,
    available_new_player_version_text,
    default_minimize_to_tray_message,
    install_password_dialog_cancel_caption,
    install_password_dialog_info,
    install_password_dialog_ok_caption,
    install_password_dialog_prompt,
    install_password_dialog_title,
    install_update_text,
    minimize_to_tray_message,
    tray_app_run_on_system_start,
    tray_menu_exit_caption,
    tray_menu_show_player_caption,
    tray_menu_show_ss_caption,
    update_alert_content
}
