package com.lanrimex.passwordyeti;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int mid=0x7f040000;
    }
    public static final class drawable {
        public static final int action_bar_background=0x7f020000;
        public static final int background=0x7f020001;
        public static final int ic_delete=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_lock=0x7f020004;
        public static final int ic_play=0x7f020005;
        public static final int ic_play2=0x7f020006;
    }
    public static final class id {
        public static final int BackgroundImage=0x7f080001;
        public static final int GridLayoutItemExpanded=0x7f080028;
        public static final int LinearLayout1=0x7f080002;
        public static final int RelativeLayout1=0x7f080026;
        public static final int TextViewLogin=0x7f08000e;
        public static final int checkBoxClassicPasswordShow=0x7f080019;
        public static final int checkBoxMasterpasswordShow=0x7f08001c;
        public static final int database_add=0x7f08003d;
        public static final int database_delete=0x7f08003f;
        public static final int database_edit=0x7f08003e;
        public static final int editLogin=0x7f08000f;
        public static final int editName=0x7f08000b;
        public static final int editTextClassicPassword=0x7f080018;
        public static final int editTextMasterpassword=0x7f08001b;
        public static final int editTextMasterpasswordCount=0x7f080016;
        public static final int editTextRemoteDeviceName=0x7f080020;
        public static final int editURL=0x7f08000d;
        public static final int imageView1=0x7f080003;
        public static final int imageViewButtonPasswordUnlock=0x7f080031;
        public static final int imageViewButtonSendLogin=0x7f080033;
        public static final int imageViewButtonSendLoginAndPassword=0x7f080037;
        public static final int imageViewButtonSendPassword=0x7f080034;
        public static final int imageViewButtonSendURL=0x7f080036;
        public static final int imageViewDeleteItem=0x7f080027;
        public static final int itemName=0x7f08000a;
        public static final int main_menu_about=0x7f08003b;
        public static final int main_menu_add_item=0x7f080038;
        public static final int main_menu_edit_item=0x7f080039;
        public static final int main_menu_exit=0x7f08003c;
        public static final int main_menu_settings=0x7f08003a;
        public static final int password_send_login=0x7f080042;
        public static final int password_send_password=0x7f080040;
        public static final int password_send_url=0x7f080041;
        public static final int password_show=0x7f080043;
        public static final int radioGroupMasterpasswordAsk=0x7f080022;
        public static final int radioGroupPasswordType=0x7f080010;
        public static final int radioMasterpasswordAskAlways=0x7f080023;
        public static final int radioMasterpasswordAskInterval=0x7f080024;
        public static final int radioMasterpasswordSaveRestore=0x7f080025;
        public static final int radioUseClassicPassword=0x7f080012;
        public static final int radioUseMasterpassword=0x7f080011;
        public static final int relativeLayout1=0x7f080000;
        public static final int spinnerMasterpasswordType=0x7f080014;
        public static final int textLogin=0x7f08002e;
        public static final int textPassword=0x7f08002f;
        public static final int textURL=0x7f08002d;
        public static final int textView1=0x7f080004;
        public static final int textView2=0x7f080005;
        public static final int textView3=0x7f080007;
        public static final int textView4=0x7f080008;
        public static final int textViewClassicPassword=0x7f080017;
        public static final int textViewComment=0x7f080009;
        public static final int textViewLabelLogin=0x7f08000c;
        public static final int textViewLabelPassword=0x7f08002c;
        public static final int textViewLabelURL=0x7f080029;
        public static final int textViewLine1=0x7f08002a;
        public static final int textViewLine2=0x7f08002b;
        public static final int textViewLineS1=0x7f080030;
        public static final int textViewLineS2=0x7f080032;
        public static final int textViewLineS3=0x7f080035;
        public static final int textViewLocalDeviceName=0x7f08001d;
        public static final int textViewLocalDeviceNameValue=0x7f08001e;
        public static final int textViewMasterpassword=0x7f08001a;
        public static final int textViewMasterpasswordAsk=0x7f080021;
        public static final int textViewMasterpasswordCount=0x7f080015;
        public static final int textViewMasterpasswordType=0x7f080013;
        public static final int textViewRemoteDeviceName=0x7f08001f;
        public static final int textViewVersion=0x7f080006;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_about=0x7f030001;
        public static final int dialog_item=0x7f030002;
        public static final int dialog_masterpassword=0x7f030003;
        public static final int dialog_settings=0x7f030004;
        public static final int password_item=0x7f030005;
        public static final int password_item_expanded=0x7f030006;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
        public static final int popupmenu_database=0x7f070001;
        public static final int popupmenu_password=0x7f070002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int dialog_Cancel=0x7f050008;
        public static final int dialog_OK=0x7f050007;
        public static final int dialog_about_comment=0x7f050030;
        public static final int dialog_about_copyright=0x7f05002f;
        public static final int dialog_about_title=0x7f05002d;
        public static final int dialog_about_version=0x7f05002e;
        public static final int dialog_deleteitem_ask=0x7f050037;
        public static final int dialog_deleteitem_title=0x7f050036;
        public static final int dialog_item_classicpassword=0x7f050013;
        public static final int dialog_item_classicpassword_show=0x7f050014;
        public static final int dialog_item_login=0x7f05000d;
        public static final int dialog_item_masterpassword_count=0x7f050012;
        public static final int dialog_item_masterpassword_type=0x7f050011;
        public static final int dialog_item_name=0x7f05000b;
        public static final int dialog_item_password=0x7f050010;
        public static final int dialog_item_title_add=0x7f05000a;
        public static final int dialog_item_title_edit=0x7f050009;
        public static final int dialog_item_url=0x7f05000c;
        public static final int dialog_item_use_classicpassword=0x7f05000f;
        public static final int dialog_item_use_masterpassword=0x7f05000e;
        public static final int dialog_item_warn_empty=0x7f050015;
        public static final int dialog_masterpassword_enter=0x7f050026;
        public static final int dialog_masterpassword_show=0x7f050027;
        public static final int dialog_masterpassword_title=0x7f050025;
        public static final int dialog_masterpassword_warn_empty=0x7f050028;
        public static final int dialog_settings_local_device_name=0x7f05001d;
        public static final int dialog_settings_masterpassword=0x7f050023;
        public static final int dialog_settings_masterpassword_askalways=0x7f050020;
        public static final int dialog_settings_masterpassword_askinterval=0x7f050021;
        public static final int dialog_settings_masterpassword_saverestore=0x7f050022;
        public static final int dialog_settings_masterpassword_show=0x7f050024;
        public static final int dialog_settings_masterpasswordask=0x7f05001f;
        public static final int dialog_settings_remote_device_name=0x7f05001e;
        public static final int dialog_settings_title=0x7f05001c;
        public static final int main_menu_about=0x7f050005;
        public static final int main_menu_add_item=0x7f050002;
        public static final int main_menu_edit_item=0x7f050003;
        public static final int main_menu_exit=0x7f050006;
        public static final int main_menu_settings=0x7f050004;
        public static final int masterpassword_type_basic=0x7f050019;
        public static final int masterpassword_type_long=0x7f050017;
        public static final int masterpassword_type_max=0x7f050016;
        public static final int masterpassword_type_medium=0x7f050018;
        public static final int masterpassword_type_pin=0x7f05001b;
        public static final int masterpassword_type_short=0x7f05001a;
        public static final int password_compute_local_deviceid=0x7f050035;
        public static final int password_compute_missing_input=0x7f050032;
        public static final int password_compute_password=0x7f050034;
        public static final int password_decode_classic_failed=0x7f050033;
        public static final int password_is_demo=0x7f050031;
        public static final int read_localdeviceid_failed=0x7f05002c;
        public static final int send_multicast_failed=0x7f050029;
        public static final int send_multicast_hotspot=0x7f05002b;
        public static final int send_multicast_wlan=0x7f05002a;
        public static final int title_activity_main=0x7f050001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060002;
        public static final int PasswortYetiActionBar=0x7f060001;
        public static final int PasswortYetiTheme=0x7f060000;
    }
}
