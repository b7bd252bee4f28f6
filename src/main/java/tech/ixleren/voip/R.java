package tech.ixleren.voip;

public final class R {
    public static final class mipmap { public static final int ic_najat_voip = 2130968576; }

    public static final class drawable {
        public static final int ixleren_logo = 2130837504;
        public static final int dialog_rounded_dark = 2130837505;
        public static final int dialog_rounded_light = 2130837506;
        public static final int ic_add_caller = 2130837507;
        public static final int ic_caller = 2130837508;
        public static final int ic_end_call = 2130837509;
        public static final int ic_eye = 2130837510;
        public static final int ic_eye_off = 2130837511;
        public static final int ic_logout = 2130837512;
        public static final int ic_mic = 2130837513;
        public static final int ic_mic_off = 2130837514;
        public static final int ic_moon = 2130837515;
        public static final int ic_pause = 2130837516;
        public static final int ic_play = 2130837517;
        public static final int ic_profile = 2130837518;
        public static final int ic_settings = 2130837519;
        public static final int ic_speaker = 2130837520;
        public static final int ic_star = 2130837521;
        public static final int ic_sun = 2130837522;
        public static final int ic_transfer = 2130837523;
        public static final int ic_unblock = 2130837524;
        public static final int najat_phone_badge = 2130837525;
        public static final int najat_voip_foreground = 2130837526;
        public static final int najat_voip_logo = 2130837527;
    }

    public static final class string {
        public static final int linphone_sdk_branch = 2131034112;
        public static final int linphone_sdk_version = 2131034113;
    }

    public static final class style {
        public static final int NajatDarkTheme = 2131099648;
        public static final int NajatRoundedDialog = 2131099649;
        public static final int NajatRoundedDialogDark = 2131099650;
        public static final int NajatTheme = 2131099651;
        public static final int NajatWindowMotion = 2131099652;
    }

    public static final class anim { public static final int najat_reveal = 2130771968; }
    public static final class font { public static final int cairo = 2130903040; }
}
