package com.cn21.push;

public final class R
{
  public static final class drawable
  {
    public static final int cn21_push_notify_icon = 2130837598;
    public static final int upsdk_btn_emphasis_normal_layer = 2130837690;
    public static final int upsdk_cancel_normal = 2130837691;
    public static final int upsdk_cancel_pressed = 2130837692;
    public static final int upsdk_third_download_bg = 2130837693;
    public static final int upsdk_update_all_button = 2130837694;
  }

  public static final class id
  {
    public static final int appsize_textview = 2131558763;
    public static final int big_pic = 2131558675;
    public static final int cancel_imageview = 2131558755;
    public static final int content_layout = 2131558764;
    public static final int content_textview = 2131558765;
    public static final int divider = 2131558757;
    public static final int download_info_progress = 2131558668;
    public static final int hms_message_text = 2131558665;
    public static final int hms_progress_bar = 2131558667;
    public static final int hms_progress_text = 2131558666;
    public static final int icon = 2131558493;
    public static final int linear_buttons = 2131558674;
    public static final int linear_icons = 2131558673;
    public static final int name = 2131558750;
    public static final int name_layout = 2131558758;
    public static final int name_textview = 2131558759;
    public static final int right_btn = 2131558672;
    public static final int size = 2131558767;
    public static final int size_layout = 2131558762;
    public static final int small_btn = 2131558669;
    public static final int smallicon = 2131558670;
    public static final int status_bar_latest_event_content = 2131558671;
    public static final int text = 2131558417;
    public static final int third_app_dl_progress_text = 2131558753;
    public static final int third_app_dl_progressbar = 2131558756;
    public static final int third_app_warn_text = 2131558754;
    public static final int title = 2131558419;
    public static final int version = 2131558766;
    public static final int version_layout = 2131558760;
    public static final int version_textview = 2131558761;
    public static final int action = 2131558752;
    public static final int line1 = 2131558407;
    public static final int line3 = 2131558408;
  }

  public static final class color
  {
    public static final int colorAccent = 2131427350;
    public static final int colorPrimary = 2131427351;
    public static final int colorPrimaryDark = 2131427352;
    public static final int upsdk_black = 2131427417;
    public static final int upsdk_blue_text_007dff = 2131427418;
    public static final int upsdk_category_button_select_pressed = 2131427419;
    public static final int upsdk_white = 2131427420;
  }

  public static final class dimen
  {
    public static final int upsdk_dialog_content_size = 2131230845;
    public static final int upsdk_dialog_subtitle_size = 2131230846;
  }

  public static final class layout
  {
    public static final int hms_download_progress = 2130968624;
    public static final int hwpush_buttons_layout = 2130968625;
    public static final int hwpush_icons_layout = 2130968626;
    public static final int hwpush_layout2 = 2130968627;
    public static final int hwpush_layout4 = 2130968628;
    public static final int hwpush_layout7 = 2130968629;
    public static final int hwpush_layout8 = 2130968630;
    public static final int upsdk_app_dl_progress_dialog = 2130968660;
    public static final int upsdk_ota_update_view = 2130968661;
  }

  public static final class string
  {
    public static final int app_name = 2131165296;
    public static final int connect_server_fail_prompt_toast = 2131165213;
    public static final int getting_message_fail_prompt_toast = 2131165214;
    public static final int hms_abort = 2131165215;
    public static final int hms_abort_message = 2131165216;
    public static final int hms_bindfaildlg_message = 2131165217;
    public static final int hms_bindfaildlg_title = 2131165306;
    public static final int hms_cancel = 2131165218;
    public static final int hms_check_failure = 2131165219;
    public static final int hms_check_no_update = 2131165220;
    public static final int hms_checking = 2131165221;
    public static final int hms_confirm = 2131165222;
    public static final int hms_download_failure = 2131165223;
    public static final int hms_download_no_space = 2131165224;
    public static final int hms_download_retry = 2131165225;
    public static final int hms_downloading = 2131165226;
    public static final int hms_downloading_loading = 2131165227;
    public static final int hms_downloading_new = 2131165228;
    public static final int hms_gamebox_name = 2131165229;
    public static final int hms_install = 2131165230;
    public static final int hms_install_message = 2131165231;
    public static final int hms_push_channel = 2131165232;
    public static final int hms_retry = 2131165233;
    public static final int hms_update = 2131165234;
    public static final int hms_update_message = 2131165235;
    public static final int hms_update_message_new = 2131165236;
    public static final int hms_update_title = 2131165237;
    public static final int no_available_network_prompt_toast = 2131165238;
    public static final int third_app_dl_cancel_download_prompt_ex = 2131165239;
    public static final int third_app_dl_install_failed = 2131165240;
    public static final int third_app_dl_sure_cancel_download = 2131165241;
    public static final int upsdk_app_dl_installing = 2131165242;
    public static final int upsdk_app_download_info_new = 2131165243;
    public static final int upsdk_app_size = 2131165244;
    public static final int upsdk_app_version = 2131165245;
    public static final int upsdk_cancel = 2131165246;
    public static final int upsdk_checking_update_prompt = 2131165247;
    public static final int upsdk_choice_update = 2131165248;
    public static final int upsdk_detail = 2131165249;
    public static final int upsdk_install = 2131165250;
    public static final int upsdk_ota_app_name = 2131165251;
    public static final int upsdk_ota_cancel = 2131165252;
    public static final int upsdk_ota_force_cancel_new = 2131165253;
    public static final int upsdk_ota_notify_updatebtn = 2131165254;
    public static final int upsdk_ota_title = 2131165255;
    public static final int upsdk_update_check_no_new_version = 2131165256;
    public static final int upsdk_updating = 2131165257;
  }

  public static final class style
  {
    public static final int upsdkDlDialog = 2131296610;
  }
}
