/*
 * Gives the app's code named int handles for resource ids from R in this package, grouped into
 * nested holder classes by resource type, such as strings, view ids, layouts, styleable arrays,
 * drawables, dimensions, fractions and animations. Each field is a plain copy of one R field,
 * assigned when its holder class is first initialised. Holders initialise independently, so
 * touching StringRes doesn't load Id. Nothing is computed, and nothing changes after that. Some
 * ids are held twice under different holders, as in Layout and Layout2, Anim and AnimRes, Bool and
 * BoolRes, and DrawableRes and drawable, and both names give the same value.
 */
package com.meltarix.portal.mobilemessenger.library;

/**
 * The app's resource ids under the names its code uses: each is the library R id of the same name.
 */
public final class AppResources {
    /**
     * Only the static members are meant for use, so the outer class can't be instantiated from
     * outside; the nested holders declare no constructor and so get the default public one.
     */
    private AppResources() {
    }

    /**
     * String resource ids. Each field is an int, not text: hand it to Context.getString or to a
     * setter that takes a resource id, because concatenating it or passing it where a String is
     * expected would show the number instead.
     */
    public static final class StringRes {
        /**
         * If R's fields are not compile-time constants, as is the rule for a library module's R,
         * then none of these copies is one either, so they can't serve as case labels in a switch
         * and callers have to compare with if and else.
         */
        public static final int server_domain = R.string.server_domain;
        /**
         * Resource ids are generated on each build and can shift when resources are added or
         * removed, so this value, like every other field here, must not be saved to preferences or
         * a database and read back by a later version.
         */
        public static final int preference_disable_receiving_notification = R.string.preference_disable_receiving_notification;
        public static final int preference_enable_vibrate_message = R.string.preference_enable_vibrate_message;
        public static final int preference_enable_ringtone_message = R.string.preference_enable_ringtone_message;
        /**
         * Renaming or deleting the string resource breaks compilation at this line until the R
         * reference changes with it; the field name on the left can be changed on its own, but
         * then it no longer matches the resource name.
         */
        public static final int msg_editprofile_select_picture_source = R.string.msg_editprofile_select_picture_source;
        public static final int msg_chat_permission_denied_storage = R.string.msg_chat_permission_denied_storage;
        public static final int msg_chat_permission_denied_storage_camera = R.string.msg_chat_permission_denied_storage_camera;
        /**
         * Only the id is held here: which language's text comes back depends on the Resources of
         * the context asked at the moment of the call, so a string that was looked up once and
         * cached keeps the old text after a locale change.
         */
        public static final int msg_roomsettings_you = R.string.msg_roomsettings_you;
        /**
         * This id and the one for more participants are separate resources; nothing here looks at
         * a count, so choosing between them is up to the calling code.
         */
        public static final int msg_newroom_name_three_participants = R.string.msg_newroom_name_three_participants;
        public static final int msg_newroom_name_more_participants = R.string.msg_newroom_name_more_participants;
        public static final int msg_chat_message_room_name_changed = R.string.msg_chat_message_room_name_changed;
        public static final int msg_chat_message_room_you_invited = R.string.msg_chat_message_room_you_invited;
        public static final int msg_chat_message_room_you_kicked = R.string.msg_chat_message_room_you_kicked;
        public static final int msg_chat_message_room_you_new_owner = R.string.msg_chat_message_room_you_new_owner;
        public static final int msg_chat_message_room_member_invited = R.string.msg_chat_message_room_member_invited;
        public static final int msg_chat_message_room_member_left = R.string.msg_chat_message_room_member_left;
        public static final int msg_chat_message_room_member_new_owner = R.string.msg_chat_message_room_member_new_owner;
        public static final int msg_chat_message_room_members_multiple_invited = R.string.msg_chat_message_room_members_multiple_invited;
        public static final int msg_chat_message_room_members_multiple_left = R.string.msg_chat_message_room_members_multiple_left;
        /**
         * msg_chat_header and msg_chat_header_invitation are distinct ids even though one name
         * extends the other, and nothing links them beyond their place in this list.
         */
        public static final int msg_chat_header = R.string.msg_chat_header;
        public static final int msg_chat_header_invitation = R.string.msg_chat_header_invitation;
        // ui/view's MessageStatusView
        public static final int msg_chat_sending = R.string.msg_chat_sending;
        /**
         * The status strings from here down are separate ids; mapping a message state to one of
         * them happens in the code that reads them, not here.
         */
        public static final int msg_chat_sent = R.string.msg_chat_sent;
        public static final int msg_chat_delivered = R.string.msg_chat_delivered;
        public static final int msg_chat_failed = R.string.msg_chat_failed;
        public static final int msg_chat_sent_via_sms = R.string.msg_chat_sent_via_sms;
        // ui/view's UserPictureToolbar
        public static final int msg_sharedelement_userprofileicon = R.string.msg_sharedelement_userprofileicon;
        // ui/view's LinkPreviewView
        public static final int msg_chat_error_no_preview_available = R.string.msg_chat_error_no_preview_available;
        public static final int msg_chat_link_preview_file = R.string.msg_chat_link_preview_file;
        // presenters and the chat, chat list and web view fragments
        public static final int encryption_info_url = R.string.encryption_info_url;
        /**
         * Like encryption_info_url above, this is a string id, so whatever address it holds lives
         * in the resources, and changing the target needs only a resource edit, not a change to
         * this class.
         */
        public static final int imprint_link = R.string.imprint_link;
        public static final int msg_chat_error_displaying_video = R.string.msg_chat_error_displaying_video;
        public static final int msg_chat_error_downloading_video = R.string.msg_chat_error_downloading_video;
        public static final int msg_chat_error_loading_messages = R.string.msg_chat_error_loading_messages;
        public static final int msg_chat_error_sending_message = R.string.msg_chat_error_sending_message;
        public static final int msg_editprofile_nickanme_updating = R.string.msg_editprofile_nickanme_updating;
        public static final int msg_editprofile_nickname_update_error = R.string.msg_editprofile_nickname_update_error;
        public static final int msg_editprofile_time_zone_error = R.string.msg_editprofile_time_zone_error;
        public static final int msg_editprofile_time_zone_updating = R.string.msg_editprofile_time_zone_updating;
        /**
         * Recipient, subject, body and intent title are four independent ids with none derived
         * from another; a locale that lacks one of them falls back to the default text for that
         * one only.
         */
        public static final int msg_logout_mail_delete_data_body = R.string.msg_logout_mail_delete_data_body;
        public static final int msg_logout_mail_delete_data_intent_title = R.string.msg_logout_mail_delete_data_intent_title;
        public static final int msg_logout_mail_delete_data_recipient = R.string.msg_logout_mail_delete_data_recipient;
        public static final int msg_logout_mail_delete_data_subject = R.string.msg_logout_mail_delete_data_subject;
        public static final int msg_roomsettings_error_inviting_members = R.string.msg_roomsettings_error_inviting_members;
        public static final int msg_roomsettings_error_kicking_member = R.string.msg_roomsettings_error_kicking_member;
        public static final int msg_roomsettings_error_leaving_room = R.string.msg_roomsettings_error_leaving_room;
        public static final int msg_settings_crash_tracking_disable_error = R.string.msg_settings_crash_tracking_disable_error;
        public static final int msg_settings_crash_tracking_enable_error = R.string.msg_settings_crash_tracking_enable_error;
        public static final int msg_userprofile_title_encryption = R.string.msg_userprofile_title_encryption;
        public static final int msg_userprofile_unknown = R.string.msg_userprofile_unknown;
        public static final int preference_enable_ringtone_group = R.string.preference_enable_ringtone_group;
        public static final int preference_enable_vibrate_group = R.string.preference_enable_vibrate_group;
        public static final int preferences_last_online = R.string.preferences_last_online;
        public static final int preferences_time_zone = R.string.preferences_time_zone;
        public static final int registration_legalNoteLink = R.string.registration_legalNoteLink;
        // svc: library/notification, chat, manager; k9ui
        // ui/activities
        public static final int msg_chat_error_decoding_video = R.string.msg_chat_error_decoding_video;
        public static final int msg_mediapicker_choose_media = R.string.msg_mediapicker_choose_media;
        public static final int msg_mediasendingconfirmation_send_photo = R.string.msg_mediasendingconfirmation_send_photo;
        public static final int msg_mediasendingconfirmation_send_video = R.string.msg_mediasendingconfirmation_send_video;
        public static final int msg_croppicture_error_general = R.string.msg_croppicture_error_general;
        public static final int msg_newroom_error_creating_room = R.string.msg_newroom_error_creating_room;
        public static final int msg_roomsettings_add_members = R.string.msg_roomsettings_add_members;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int messenger_store = R.string.messenger_store;
        public static final int msg_download_dialog_confirm = R.string.msg_download_dialog_confirm;
        public static final int msg_download_dialog_dismiss = R.string.msg_download_dialog_dismiss;
        public static final int msg_download_dialog_message = R.string.msg_download_dialog_message;
        public static final int msg_download_dialog_title = R.string.msg_download_dialog_title;
        public static final int msg_editprofile_nickname_hint = R.string.msg_editprofile_nickname_hint;
        public static final int msg_editprofile_title = R.string.msg_editprofile_title;
        public static final int msg_groupdelete_cancel = R.string.msg_groupdelete_cancel;
        public static final int msg_groupdelete_checkbox = R.string.msg_groupdelete_checkbox;
        public static final int msg_groupdelete_delete = R.string.msg_groupdelete_delete;
        public static final int msg_groupdelete_message = R.string.msg_groupdelete_message;
        public static final int msg_groupdelete_title = R.string.msg_groupdelete_title;
        public static final int msg_logout_cancel = R.string.msg_logout_cancel;
        public static final int msg_logout_logout = R.string.msg_logout_logout;
        public static final int msg_logout_message_delete_data_confirmation = R.string.msg_logout_message_delete_data_confirmation;
        public static final int msg_logout_title_delete_data_confirmation = R.string.msg_logout_title_delete_data_confirmation;
        public static final int msg_mediapicker_media_not_supported = R.string.msg_mediapicker_media_not_supported;
        public static final int msg_newroom_invite = R.string.msg_newroom_invite;
        public static final int msg_push_dialog_disable = R.string.msg_push_dialog_disable;
        public static final int msg_push_dialog_keep_enabled = R.string.msg_push_dialog_keep_enabled;
        public static final int msg_push_dialog_message_confirmation = R.string.msg_push_dialog_message_confirmation;
        public static final int msg_push_dialog_title_confirmation = R.string.msg_push_dialog_title_confirmation;
        public static final int msg_rating_dismiss = R.string.msg_rating_dismiss;
        public static final int msg_rating_like_button = R.string.msg_rating_like_button;
        public static final int msg_rating_like_message = R.string.msg_rating_like_message;
        public static final int msg_rating_like_title = R.string.msg_rating_like_title;
        public static final int msg_rating_rate = R.string.msg_rating_rate;
        public static final int msg_rating_rate_title = R.string.msg_rating_rate_title;
        public static final int msg_roomsettings_edit = R.string.msg_roomsettings_edit;
        public static final int msg_roomsettings_new_group = R.string.msg_roomsettings_new_group;
        public static final int msg_settings_title = R.string.msg_settings_title;
        public static final int msg_welcome_no_browser_installed = R.string.msg_welcome_no_browser_installed;
        public static final int notification_channel_messages = R.string.notification_channel_messages;
        public static final int preference_about = R.string.preference_about;
        public static final int preference_brain_tracking = R.string.preference_brain_tracking;
        /**
         * For ids whose names end in _key: if the text is used as a preference key, the key is the
         * string's content rather than this number, so editing that text in resources changes
         * which stored setting is read.
         */
        public static final int preference_category_account_logout_key = R.string.preference_category_account_logout_key;
        public static final int preference_category_debug = R.string.preference_category_debug;
        public static final int preference_category_other = R.string.preference_category_other;
        public static final int preference_category_privacy = R.string.preference_category_privacy;
        public static final int preference_category_profile_settings_key = R.string.preference_category_profile_settings_key;
        public static final int preference_crash_app = R.string.preference_crash_app;
        public static final int preference_crash_tracking = R.string.preference_crash_tracking;
        public static final int preference_force_optin_display = R.string.preference_force_optin_display;
        public static final int preference_open_app_preferences = R.string.preference_open_app_preferences;
        public static final int preference_reset_optin_choice = R.string.preference_reset_optin_choice;
        public static final int preference_show_link_preview = R.string.preference_show_link_preview;
        /**
         * The same holds as for the other _key string: the id changes between builds while the
         * text stays the same, which is why the text, and not this id, can name a stored setting.
         */
        public static final int preferences_automatic_download_key = R.string.preferences_automatic_download_key;
        public static final int preferences_pin_lock = R.string.preferences_pin_lock;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int msg_chat_permission_denied_go_to_settings = R.string.msg_chat_permission_denied_go_to_settings;
        public static final int msg_mediapicker_photos_empty = R.string.msg_mediapicker_photos_empty;
        public static final int msg_picture_save_to_gallery_success = R.string.msg_picture_save_to_gallery_success;
        public static final int msg_picture_save_to_gallery_failed = R.string.msg_picture_save_to_gallery_failed;
        public static final int msg_picture_title_permission_denied = R.string.msg_picture_title_permission_denied;
        /**
         * The registration verification ids below are independent lookups; code, counter, error
         * and offline error are separate strings, and the screen's own code decides which one it
         * shows.
         */
        public static final int msg_registrationverification_code = R.string.msg_registrationverification_code;
        public static final int msg_registrationverification_confirmation = R.string.msg_registrationverification_confirmation;
        public static final int msg_registrationverification_counter = R.string.msg_registrationverification_counter;
        public static final int msg_registrationverification_error = R.string.msg_registrationverification_error;
        public static final int msg_registrationverification_error_offline = R.string.msg_registrationverification_error_offline;
        public static final int msg_registrationverification_header = R.string.msg_registrationverification_header;
        public static final int msg_videoencoding_status_size_estimated = R.string.msg_videoencoding_status_size_estimated;
        public static final int msg_videoencoding_status_size_original = R.string.msg_videoencoding_status_size_original;
        public static final int msg_videoencoding_status_size_transcoded = R.string.msg_videoencoding_status_size_transcoded;
        // svc: library/notification, chat, manager; k9ui
        public static final int notification_channel_contact_updates = R.string.notification_channel_contact_updates;
        public static final int msg_notifications_channel_messages_name = R.string.msg_notifications_channel_messages_name;
        public static final int msg_notifications_channel_contact_updates_name = R.string.msg_notifications_channel_contact_updates_name;
        public static final int msg_notifications_channel_contact_updates_description = R.string.msg_notifications_channel_contact_updates_description;
        public static final int msg_notifications_title = R.string.msg_notifications_title;
        public static final int msg_notifications_new_message = R.string.msg_notifications_new_message;
        public static final int msg_notifications_new_messages = R.string.msg_notifications_new_messages;
        public static final int msg_notifications_me = R.string.msg_notifications_me;
        public static final int msg_notifications_pin_enabled = R.string.msg_notifications_pin_enabled;
        public static final int msg_notifications_answer = R.string.msg_notifications_answer;
        public static final int msg_notifications_mute_temporary = R.string.msg_notifications_mute_temporary;
        public static final int msg_notifications_title_sending_failed = R.string.msg_notifications_title_sending_failed;
        public static final int msg_notifications_message_sending_failed = R.string.msg_notifications_message_sending_failed;
        public static final int msg_notifications_message_sending_failed_chat_title = R.string.msg_notifications_message_sending_failed_chat_title;
        public static final int msg_notifications_picture = R.string.msg_notifications_picture;
        public static final int msg_notifications_video = R.string.msg_notifications_video;
        public static final int msg_notifications_gif = R.string.msg_notifications_gif;
        public static final int msg_notifications_file = R.string.msg_notifications_file;
        public static final int msg_notifications_new_sign_up = R.string.msg_notifications_new_sign_up;
        public static final int msg_notifications_new_sign_up_generic = R.string.msg_notifications_new_sign_up_generic;
        // ui/view, adapter, chatbinders, misc
        public static final int msg_chat_error_camera_unavailable = R.string.msg_chat_error_camera_unavailable;
        public static final int msg_chat_error_downloading_gif = R.string.msg_chat_error_downloading_gif;
        public static final int msg_chat_error_receiving_media_file = R.string.msg_chat_error_receiving_media_file;
        public static final int msg_chat_error_sd_card = R.string.msg_chat_error_sd_card;
        public static final int msg_chat_error_sd_card_unavailable = R.string.msg_chat_error_sd_card_unavailable;
        public static final int msg_chat_giphy_hint = R.string.msg_chat_giphy_hint;
        public static final int msg_chat_hint = R.string.msg_chat_hint;
        public static final int msg_chat_title_storage_permission_denied = R.string.msg_chat_title_storage_permission_denied;
        public static final int msg_connection_status_view_connected = R.string.msg_connection_status_view_connected;
        public static final int msg_connection_status_view_offline = R.string.msg_connection_status_view_offline;
        public static final int msg_contacts_all = R.string.msg_contacts_all;
        public static final int msg_contacts_alphabet = R.string.msg_contacts_alphabet;
        public static final int msg_contacts_verified = R.string.msg_contacts_verified;
        public static final int msg_mediapicker_photos = R.string.msg_mediapicker_photos;
        public static final int msg_mediapicker_videos = R.string.msg_mediapicker_videos;
        public static final int msg_realemotion_emptybubblehint = R.string.msg_realemotion_emptybubblehint;
        /**
         * If this text carries format placeholders, getString with arguments fills them, while a
         * plain getString returns it with the placeholders still in it.
         */
        public static final int msg_registrationcountry_phone_format = R.string.msg_registrationcountry_phone_format;
    }

    /**
     * Integer resource ids, read with Resources.getInteger. The field is only the id, so any
     * arithmetic or comparison must use the value that is looked up.
     */
    public static final class IntegerRes {
        // ui/view's RealEmotionPreviewView
        public static final int real_emotion_min_text_size = R.integer.real_emotion_min_text_size;
        /**
         * Min and max text size are separate resources, and nothing here checks that the min is
         * below the max; that order holds only as long as the resource values keep it.
         */
        public static final int real_emotion_max_text_size = R.integer.real_emotion_max_text_size;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int emojiColsLandscape = R.integer.emojiColsLandscape;
        /**
         * The landscape and portrait column counts are two ids, and the caller chooses between
         * them by orientation.
         */
        public static final int emojiColsPortrait = R.integer.emojiColsPortrait;
        public static final int emojiRecentsLimitRows = R.integer.emojiRecentsLimitRows;
        public static final int media_picker_column_count = R.integer.media_picker_column_count;
        /**
         * To compare a group name's length with this minimum, the code needs
         * getInteger(minLengthGroupChatName); comparing with the id itself would compare against
         * an unrelated large number.
         */
        public static final int minLengthGroupChatName = R.integer.minLengthGroupChatName;
        // svc: library/notification, chat, manager; k9ui
        public static final int chip_lines_count = R.integer.chip_lines_count;
        // ui/view, adapter, chatbinders, misc
        public static final int baseTextMaxLines = R.integer.baseTextMaxLines;
        public static final int defaultMaxChar = R.integer.defaultMaxChar;
        public static final int maxCharRealEmotion = R.integer.maxCharRealEmotion;
        public static final int realEmotionTextMaxLines = R.integer.realEmotionTextMaxLines;
        /**
         * A count read from resources; a zero or negative value isn't rejected here, so any check
         * on it belongs to the code that reads it.
         */
        public static final int real_emotion_chooser_full_items_shown = R.integer.real_emotion_chooser_full_items_shown;
    }

    /**
     * Style ids, usable with setTheme or as a defStyleRes. R writes a style's dots as underscores,
     * so MessengerTheme_TextAppearance_Medium may stand for a style named with dots in XML.
     */
    public static final class StyleRes {
        public static final int MessengerTheme = R.style.MessengerTheme;
        // ui/view's RealEmotionPreviewView
        public static final int MessengerTheme_TextAppearance_Medium = R.style.MessengerTheme_TextAppearance_Medium;
    }

    /**
     * Theme attribute ids, not colour or drawable ids. The value behind each depends on the theme
     * in force and has to be resolved through it, for example with Theme.resolveAttribute or
     * obtainStyledAttributes; passing one to Resources.getColor throws
     * Resources.NotFoundException.
     */
    public static final class Attr {
        /**
         * The value behind this attribute can differ from theme to theme, so the same view may
         * show different colours under MessengerTheme and under another theme it is given.
         */
        public static final int contactPlaceholderColor = R.attr.contactPlaceholderColor;
        public static final int toastBackgroundColor = R.attr.toastBackgroundColor;
        public static final int toastTitleColor = R.attr.toastTitleColor;
        // ui/misc
        public static final int destructiveActionColor = R.attr.destructiveActionColor;
        public static final int badgeTextColor = R.attr.badgeTextColor;
        public static final int tertiaryTextColor = R.attr.tertiaryTextColor;
        // ui/chatbinders, ui/adapter
        public static final int navigationBarTintColor = R.attr.navigationBarTintColor;
        public static final int secondaryBackgroundColor = R.attr.secondaryBackgroundColor;
        public static final int generalTintColor = R.attr.generalTintColor;
        // ui/view's MessageStatusView
        public static final int secondaryTextColor = R.attr.secondaryTextColor;
        // ui/view's RealEmotionPreviewView
        public static final int primaryTextColor = R.attr.primaryTextColor;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int emotionalBackgroundTintColor = R.attr.emotionalBackgroundTintColor;
        public static final int iconTintColor = R.attr.iconTintColor;
        public static final int modalPlaceholderIconBackgroundColor = R.attr.modalPlaceholderIconBackgroundColor;
        public static final int modalPlaceholderIconColor = R.attr.modalPlaceholderIconColor;
        public static final int navigationBarTitleColor = R.attr.navigationBarTitleColor;
        public static final int primaryRoundButtonBackgroundColor = R.attr.primaryRoundButtonBackgroundColor;
        public static final int secondaryRoundButtonBackgroundColor = R.attr.secondaryRoundButtonBackgroundColor;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int modalPrimaryTextColor = R.attr.modalPrimaryTextColor;
        // svc: library/notification, chat, manager; k9ui
        public static final int notificationIconColor = R.attr.notificationIconColor;
        public static final int notificationLargeIcon = R.attr.notificationLargeIcon;
        // ui/view, adapter, chatbinders, misc
        public static final int navigationBarBarTintColor = R.attr.navigationBarBarTintColor;
        /**
         * regularActionColor and destructiveActionColor are separate attributes, and
         * Theme.resolveAttribute returns false for any attribute the current theme doesn't set, so
         * each theme in use must define both.
         */
        public static final int regularActionColor = R.attr.regularActionColor;
    }

    /**
     * View and menu item ids. findViewById returns null when the id isn't in the tree it searches,
     * and one id can label views in several layouts, so what a lookup finds depends on which root
     * it starts from.
     */
    public static final class Id {
        public static final int toolbar = R.id.toolbar;
        public static final int snackbar_text = R.id.snackbar_text;
        public static final int snackbar_action = R.id.snackbar_action;
        public static final int chat_cell = R.id.chat_cell;
        public static final int chat_header = R.id.chat_header;
        public static final int chat_second_header = R.id.chat_second_header;
        public static final int chat_header_icon = R.id.chat_header_icon;
        public static final int text_status = R.id.text_status;
        public static final int media_thumbnail = R.id.media_thumbnail;
        /**
         * message_state_icon here and message_state_icon_iv below are separate ids, so a lookup
         * with one won't find a view tagged with the other.
         */
        public static final int message_state_icon = R.id.message_state_icon;
        // ui/view
        public static final int play_button_icon = R.id.play_button_icon;
        public static final int play_button_spinner = R.id.play_button_spinner;
        public static final int message_state_icon_iv = R.id.message_state_icon_iv;
        public static final int loading_contacts_message_view = R.id.loading_contacts_message_view;
        public static final int riv_text_view = R.id.riv_text_view;
        public static final int riv_undo_button = R.id.riv_undo_button;
        public static final int contacts_permission_denied_image_view = R.id.contacts_permission_denied_image_view;
        public static final int contacts_permission_denied_message_view = R.id.contacts_permission_denied_message_view;
        public static final int contacts_grant_permission_button = R.id.contacts_grant_permission_button;
        // ui/chatbinders' DateHeaderBinder
        public static final int txtHeaderDate = R.id.txtHeaderDate;
        // ui/view's UserPictureToolbar
        public static final int userPictureIconId = R.id.userPictureIconId;
        // ui/view's LinkPreviewView
        public static final int link_preview_container = R.id.link_preview_container;
        public static final int link_preview_title = R.id.link_preview_title;
        public static final int link_preview_description = R.id.link_preview_description;
        public static final int link_preview_url = R.id.link_preview_url;
        public static final int link_preview_icon = R.id.link_preview_icon;
        public static final int link_preview_disabled_layout = R.id.link_preview_disabled_layout;
        public static final int link_preview_loading_layout = R.id.link_preview_loading_layout;
        public static final int link_preview_short_layout = R.id.link_preview_short_layout;
        public static final int link_preview_short_text = R.id.link_preview_short_text;
        public static final int link_preview_short_icon = R.id.link_preview_short_icon;
        public static final int link_preview_image = R.id.link_preview_image;
        // ui/activities
        public static final int action_contacts = R.id.action_contacts;
        /**
         * If these serve as menu item ids, they are compared with MenuItem.getItemId(); as the
         * note at the top of StringRes says, that comparison may need an if chain rather than a
         * switch.
         */
        public static final int action_settings = R.id.action_settings;
        public static final int buttonDecrypt = R.id.buttonDecrypt;
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int progressBar = R.id.progressBar;
        public static final int tab_layout = R.id.tab_layout;
        public static final int video = R.id.video;
        public static final int view_pager = R.id.view_pager;
        public static final int crop_done = R.id.crop_done;
        public static final int crop_view = R.id.crop_view;
        public static final int progress = R.id.progress;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int btn_start_group = R.id.btn_start_group;
        public static final int divider = R.id.divider;
        public static final int done = R.id.done;
        public static final int edit_profile_picture_fab = R.id.edit_profile_picture_fab;
        public static final int imgSmiley = R.id.imgSmiley;
        public static final int info_close = R.id.info_close;
        public static final int info_dialog_icon = R.id.info_dialog_icon;
        public static final int info_dialog_message = R.id.info_dialog_message;
        public static final int info_dialog_title = R.id.info_dialog_title;
        public static final int infor_dialog_checkbox = R.id.infor_dialog_checkbox;
        public static final int invite_contact = R.id.invite_contact;
        public static final int invite_contacts_empty_view = R.id.invite_contacts_empty_view;
        public static final int loading_groupchat = R.id.loading_groupchat;
        public static final int media_empty_view = R.id.media_empty_view;
        public static final int media_keyboard_container = R.id.media_keyboard_container;
        public static final int media_progress = R.id.media_progress;
        public static final int media_recycler_view = R.id.media_recycler_view;
        public static final int my_freemessage_id = R.id.my_freemessage_id;
        public static final int profile_collapsing_edit_toolbar = R.id.profile_collapsing_edit_toolbar;
        public static final int profile_edit_appbar = R.id.profile_edit_appbar;
        public static final int profile_edit_coordinator_layout = R.id.profile_edit_coordinator_layout;
        public static final int room_create = R.id.room_create;
        public static final int room_name = R.id.room_name;
        public static final int user_edit_image = R.id.user_edit_image;
        public static final int user_edit_image_background = R.id.user_edit_image_background;
        public static final int user_edit_image_placeholder = R.id.user_edit_image_placeholder;
        public static final int user_edit_overlay = R.id.user_edit_overlay;
        public static final int user_info_nickname = R.id.user_info_nickname;
        public static final int user_info_nickname_input = R.id.user_info_nickname_input;
        public static final int user_info_phone = R.id.user_info_phone;
        public static final int user_info_time_zone = R.id.user_info_time_zone;
        public static final int user_info_time_zone_layout = R.id.user_info_time_zone_layout;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int action_save_to_gallery = R.id.action_save_to_gallery;
        public static final int picture = R.id.picture;
        public static final int btnDone = R.id.btnDone;
        public static final int editVerificationCode = R.id.editVerificationCode;
        public static final int registration_too_many_attempts_hint = R.id.registration_too_many_attempts_hint;
        public static final int registration_too_many_attempts_message = R.id.registration_too_many_attempts_message;
        public static final int verification_code_countdown = R.id.verification_code_countdown;
        public static final int verification_code_countdown_layout = R.id.verification_code_countdown_layout;
        public static final int verification_code_resend = R.id.verification_code_resend;
        public static final int cancel = R.id.cancel;
        public static final int scrollView = R.id.scrollView;
        public static final int textViewStatus = R.id.textViewStatus;
        public static final int actionbar_mock = R.id.actionbar_mock;
        public static final int check_existing_account = R.id.check_existing_account;
        public static final int check_existing_account_text = R.id.check_existing_account_text;
        public static final int main_welcome_tos = R.id.main_welcome_tos;
        public static final int messenger_module_register = R.id.messenger_module_register;
        // svc: library/notification, chat, manager; k9ui
        public static final int recipient_image = R.id.recipient_image;
        public static final int recipient_name = R.id.recipient_name;
        public static final int recipient_remove = R.id.recipient_remove;
        public static final int recipients_layout = R.id.recipients_layout;
        public static final int recipients_container = R.id.recipients_container;
        // ui/view, adapter, chatbinders, misc
        public static final int btnCloseGiphyKeyboard = R.id.btnCloseGiphyKeyboard;
        public static final int btnSend = R.id.btnSend;
        public static final int chat_image = R.id.chat_image;
        public static final int chat_message_edit_text = R.id.chat_message_edit_text;
        public static final int checkbox = R.id.checkbox;
        public static final int country_code = R.id.country_code;
        public static final int country_icon = R.id.country_icon;
        public static final int country_name = R.id.country_name;
        public static final int delete_message = R.id.delete_message;
        public static final int editTextCharCount = R.id.editTextCharCount;
        public static final int encryption_info = R.id.encryption_info;
        public static final int imgGiphy = R.id.imgGiphy;
        public static final int imgPoweredByGiphy = R.id.imgPoweredByGiphy;
        public static final int imgSelectCam = R.id.imgSelectCam;
        public static final int imgSelectImage = R.id.imgSelectImage;
        public static final int imgSelectRealEmotion = R.id.imgSelectRealEmotion;
        public static final int imgUserImage = R.id.imgUserImage;
        public static final int imgVideo = R.id.imgVideo;
        public static final int link_preview_layout = R.id.link_preview_layout;
        public static final int message_author = R.id.message_author;
        public static final int message_box_actions_layout = R.id.message_box_actions_layout;
        public static final int message_status = R.id.message_status;
        public static final int newMessageHeader = R.id.newMessageHeader;
        public static final int play = R.id.play;
        public static final int progressVideo = R.id.progressVideo;
        public static final int progress_button = R.id.progress_button;
        public static final int real_emotion_chooser_recycler_view = R.id.real_emotion_chooser_recycler_view;
        public static final int real_emotion_chooser_toolbar = R.id.real_emotion_chooser_toolbar;
        public static final int real_emotion_view = R.id.real_emotion_view;
        public static final int resend_message = R.id.resend_message;
        public static final int trusted_contact_icon = R.id.trusted_contact_icon;
        public static final int txtChatName = R.id.txtChatName;
        public static final int txtStatusMessage = R.id.txtStatusMessage;
        public static final int view_giphy_empty_text = R.id.view_giphy_empty_text;
        public static final int view_giphy_loading_spinner = R.id.view_giphy_loading_spinner;
        public static final int view_giphy_recyclerview = R.id.view_giphy_recyclerview;
        public static final int chat_list_content = R.id.chat_list_content;
        public static final int chat_list_removed = R.id.chat_list_removed;
        public static final int chat_list_time = R.id.chat_list_time;
        public static final int chat_list_unread = R.id.chat_list_unread;
        public static final int chat_icon = R.id.chat_icon;
        public static final int chat_name = R.id.chat_name;
        public static final int mute_icon = R.id.mute_icon;
        public static final int play_button = R.id.play_button;
        public static final int real_emotion_bubble = R.id.real_emotion_bubble;
        public static final int real_emotion_overlay = R.id.real_emotion_overlay;
        public static final int room_member_image = R.id.room_member_image;
        public static final int room_member_kick = R.id.room_member_kick;
        public static final int room_member_name = R.id.room_member_name;
        public static final int room_member_unknown_add = R.id.room_member_unknown_add;
        public static final int trusted_icon = R.id.trusted_icon;
    }

    /**
     * Layout ids, usable with LayoutInflater.inflate or setContentView. This holder and Layout
     * below both hold layout ids, so a layout can be found under either.
     */
    public static final class Layout2 {
        // ui/view's LinkPreviewView
        public static final int view_message_link_preview = R.layout.view_message_link_preview;
        // ui/view
        public static final int view_play_button = R.layout.view_play_button;
        public static final int view_message_state_icon = R.layout.view_message_state_icon;
        // ui/chatbinders, ui/adapter
        public static final int row_media_thumbnail = R.layout.row_media_thumbnail;
        public static final int view_loading_contacts = R.layout.view_loading_contacts;
        public static final int view_removed_item = R.layout.view_removed_item;
        public static final int view_contacts_permission_denied = R.layout.view_contacts_permission_denied;
        // ui/activities
        public static final int activity_video = R.layout.activity_video;
        /**
         * This is the same id as Layout.activity_common, since both copy R.layout.activity_common;
         * changing one reference and not the other would make the two names point at different
         * layouts.
         */
        public static final int activity_common = R.layout.activity_common;
        public static final int activity_picture = R.layout.activity_picture;
        public static final int activity_picture_cropping = R.layout.activity_picture_cropping;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int fragment_edit_profile = R.layout.fragment_edit_profile;
        public static final int fragment_group_delete_confirmation_dialog = R.layout.fragment_group_delete_confirmation_dialog;
        public static final int fragment_info_dialog = R.layout.fragment_info_dialog;
        public static final int fragment_media_picker = R.layout.fragment_media_picker;
        public static final int fragment_new_group = R.layout.fragment_new_group;
        public static final int fragment_room_members_selection = R.layout.fragment_room_members_selection;
        public static final int view_invite_contacts_footer = R.layout.view_invite_contacts_footer;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int fragment_picture = R.layout.fragment_picture;
        public static final int fragment_registration_verification_code = R.layout.fragment_registration_verification_code;
        // svc: library/notification, chat, manager; k9ui
        public static final int view_recipient_chip = R.layout.view_recipient_chip;
        public static final int view_recipients_container = R.layout.view_recipients_container;
        // ui/view, adapter, chatbinders, misc
        public static final int real_emotion_chooser = R.layout.real_emotion_chooser;
        public static final int row_contactlist_2lines = R.layout.row_contactlist_2lines;
        public static final int row_country = R.layout.row_country;
        public static final int row_country_other = R.layout.row_country_other;
        public static final int view_giphy_chooser = R.layout.view_giphy_chooser;
        public static final int view_giphychooser_item = R.layout.view_giphychooser_item;
        public static final int view_loading_more = R.layout.view_loading_more;
        public static final int view_progress_button = R.layout.view_progress_button;
    }

    /**
     * Each styleable array pairs with the index fields that follow it:
     * obtainStyledAttributes(attrs, LinkPreviewView) returns a TypedArray whose entries are read
     * at LinkPreviewView_lpv_urlTextColor and the other indexes, and an index means something only
     * with its own array.
     */
    public static final class Styleable {
        // ui/view's LinkPreviewView
        public static final int[] LinkPreviewView = R.styleable.LinkPreviewView;
        /**
         * The index fields are positions within the array, not resource ids: for an array of n
         * attributes they run from 0 to n minus 1, so they can't be handed to getColor or
         * getDrawable on Resources.
         */
        public static final int LinkPreviewView_lpv_urlTextColor = R.styleable.LinkPreviewView_lpv_urlTextColor;
        public static final int LinkPreviewView_lpv_background = R.styleable.LinkPreviewView_lpv_background;
        public static final int LinkPreviewView_lpv_outline_overlay = R.styleable.LinkPreviewView_lpv_outline_overlay;
        // ui/view
        public static final int[] RemovedItemView = R.styleable.RemovedItemView;
        /**
         * Reading this index from the TypedArray gives the attribute's value as set in the layout,
         * and the TypedArray has to be recycled once all its reads are done.
         */
        public static final int RemovedItemView_riv_text = R.styleable.RemovedItemView_riv_text;
        // ui/view, adapter, chatbinders, misc
        public static final int[] ConnectionStateView = R.styleable.ConnectionStateView;
        /**
         * Each of these indexes is read with the TypedArray getter that fits its format, such as
         * getColor or getDimensionPixelSize, and the getter's default is returned when the layout
         * sets no value.
         */
        public static final int ConnectionStateView_connectedBackground = R.styleable.ConnectionStateView_connectedBackground;
        public static final int ConnectionStateView_connectedTextColor = R.styleable.ConnectionStateView_connectedTextColor;
        public static final int ConnectionStateView_minimizedHeight = R.styleable.ConnectionStateView_minimizedHeight;
        public static final int ConnectionStateView_offlineBackground = R.styleable.ConnectionStateView_offlineBackground;
        public static final int ConnectionStateView_offlineTextColor = R.styleable.ConnectionStateView_offlineTextColor;
        public static final int[] ProgressButton = R.styleable.ProgressButton;
        public static final int ProgressButton_text = R.styleable.ProgressButton_text;
    }

    /**
     * A second holder of string ids, kept apart from StringRes. The split is by name only, and
     * both are read the same way with getString.
     */
    public static final class Strings {
        /**
         * The URL is held as resource text, so the address used comes from the resources at run
         * time; a build with a different resource value points at a different server without any
         * change here.
         */
        public static final int uas_server_url = R.string.uas_server_url;
        /**
         * Three service id strings sit side by side, and nothing here relates them; choosing one
         * is the calling code's job.
         */
        public static final int uas_service_id_gmx = R.string.uas_service_id_gmx;
        public static final int uas_service_id_webde = R.string.uas_service_id_webde;
        public static final int uas_service_id_mailcom = R.string.uas_service_id_mailcom;
    }

    /**
     * Drawable ids, usable with setImageResource or ContextCompat.getDrawable. Drawables loaded
     * from the same id can share constant state, so call mutate() before tinting or otherwise
     * changing one if the others must stay as they are.
     */
    public static final class DrawableRes {
        public static final int image_placeholder = R.drawable.image_placeholder;
        public static final int placeholder_self = R.drawable.placeholder_self;
        public static final int placeholder_partner = R.drawable.placeholder_partner;
        // ui/misc
        public static final int ic_delete = R.drawable.ic_delete;
        // ui/view
        public static final int ic_ack_sent = R.drawable.ic_ack_sent;
        public static final int ic_ack_delivery_acknowledged = R.drawable.ic_ack_delivery_acknowledged;
        public static final int ic_ack_failed = R.drawable.ic_ack_failed;
        public static final int ic_access_time = R.drawable.ic_access_time;
        // ui/chatbinders, ui/adapter
        public static final int ic_encrypted_lock = R.drawable.ic_encrypted_lock;
        public static final int ic_sms = R.drawable.ic_sms;
        public static final int ic_emoji_typebox = R.drawable.ic_emoji_typebox;
        public static final int ic_keyboard_typebox = R.drawable.ic_keyboard_typebox;
        // ui/view's UserImageView, UserPictureToolbar
        public static final int ic_freemessage_indicator = R.drawable.ic_freemessage_indicator;
        public static final int ic_profile_placeholder = R.drawable.ic_profile_placeholder;
        // ui/view's LinkPreviewView
        public static final int ic_placeholder_url = R.drawable.ic_placeholder_url;
        public static final int ic_placeholder_url_error = R.drawable.ic_placeholder_url_error;
        public static final int ic_placeholder_url_file = R.drawable.ic_placeholder_url_file;
        // ui/activities
        public static final int ic_arrow_to_fab = R.drawable.ic_arrow_to_fab;
        /**
         * ic_chat_placeholder, ic_group_chat and ic_single_chat are also held by the lowercase
         * drawable holder near the end of this class; both copies read the same R field, so either
         * name gives the same value.
         */
        public static final int ic_chat_placeholder = R.drawable.ic_chat_placeholder;
        public static final int ic_close = R.drawable.ic_close;
        public static final int ic_group = R.drawable.ic_group;
        public static final int ic_group_chat = R.drawable.ic_group_chat;
        public static final int ic_messenger_message_info = R.drawable.ic_messenger_message_info;
        public static final int ic_new_message = R.drawable.ic_new_message;
        public static final int ic_single = R.drawable.ic_single;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int ic_add_profile_image = R.drawable.ic_add_profile_image;
        public static final int ic_arrow_back = R.drawable.ic_arrow_back;
        public static final int ic_automatic_download_smiley = R.drawable.ic_automatic_download_smiley;
        public static final int ic_backspace = R.drawable.ic_backspace;
        public static final int ic_edit_small = R.drawable.ic_edit_small;
        public static final int ic_feedback_partyhat = R.drawable.ic_feedback_partyhat;
        public static final int ic_feedback_smiling = R.drawable.ic_feedback_smiling;
        public static final int ic_messenger_message_error = R.drawable.ic_messenger_message_error;
        public static final int ic_messenger_message_warning = R.drawable.ic_messenger_message_warning;
        public static final int profile_overlay = R.drawable.profile_overlay;
        public static final int profile_overlay_empty = R.drawable.profile_overlay_empty;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int image_load_error = R.drawable.image_load_error;
        // svc: library/notification, chat, manager; k9ui
        public static final int ic_notification = R.drawable.ic_notification;
        public static final int ic_reply = R.drawable.ic_reply;
        public static final int ic_mute_notification = R.drawable.ic_mute_notification;
        public static final int ic_single_chat = R.drawable.ic_single_chat;
        // ui/view, adapter, chatbinders, misc
        public static final int ab_background = R.drawable.ab_background;
        public static final int ic_play = R.drawable.ic_play;
        public static final int ic_untrusted_seal = R.drawable.ic_untrusted_seal;
    }

    /**
     * Dimension ids. Resources.getDimension gives a float in pixels, getDimensionPixelSize rounds,
     * and getDimensionPixelOffset truncates; for example, 2.5dp at density 1.5 gives 3.75, 4 and
     * 3.
     */
    public static final class Dimen {
        public static final int fileMessageImageHeight = R.dimen.fileMessageImageHeight;
        // ui/misc
        public static final int margin_medium = R.dimen.margin_medium;
        public static final int margin_large = R.dimen.margin_large;
        public static final int real_emotion_bubble_rounded_corner_radius = R.dimen.real_emotion_bubble_rounded_corner_radius;
        /**
         * fileImageAspectRatiodDimen is a dimen resource with a different id from
         * FractionResources.fileImageAspectRatio; calling getFraction on this id, or getDimension
         * on that one, throws Resources.NotFoundException because the resource types differ.
         */
        public static final int fileImageAspectRatiodDimen = R.dimen.fileImageAspectRatiodDimen;
        // ui/chatbinders, ui/adapter
        public static final int emoji_only_message_text_size = R.dimen.emoji_only_message_text_size;
        // ui/view's UserPictureToolbar
        public static final int user_profile_picture_size = R.dimen.user_profile_picture_size;
        // ui/view's RealEmotionPreviewView
        public static final int real_emotion_bubble_text_padding = R.dimen.real_emotion_bubble_text_padding;
        // ui/activities
        public static final int ab_icon_size_full = R.dimen.ab_icon_size_full;
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int default_appbar_elevation = R.dimen.default_appbar_elevation;
        public static final int margin_xsmall = R.dimen.margin_xsmall;
        public static final int media_picker_thumbnail_margin = R.dimen.media_picker_thumbnail_margin;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int text_size_medium = R.dimen.text_size_medium;
        // svc: library/notification, chat, manager; k9ui
        public static final int chip_height = R.dimen.chip_height;
        public static final int chips_spacing = R.dimen.chips_spacing;
        public static final int two_line_item_avatar_size = R.dimen.two_line_item_avatar_size;
        // ui/view, adapter, chatbinders, misc
        public static final int real_emotion_chooser_item_spacing = R.dimen.real_emotion_chooser_item_spacing;
        public static final int send_button_size = R.dimen.send_button_size;
    }

    /**
     * Fraction ids, read with Resources.getFraction(id, base, pbase). A plain percentage is
     * multiplied by base and one ending in p by pbase, so 75% with base 200 gives 150, while 75%p
     * with pbase 400 gives 300.
     */
    public static final class FractionResources {
        /**
         * To get the bare ratio, the reading code passes 1 as base; with base 1, a value of 75%
         * comes back as 0.75.
         */
        public static final int fileImageAspectRatio = R.fraction.fileImageAspectRatio;
        public static final int realEmotionBubbleAspectRatio = R.fraction.realEmotionBubbleAspectRatio;
        // ui/view, adapter, chatbinders, misc
        public static final int real_emotion_chooser_all_items_count = R.fraction.real_emotion_chooser_all_items_count;
        public static final int real_emotion_chooser_item_height_ratio = R.fraction.real_emotion_chooser_item_height_ratio;
    }

    /**
     * Animation ids, usable with AnimationUtils.loadAnimation or overridePendingTransition, where
     * 0 means no animation for that side. activity_open, activity_close and do_nothing are also
     * held by AnimRes with the same values.
     */
    public static final class Anim {
        // ui/activities
        public static final int activity_open = R.anim.activity_open;
        public static final int activity_close = R.anim.activity_close;
        public static final int do_nothing = R.anim.do_nothing;
        public static final int scale_up_bottom_left = R.anim.scale_up_bottom_left;
        public static final int scale_down_bottom_left = R.anim.scale_down_bottom_left;
        public static final int scale_up_bottom_right = R.anim.scale_up_bottom_right;
        public static final int scale_down_bottom_right = R.anim.scale_down_bottom_right;
    }

    /**
     * A second layout holder beside Layout2, which also holds activity_common; the split adds no
     * behaviour, so either name gives the same id.
     */
    public static final class Layout {
        // ui/activities
        public static final int activity_main = R.layout.activity_main;
        public static final int activity_common = R.layout.activity_common;
        public static final int activity_registration = R.layout.activity_registration;
        public static final int activity_view_pager = R.layout.activity_view_pager;
        public static final int fragment_chat_list = R.layout.fragment_chat_list;
        public static final int row_chat_private_text_preview = R.layout.row_chat_private_text_preview;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int fragment_dialog_video_prep = R.layout.fragment_dialog_video_prep;
        public static final int fragment_welcome = R.layout.fragment_welcome;
        // ui/view, adapter, chatbinders, misc
        public static final int view_message_box = R.layout.view_message_box;
        public static final int row_real_emotion_chooser_item = R.layout.row_real_emotion_chooser_item;
        public static final int row_room_member = R.layout.row_room_member;
        public static final int row_simple_group_chat = R.layout.row_simple_group_chat;
        public static final int row_simple_private_chat = R.layout.row_simple_private_chat;
    }

    /**
     * Menu ids, usable with MenuInflater.inflate(id, menu); MenuRes below holds another menu id in
     * the same way.
     */
    public static final class Menu {
        // ui/activities
        public static final int menu_main = R.menu.menu_main;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int menu_picture = R.menu.menu_picture;
    }

    /**
     * Only the PinCodeView array is held here, without index fields, so the indexes that go with
     * it have to be taken from R.styleable directly, and they are valid only with this array.
     */
    public static final class StyleableAttrs {
        // ui/views' PinCodeView: empty dot, dot colour, full dot, dot margin, pin length
        public static final int[] PinCodeView = R.styleable.PinCodeView;
    }

    /**
     * Repeats three of Anim's fields from the same R sources, so Anim.activity_open and
     * AnimRes.activity_open are equal, and so are the other two pairs.
     */
    public static final class AnimRes {
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int activity_close = R.anim.activity_close;
        public static final int activity_open = R.anim.activity_open;
        public static final int do_nothing = R.anim.do_nothing;
    }

    public static final class MenuRes {
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int menu_edit_group_main_settings = R.menu.menu_edit_group_main_settings;
    }

    /**
     * An XML resource id. The file it names is compiled into binary XML and is read through an
     * XmlResourceParser or through an API that inflates from a resource id.
     */
    public static final class XmlRes {
        // library/ui/fragments (AboutFragment to NotificationPreferencesFragment)
        public static final int main_preferences = R.xml.main_preferences;
    }

    /**
     * Boolean ids are read with Resources.getBoolean; if the resource has variants for different
     * qualifiers, the result follows the current configuration and can change when that
     * configuration changes.
     */
    public static final class Bool {
        // ui/view, adapter, chatbinders, misc
        public static final int isTablet = R.bool.isTablet;
    }

    /**
     * Holds the same R.bool.isTablet as Bool above, so Bool.isTablet and BoolRes.isTablet are
     * equal ids.
     */
    public static final class BoolRes {
        // ui/view, adapter, chatbinders, misc
        public static final int isTablet = R.bool.isTablet;
    }

    /**
     * A colour resource id, unlike the Attr ids, so it can be read directly with
     * ContextCompat.getColor or, from API 23, with Resources.getColor(id, theme).
     */
    public static final class Color {
        // ui/view, adapter, chatbinders, misc
        public static final int alpha10black = R.color.alpha10black;
    }

    /**
     * A lowercase holder named like R's nested class. The R.drawable references inside it are
     * qualified by R, so they still mean R's drawable class and not this one.
     */
    public static final class drawable {
        // ui/view, adapter, chatbinders, misc
        public static final int ic_chat_placeholder = R.drawable.ic_chat_placeholder;
        public static final int ic_single_chat = R.drawable.ic_single_chat;
        public static final int ic_group_chat = R.drawable.ic_group_chat;
    }

    /**
     * Like drawable, a lowercase holder whose R.string references are qualified and so reach R's
     * strings; code that imports both this holder and R.string by simple name gets a name clash at
     * compile time.
     */
    public static final class string {
        // ui/view, adapter, chatbinders, misc
        public static final int msg_roomsettings_me = R.string.msg_roomsettings_me;
        public static final int msg_roomsettings_owner = R.string.msg_roomsettings_owner;
    }
}
