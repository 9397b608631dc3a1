package com.gmail.anolivetree.imageshrinklite;

public final class R {
    public static final class attr {
    }
    public static final class array {
        public static final int Q=0x7f050002;
        public static final int days=0x7f050001;
        public static final int easySize=0x7f050000;
        public static final int filename=0x7f050003;
    }
    public static final class drawable {
        public static final int help01=0x7f020000;
        public static final int help02=0x7f020001;
        public static final int help11=0x7f020002;
        public static final int help12=0x7f020003;
        public static final int help13=0x7f020004;
        public static final int help14=0x7f020005;
        public static final int icon=0x7f020006;
    }
    public static final class id {
        public static final int AppChooseImageSpinner=0x7f080018;
        public static final int AppSendMultiLayout=0x7f08001a;
        public static final int AppSendMultiLayoutFullVer=0x7f08001b;
        public static final int AppSendMultipleImagesTo=0x7f08001c;
        public static final int AppSendSingleImageTo=0x7f080019;
        public static final int Button01=0x7f080020;
        public static final int ChangeSaveOption=0x7f080033;
        public static final int DaysSpinner=0x7f08001f;
        public static final int DirsSpinner=0x7f080017;
        public static final int FilenameSpinner=0x7f08002e;
        public static final int FullVerLinkLayout=0x7f080021;
        public static final int ImageView01=0x7f080010;
        public static final int ImageView02=0x7f08000d;
        public static final int KeepAllExifCheckBox=0x7f08002f;
        public static final int KeepDateCheckBox=0x7f080031;
        public static final int KeepGpsCheckBox=0x7f080030;
        public static final int QualitySpinner=0x7f08002c;
        public static final int SizeSpinner=0x7f080011;
        public static final int TextView01=0x7f08002b;
        public static final int TextView03=0x7f08002d;
        public static final int View01=0x7f080005;
        public static final int about=0x7f080037;
        public static final int autoDeleteTextView=0x7f08001d;
        public static final int autoDeleteTextViewFullVer=0x7f08001e;
        public static final int buttonAdvanced=0x7f080025;
        public static final int buttonCenter=0x7f080023;
        public static final int buttonEasy=0x7f080024;
        public static final int cancelButton=0x7f08000f;
        public static final int customSizeButton=0x7f080013;
        public static final int easyDeleteAllButton=0x7f08002a;
        public static final int easySizeSpinner=0x7f080029;
        public static final int editTextHeight=0x7f08000a;
        public static final int editTextWidth=0x7f080008;
        public static final int flipper=0x7f080026;
        public static final int fullVerLink=0x7f080022;
        public static final int fullVersion=0x7f080036;
        public static final int help1=0x7f080034;
        public static final int help2=0x7f080035;
        public static final int image=0x7f080003;
        public static final int imageView1=0x7f080007;
        public static final int imageView2=0x7f08000b;
        public static final int include01=0x7f080015;
        public static final int layoutAdvanced=0x7f080028;
        public static final int layoutEasy=0x7f080027;
        public static final int linearLayout1=0x7f080006;
        public static final int linearLayout2=0x7f08000c;
        public static final int list_text=0x7f080001;
        public static final int okButton=0x7f08000e;
        public static final int outputDirTextView=0x7f080016;
        public static final int separator=0x7f080002;
        public static final int showOptionsDialogCheckBox=0x7f080014;
        public static final int shrunkButton=0x7f080032;
        public static final int text=0x7f080004;
        public static final int textView1=0x7f080009;
        public static final int textView2=0x7f080012;
        public static final int version=0x7f080000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_item=0x7f030001;
        public static final int activity_item_small=0x7f030002;
        public static final int blank=0x7f030003;
        public static final int customsize=0x7f030004;
        public static final int help1=0x7f030005;
        public static final int help2=0x7f030006;
        public static final int main_advanced=0x7f030007;
        public static final int main_base=0x7f030008;
        public static final int main_easy=0x7f030009;
        public static final int saveoption=0x7f03000a;
        public static final int saveoptionwindow=0x7f03000b;
        public static final int shrinkoption=0x7f03000c;
    }
    public static final class anim {
        public static final int shake=0x7f040000;
        public static final int shake_cycle=0x7f040001;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
        public static final int mainmenu_unused=0x7f070001;
    }
    public static final class string {
        public static final int about_title_author=0x7f060036;
        public static final int about_title_build_version=0x7f060037;
        public static final int about_title_contributors=0x7f060038;
        public static final int aboue_button_detail=0x7f06003a;
        public static final int aboue_button_share=0x7f060039;
        public static final int app_name=0x7f060000;
        public static final int app_name_lite=0x7f060001;
        public static final int attach_select_app=0x7f06002b;
        public static final int choose_app_to_choose_image=0x7f060017;
        public static final int choose_app_to_send_multiple_images_to=0x7f060019;
        public static final int choose_app_to_send_single_image_to=0x7f060018;
        public static final int choose_label=0x7f060005;
        public static final int choose_quality=0x7f06000f;
        public static final int cropping_not_supported=0x7f06002c;
        public static final int custom_cancel=0x7f06000b;
        public static final int custom_ok=0x7f06000a;
        public static final int custom_size=0x7f060009;
        public static final int delete_all_images=0x7f06001c;
        public static final int delete_cancel=0x7f06001f;
        public static final int delete_confirm=0x7f06001d;
        public static final int delete_days=0x7f06001b;
        public static final int delete_ok=0x7f06001e;
        public static final int deleting_now=0x7f060020;
        public static final int filename_label=0x7f060010;
        public static final int files_deleted=0x7f060021;
        public static final int full_ver_label=0x7f06002f;
        public static final int fullverlink=0x7f06000c;
        public static final int group_defaultApps=0x7f060016;
        public static final int group_deletion=0x7f06001a;
        public static final int group_options=0x7f06000d;
        public static final int group_outputdir=0x7f060014;
        public static final int group_size=0x7f060004;
        public static final int help1_open_image_in_gallery=0x7f060030;
        public static final int help1_share_to_image_shrink=0x7f060031;
        public static final int help2_choose_attach_file=0x7f060032;
        public static final int help2_choose_gallery=0x7f060034;
        public static final int help2_choose_image_shrink=0x7f060033;
        public static final int help2_select_image=0x7f060035;
        public static final int how_to_get_help=0x7f06002d;
        public static final int keep_all_exif=0x7f060011;
        public static final int keep_datetime=0x7f060013;
        public static final int keep_gps=0x7f060012;
        public static final int mode_advanced=0x7f060003;
        public static final int mode_easy=0x7f060002;
        public static final int multiple_image_shrinking_is_for_full_ver_only=0x7f06002e;
        public static final int nomemory_smaller_size=0x7f06003b;
        public static final int outputDir=0x7f060015;
        public static final int reduced_size=0x7f060028;
        public static final int sendto_title1=0x7f060029;
        public static final int sendto_title2=0x7f06002a;
        public static final int shrink_cancel=0x7f060026;
        public static final int shrink_ok=0x7f060025;
        public static final int shrinking_now=0x7f060027;
        public static final int should_show_options_dialog=0x7f06000e;
        public static final int should_show_options_dialog2=0x7f060022;
        public static final int size_ask_always=0x7f060006;
        public static final int size_custom=0x7f060007;
        public static final int size_option_untouched=0x7f060023;
        public static final int size_prompt=0x7f060008;
        public static final int window_title_options=0x7f060024;
        public static final int window_title_size=0x7f06003c;
    }
}
