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
        // presenters and the chat, chat list and web view fragments
        public static final int encryption_info_url = R.string.encryption_info_url;
        public static final int imprint_link = R.string.imprint_link;
        public static final int msg_chat_error_displaying_video = R.string.msg_chat_error_displaying_video;
        public static final int msg_chat_error_downloading_video = R.string.msg_chat_error_downloading_video;
        public static final int msg_chat_error_loading_messages = R.string.msg_chat_error_loading_messages;
        public static final int msg_chat_error_sending_message = R.string.msg_chat_error_sending_message;
        public static final int msg_editprofile_nickanme_updating = R.string.msg_editprofile_nickanme_updating;
        public static final int msg_editprofile_nickname_update_error = R.string.msg_editprofile_nickname_update_error;
        public static final int msg_editprofile_time_zone_error = R.string.msg_editprofile_time_zone_error;
        public static final int msg_editprofile_time_zone_updating = R.string.msg_editprofile_time_zone_updating;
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
        public static final int notification_channel_messages = R.string.notification_channel_messages;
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
    }

    public static final class IntegerRes {
        // ui/view's RealEmotionPreviewView
        public static final int real_emotion_min_text_size = R.integer.real_emotion_min_text_size;
        public static final int real_emotion_max_text_size = R.integer.real_emotion_max_text_size;
        // svc: library/notification, chat, manager; k9ui
        public static final int chip_lines_count = R.integer.chip_lines_count;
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
        // svc: library/notification, chat, manager; k9ui
        public static final int notificationIconColor = R.attr.notificationIconColor;
        public static final int notificationLargeIcon = R.attr.notificationLargeIcon;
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
        // svc: library/notification, chat, manager; k9ui
        public static final int recipient_image = R.id.recipient_image;
        public static final int recipient_name = R.id.recipient_name;
        public static final int recipient_remove = R.id.recipient_remove;
        public static final int recipients_layout = R.id.recipients_layout;
        public static final int recipients_container = R.id.recipients_container;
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
        // svc: library/notification, chat, manager; k9ui
        public static final int view_recipient_chip = R.layout.view_recipient_chip;
        public static final int view_recipients_container = R.layout.view_recipients_container;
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
        // svc: library/notification, chat, manager; k9ui
        public static final int ic_notification = R.drawable.ic_notification;
        public static final int ic_reply = R.drawable.ic_reply;
        public static final int ic_mute_notification = R.drawable.ic_mute_notification;
        public static final int ic_single_chat = R.drawable.ic_single_chat;
        public static final int ic_group_chat = R.drawable.ic_group_chat;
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
        // svc: library/notification, chat, manager; k9ui
        public static final int chip_height = R.dimen.chip_height;
        public static final int chips_spacing = R.dimen.chips_spacing;
        public static final int two_line_item_avatar_size = R.dimen.two_line_item_avatar_size;
    }

    public static final class FractionResources {
        public static final int fileImageAspectRatio = R.fraction.fileImageAspectRatio;
        public static final int realEmotionBubbleAspectRatio = R.fraction.realEmotionBubbleAspectRatio;
    }
}
