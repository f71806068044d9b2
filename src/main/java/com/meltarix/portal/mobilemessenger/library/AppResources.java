package com.meltarix.portal.mobilemessenger.library;

/**
 * The app's resource ids under the names its code uses: each is the library R id of the same name.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StringRes {
        public static final int server_domain = R.string.server_domain;
        public static final int preference_disable_receiving_notification = R.string.preference_disable_receiving_notification;
        public static final int preference_enable_vibrate_message = R.string.preference_enable_vibrate_message;
        public static final int preference_enable_ringtone_message = R.string.preference_enable_ringtone_message;
        public static final int msg_editprofile_select_picture_source = R.string.msg_editprofile_select_picture_source;
        public static final int msg_chat_permission_denied_storage = R.string.msg_chat_permission_denied_storage;
        public static final int msg_chat_permission_denied_storage_camera = R.string.msg_chat_permission_denied_storage_camera;
        public static final int msg_roomsettings_you = R.string.msg_roomsettings_you;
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
        public static final int msg_chat_header = R.string.msg_chat_header;
        public static final int msg_chat_header_invitation = R.string.msg_chat_header_invitation;
        // ui/view's MessageStatusView
        public static final int msg_chat_sending = R.string.msg_chat_sending;
        public static final int msg_chat_sent = R.string.msg_chat_sent;
        public static final int msg_chat_delivered = R.string.msg_chat_delivered;
        public static final int msg_chat_failed = R.string.msg_chat_failed;
        public static final int msg_chat_sent_via_sms = R.string.msg_chat_sent_via_sms;
        // ui/view's UserPictureToolbar
        public static final int msg_sharedelement_userprofileicon = R.string.msg_sharedelement_userprofileicon;
        // ui/view's LinkPreviewView
        public static final int msg_chat_error_no_preview_available = R.string.msg_chat_error_no_preview_available;
        public static final int msg_chat_link_preview_file = R.string.msg_chat_link_preview_file;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int msg_chat_permission_denied_go_to_settings = R.string.msg_chat_permission_denied_go_to_settings;
        public static final int msg_mediapicker_photos_empty = R.string.msg_mediapicker_photos_empty;
        public static final int msg_picture_save_to_gallery_success = R.string.msg_picture_save_to_gallery_success;
        public static final int msg_picture_save_to_gallery_failed = R.string.msg_picture_save_to_gallery_failed;
        public static final int msg_picture_title_permission_denied = R.string.msg_picture_title_permission_denied;
        public static final int msg_registrationverification_code = R.string.msg_registrationverification_code;
        public static final int msg_registrationverification_confirmation = R.string.msg_registrationverification_confirmation;
        public static final int msg_registrationverification_counter = R.string.msg_registrationverification_counter;
        public static final int msg_registrationverification_error = R.string.msg_registrationverification_error;
        public static final int msg_registrationverification_error_offline = R.string.msg_registrationverification_error_offline;
        public static final int msg_registrationverification_header = R.string.msg_registrationverification_header;
        public static final int msg_videoencoding_status_size_estimated = R.string.msg_videoencoding_status_size_estimated;
        public static final int msg_videoencoding_status_size_original = R.string.msg_videoencoding_status_size_original;
        public static final int msg_videoencoding_status_size_transcoded = R.string.msg_videoencoding_status_size_transcoded;
        public static final int msg_welcome_no_browser_installed = R.string.msg_welcome_no_browser_installed;
        public static final int registration_legalNoteLink = R.string.registration_legalNoteLink;
    }

    public static final class IntegerRes {
        // ui/view's RealEmotionPreviewView
        public static final int real_emotion_min_text_size = R.integer.real_emotion_min_text_size;
        public static final int real_emotion_max_text_size = R.integer.real_emotion_max_text_size;
    }

    public static final class StyleRes {
        public static final int MessengerTheme = R.style.MessengerTheme;
        // ui/view's RealEmotionPreviewView
        public static final int MessengerTheme_TextAppearance_Medium = R.style.MessengerTheme_TextAppearance_Medium;
    }

    public static final class Attr {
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
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int modalPrimaryTextColor = R.attr.modalPrimaryTextColor;
    }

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
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int action_save_to_gallery = R.id.action_save_to_gallery;
        public static final int picture = R.id.picture;
        public static final int progressBar = R.id.progressBar;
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
    }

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
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int fragment_picture = R.layout.fragment_picture;
        public static final int fragment_registration_verification_code = R.layout.fragment_registration_verification_code;
    }

    public static final class Styleable {
        // ui/view's LinkPreviewView
        public static final int[] LinkPreviewView = R.styleable.LinkPreviewView;
        public static final int LinkPreviewView_lpv_urlTextColor = R.styleable.LinkPreviewView_lpv_urlTextColor;
        public static final int LinkPreviewView_lpv_background = R.styleable.LinkPreviewView_lpv_background;
        public static final int LinkPreviewView_lpv_outline_overlay = R.styleable.LinkPreviewView_lpv_outline_overlay;
        // ui/view
        public static final int[] RemovedItemView = R.styleable.RemovedItemView;
        public static final int RemovedItemView_riv_text = R.styleable.RemovedItemView_riv_text;
    }

    public static final class Strings {
        public static final int uas_server_url = R.string.uas_server_url;
        public static final int uas_service_id_gmx = R.string.uas_service_id_gmx;
        public static final int uas_service_id_webde = R.string.uas_service_id_webde;
        public static final int uas_service_id_mailcom = R.string.uas_service_id_mailcom;
    }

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
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int image_load_error = R.drawable.image_load_error;
    }

    public static final class Dimen {
        public static final int fileMessageImageHeight = R.dimen.fileMessageImageHeight;
        // ui/misc
        public static final int margin_medium = R.dimen.margin_medium;
        public static final int margin_large = R.dimen.margin_large;
        public static final int real_emotion_bubble_rounded_corner_radius = R.dimen.real_emotion_bubble_rounded_corner_radius;
        public static final int fileImageAspectRatiodDimen = R.dimen.fileImageAspectRatiodDimen;
        // ui/chatbinders, ui/adapter
        public static final int emoji_only_message_text_size = R.dimen.emoji_only_message_text_size;
        // ui/view's UserPictureToolbar
        public static final int user_profile_picture_size = R.dimen.user_profile_picture_size;
        // ui/view's RealEmotionPreviewView
        public static final int real_emotion_bubble_text_padding = R.dimen.real_emotion_bubble_text_padding;
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int text_size_medium = R.dimen.text_size_medium;
    }

    public static final class FractionResources {
        public static final int fileImageAspectRatio = R.fraction.fileImageAspectRatio;
        public static final int realEmotionBubbleAspectRatio = R.fraction.realEmotionBubbleAspectRatio;
    }

    public static final class Layout {
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int fragment_dialog_video_prep = R.layout.fragment_dialog_video_prep;
        public static final int fragment_welcome = R.layout.fragment_welcome;
    }

    public static final class Menu {
        // ui/fragments (profile, registration, picture, video, welcome screens)
        public static final int menu_picture = R.menu.menu_picture;
    }
}
