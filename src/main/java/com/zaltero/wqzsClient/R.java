package com.zaltero.wqzsClient;

public final class R {
    public static final class anim {
        public static final int flicker=0x7f040000;
        public static final int move_from_right_to_center=0x7f040001;
        public static final int rotate_around_center_point=0x7f040002;
    }
    public static final class attr {
        public static final int exampleColor=0x7f010002;
        public static final int exampleDimension=0x7f010001;
        public static final int exampleDrawable=0x7f010003;
        public static final int exampleString=0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int briefcase=0x7f020000;
        public static final int danger_sign=0x7f020001;
        public static final int envelope=0x7f020002;
        public static final int ic_action_back=0x7f020003;
        public static final int ic_action_camera=0x7f020004;
        public static final int ic_action_chat=0x7f020005;
        public static final int ic_action_download=0x7f020006;
        public static final int ic_action_email=0x7f020007;
        public static final int ic_action_group=0x7f020008;
        public static final int ic_action_location_found=0x7f020009;
        public static final int ic_action_location_off=0x7f02000a;
        public static final int ic_action_location_searching=0x7f02000b;
        public static final int ic_action_map=0x7f02000c;
        public static final int ic_action_mic=0x7f02000d;
        public static final int ic_action_person=0x7f02000e;
        public static final int ic_action_place=0x7f02000f;
        public static final int ic_action_unread=0x7f020010;
        public static final int ic_bluetoothed=0x7f020011;
        public static final int ic_deafened=0x7f020012;
        public static final int ic_headphoned=0x7f020013;
        public static final int ic_launcher=0x7f020014;
        public static final int ic_lockscreen_answer_active=0x7f020015;
        public static final int ic_lockscreen_decline_activated=0x7f020016;
        public static final int ic_menu_key=0x7f020017;
        public static final int ic_not_deafened=0x7f020018;
        public static final int ic_user=0x7f020019;
        public static final int pencil=0x7f02001a;
        public static final int stat_notify_call_mute=0x7f02001b;
    }
    public static final class id {
        public static final int BTBatteryLevel=0x7f0b001a;
        public static final int acceptButton=0x7f0b000a;
        public static final int action_quit=0x7f0b0024;
        public static final int action_read=0x7f0b0025;
        public static final int action_settings=0x7f0b0023;
        public static final int action_tts=0x7f0b0026;
        public static final int activeGroupInfo=0x7f0b0014;
        public static final int backToPttFragment=0x7f0b001f;
        public static final int callOrEndButton=0x7f0b0009;
        public static final int callToggleButtonMute=0x7f0b000f;
        public static final int callToggleButtonSpeaker=0x7f0b000e;
        public static final int caller=0x7f0b0000;
        public static final int content=0x7f0b0006;
        public static final int date=0x7f0b0007;
        public static final int declineButton=0x7f0b0008;
        public static final int fragment_container=0x7f0b0004;
        public static final int groupHeaderSpeakerInfoView=0x7f0b001d;
        public static final int groupHeaderView=0x7f0b001c;
        public static final int groupMemberCount=0x7f0b0018;
        public static final int groupMembersIcon=0x7f0b0017;
        public static final int incomingSpeakerInfo=0x7f0b0015;
        public static final int level_ok=0x7f0b0022;
        public static final int level_seek=0x7f0b0021;
        public static final int level_txt=0x7f0b0020;
        public static final int login_account=0x7f0b0001;
        public static final int login_button=0x7f0b0003;
        public static final int login_password=0x7f0b0002;
        public static final int messageEntrySubtitle=0x7f0b0013;
        public static final int messageEntryTitle=0x7f0b0012;
        public static final int messageEntryType=0x7f0b0011;
        public static final int messageIndicator=0x7f0b001b;
        public static final int msgListView=0x7f0b0010;
        public static final int peerName=0x7f0b000b;
        public static final int ptt=0x7f0b0016;
        public static final int statusString=0x7f0b000c;
        public static final int tableRow1=0x7f0b000d;
        public static final int title=0x7f0b0005;
        public static final int userlistView=0x7f0b001e;
        public static final int voiceRouteIcon=0x7f0b0019;
    }
    public static final class layout {
        public static final int activity_incoming_call=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_send_message=0x7f030003;
        public static final int activity_text_display=0x7f030004;
        public static final int fragment_call=0x7f030005;
        public static final int fragment_group=0x7f03000e;
        public static final int fragment_group_grid=0x7f030006;
        public static final int fragment_group_list=0x7f030007;
        public static final int fragment_message=0x7f030008;
        public static final int fragment_message_entry=0x7f030009;
        public static final int fragment_ptt=0x7f03000a;
        public static final int fragment_user=0x7f03000f;
        public static final int fragment_user_grid=0x7f03000b;
        public static final int fragment_user_list=0x7f03000c;
        public static final int preference_dialog_mic=0x7f03000d;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
        public static final int menu_incoming_call=0x7f0a0001;
        public static final int menu_login=0x7f0a0002;
        public static final int menu_send_message=0x7f0a0003;
        public static final int menu_text_display=0x7f0a0004;
    }
    public static final class raw {
        public static final int debiancacerts=0x7f060000;
        public static final int sound_fail_to_talk=0x7f060001;
        public static final int sound_offline=0x7f060002;
        public static final int sound_online=0x7f060003;
        public static final int sound_prepare_to_talk=0x7f060004;
        public static final int sound_ring_back_music=0x7f060005;
        public static final int sound_voice_start=0x7f060006;
        public static final int sound_voice_stop=0x7f060007;
    }
    public static final class string {
        public static final int BtSppEnabled=0x7f07002c;
        public static final int BtSppEnabled_comment=0x7f07002d;
        public static final int account=0x7f07002e;
        public static final int account_comment=0x7f07002f;
        public static final int account_default=0x7f070030;
        public static final int action_del=0x7f070031;
        public static final int action_quit=0x7f070032;
        public static final int action_read=0x7f070033;
        public static final int action_settings=0x7f070034;
        public static final int action_tts=0x7f070035;
        public static final int always=0x7f070036;
        public static final int app_name=0x7f070037;
        public static final int autoConnectingBT=0x7f070038;
        public static final int autoConnectingBT_comment=0x7f070039;
        public static final int bluetooth_connected=0x7f070000;
        public static final int bluetooth_disconnected=0x7f070001;
        public static final int boot_auto_start=0x7f07003a;
        public static final int boot_auto_start_comment=0x7f07003b;
        public static final int chat_notify_connected=0x7f070002;
        public static final int chat_notify_disconnected=0x7f070003;
        public static final int chat_notify_kick=0x7f070004;
        public static final int chat_notify_kick_ban=0x7f070005;
        public static final int chat_notify_kick_ban_self=0x7f070006;
        public static final int chat_notify_kick_self=0x7f070007;
        public static final int chat_notify_moved=0x7f070008;
        public static final int chat_notify_muted=0x7f070009;
        public static final int chat_notify_muted_deafened=0x7f07000a;
        public static final int chat_notify_muted_deafened_self_by_actor=0x7f07000b;
        public static final int chat_notify_muted_self_by_actor=0x7f07000c;
        public static final int chat_notify_now_muted=0x7f07000d;
        public static final int chat_notify_now_muted_deafened=0x7f07000e;
        public static final int chat_notify_now_unmuted=0x7f07000f;
        public static final int chat_notify_now_unmuted_undeafened=0x7f070010;
        public static final int chat_notify_self_recording_started=0x7f070011;
        public static final int chat_notify_self_recording_stopped=0x7f070012;
        public static final int chat_notify_suppressed_self=0x7f070013;
        public static final int chat_notify_undeafened_self_by_actor=0x7f070014;
        public static final int chat_notify_unmuted=0x7f070015;
        public static final int chat_notify_unmuted_self_by_actor=0x7f070016;
        public static final int chat_notify_unmuted_undeafened=0x7f070017;
        public static final int chat_notify_unmuted_undeafened_self_by_actor=0x7f070018;
        public static final int chat_notify_unsuppressed_self=0x7f070019;
        public static final int chat_notify_unsuppressed_self_by_actor=0x7f07001a;
        public static final int chat_notify_user_joined_channel=0x7f07001b;
        public static final int chat_notify_user_joined_channel_by=0x7f07001c;
        public static final int chat_notify_user_left_channel=0x7f07001d;
        public static final int chat_notify_user_left_channel_by=0x7f07001e;
        public static final int chat_notify_user_recording_started=0x7f07001f;
        public static final int chat_notify_user_recording_stopped=0x7f070020;
        public static final int could_not_find_self_signed_certificate_in_chain=0x7f07003c;
        public static final int deny_reason_channel_full=0x7f070021;
        public static final int deny_reason_channel_name=0x7f070022;
        public static final int deny_reason_channel_nesting=0x7f070023;
        public static final int deny_reason_invalid_username=0x7f070024;
        public static final int deny_reason_no_certificate=0x7f070025;
        public static final int deny_reason_no_operation_temp=0x7f070026;
        public static final int deny_reason_other=0x7f070027;
        public static final int deny_reason_text_too_long=0x7f070028;
        public static final int error_could_not_find_cert_issuer_certificate_in_chain=0x7f07003d;
        public static final int error_could_not_find_root_ca_issuer_certificate_in_chain=0x7f07003e;
        public static final int error_does_not_contain_=0x7f07003f;
        public static final int error_domain_check_failed=0x7f070040;
        public static final int error_problem_access_local_root_ca_store=0x7f070041;
        public static final int error_signature_chain_verification_failed=0x7f070042;
        public static final int forceTcp=0x7f070043;
        public static final int forceTcp_comment=0x7f070044;
        public static final int generateCertFailure=0x7f070045;
        public static final int generateCertSuccess=0x7f070046;
        public static final int hello_blank_fragment=0x7f070047;
        public static final int hello_world=0x7f070048;
        public static final int host=0x7f070049;
        public static final int host_comment=0x7f07004a;
        public static final int host_default=0x7f07004b;
        public static final int install_orbot_=0x7f07004c;
        public static final int mappedPttKeyCode=0x7f07004d;
        public static final int mappedPttKeyCode_comment=0x7f07004e;
        public static final int market_orbot=0x7f07004f;
        public static final int micVAD=0x7f070050;
        public static final int micVAD_comment=0x7f070051;
        public static final int micVolume=0x7f070052;
        public static final int micVolume_comment=0x7f070053;
        public static final int muteWhenPlay=0x7f070054;
        public static final int muteWhenPlay_comment=0x7f070055;
        public static final int no=0x7f070056;
        public static final int notification_connected=0x7f070057;
        public static final int notification_connecting=0x7f070058;
        public static final int notification_disconnected=0x7f070059;
        public static final int notification_service_started=0x7f07005a;
        public static final int notification_title=0x7f07005b;
        public static final int orbot_doesn_t_appear_to_be_running_would_you_like_to_start_it_up_and_connect_to_tor_=0x7f07005c;
        public static final int password=0x7f07005d;
        public static final int password_comment=0x7f07005e;
        public static final int password_default=0x7f07005f;
        public static final int perm_denied=0x7f070029;
        public static final int phoneCallNotUseBluetooth=0x7f070060;
        public static final int phoneCallNotUseBluetooth_comment=0x7f070061;
        public static final int port=0x7f070062;
        public static final int port_comment=0x7f070063;
        public static final int port_default=0x7f070064;
        public static final int secure_connection_active_=0x7f070065;
        public static final int server=0x7f07002a;
        public static final int start_orbot_=0x7f070066;
        public static final int the_server=0x7f07002b;
        public static final int title_activity_incoming_call=0x7f070067;
        public static final int title_activity_login=0x7f070068;
        public static final int title_activity_send_message=0x7f070069;
        public static final int title_activity_settings=0x7f07006a;
        public static final int title_activity_text_display=0x7f07006b;
        public static final int title_section1=0x7f07006c;
        public static final int title_section2=0x7f07006d;
        public static final int title_section3=0x7f07006e;
        public static final int vibrateWhenVoiceIn=0x7f07006f;
        public static final int vibrateWhenVoiceIn_comment=0x7f070070;
        public static final int voicePrompt=0x7f070071;
        public static final int voicePrompt_comment=0x7f070072;
        public static final int warning_pinned_cert_mismatch=0x7f070073;
        public static final int warning_weak_crypto=0x7f070074;
        public static final int yes=0x7f070075;
        public static final int you_must_have_orbot=0x7f070076;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int[] activeGroupView=new int[]{0x7f010000,0x7f010001,0x7f010002,0x7f010003};
        public static final int activeGroupView_exampleColor=2;
        public static final int activeGroupView_exampleDimension=1;
        public static final int activeGroupView_exampleDrawable=3;
        public static final int activeGroupView_exampleString=0;
    }
    public static final class xml {
        public static final int pref_general=0x7f050000;
    }
}
