package com.meltalia.pos;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700e2;

        public static int splashscreen_logo = 0x7f07014c;

        public static int rn_edit_text_material = 0x7f07014a;

        public static int node_modules_exporouter_assets_unmatched = 0x7f070138;

        public static int node_modules_exporouter_assets_sitemap = 0x7f070137;

        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f070136;

        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f070135;

        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f070134;

        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f070133;

        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f070132;

        public static int node_modules_exporouter_assets_pkg = 0x7f070131;

        public static int node_modules_exporouter_assets_forward = 0x7f070130;

        public static int node_modules_exporouter_assets_file = 0x7f07012f;

        public static int node_modules_exporouter_assets_error = 0x7f07012e;

        public static int node_modules_exporouter_assets_checkmark = 0x7f07012d;

        public static int node_modules_exporouter_assets_arrow_right = 0x7f07012c;

        public static int node_modules_exporouter_assets_arrow_down = 0x7f07012b;

        public static int assets_tpv_item38 = 0x7f0700ae;

        public static int assets_tpv_item37 = 0x7f0700ad;

        public static int assets_tpv_item36 = 0x7f0700ac;

        public static int assets_tpv_item35 = 0x7f0700ab;

        public static int assets_tpv_item34 = 0x7f0700aa;

        public static int assets_tpv_item33 = 0x7f0700a9;

        public static int assets_tpv_item31 = 0x7f0700a8;

        public static int assets_tpv_item30 = 0x7f0700a7;

        public static int assets_tpv_item29 = 0x7f0700a6;

        public static int assets_tpv_item28 = 0x7f0700a5;

        public static int assets_tpv_item27 = 0x7f0700a4;

        public static int assets_tpv_item26 = 0x7f0700a3;

        public static int assets_tpv_item25 = 0x7f0700a2;

        public static int assets_tpv_item24 = 0x7f0700a1;

        public static int assets_tpv_item23 = 0x7f0700a0;

        public static int assets_tpv_item22 = 0x7f07009f;

        public static int assets_tpv_item21 = 0x7f07009e;

        public static int assets_tpv_item20 = 0x7f07009d;

        public static int assets_tpv_item19 = 0x7f07009c;

        public static int assets_tpv_item18 = 0x7f07009b;

        public static int assets_tpv_item17 = 0x7f07009a;

        public static int assets_tpv_item16 = 0x7f070099;

        public static int assets_tpv_item15 = 0x7f070098;

        public static int assets_tpv_item14 = 0x7f070097;

        public static int assets_tpv_item13 = 0x7f070096;

        public static int assets_tpv_item12 = 0x7f070095;

        public static int assets_tpv_item11 = 0x7f070094;

        public static int assets_tpv_item10 = 0x7f070093;

        public static int assets_tpv_item09 = 0x7f070092;

        public static int assets_tpv_item08 = 0x7f070091;

        public static int assets_tpv_item07 = 0x7f070090;

        public static int assets_tpv_item06 = 0x7f07008f;

        public static int assets_tpv_item05 = 0x7f07008e;

        public static int assets_tpv_item04 = 0x7f07008d;

        public static int assets_tpv_item03 = 0x7f07008c;

        public static int assets_tpv_item02 = 0x7f07008b;

        public static int assets_tpv_item01 = 0x7f07008a;

        public static int assets_tpv_item00 = 0x7f070089;

        public static int assets_photos_water = 0x7f070087;

        public static int assets_photos_wine = 0x7f070088;

        public static int assets_photos_tapas = 0x7f070086;

        public static int assets_photos_salad = 0x7f070085;

        public static int assets_photos_pizza = 0x7f070084;

        public static int assets_photos_pasta = 0x7f070083;

        public static int assets_photos_orange = 0x7f070082;

        public static int assets_photos_lemon = 0x7f070081;

        public static int assets_photos_dessert = 0x7f070080;

        public static int assets_photos_cola = 0x7f07007f;

        public static int assets_photos_coffee = 0x7f07007e;

        public static int assets_photos_cocktail = 0x7f07007d;

        public static int assets_photos_burger = 0x7f07007c;

        public static int assets_photos_bread = 0x7f07007b;

        public static int assets_photos_beer = 0x7f07007a;

        public static int assets_brand_tpvsaforlogo = 0x7f070079;

        public static int assets_brand_saforposmarcaoscuro = 0x7f070078;

        public static int assets_brand_saforposmarcaclaro = 0x7f070077;
    }

    public static final class raw {
        private raw() {}

        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f0f0004;

        public static int keep = 0x7f0f0003;

        public static int assets_generated_reporteditor = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int react_native_dev_server_ip = 0x7f100142;

        public static int expo_system_ui_user_interface_style = 0x7f100072;

        public static int expo_splash_screen_resize_mode = 0x7f100071;

        public static int app_name = 0x7f10001f;
    }

    public static final class color {
        private color() {}

        public static int splashscreen_background = 0x7f0503bb;

        public static int iconBackground = 0x7f050071;

        public static int colorPrimary = 0x7f050035;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 0x7f110265;

        public static int AppTheme = 0x7f11000d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_round = 0x7f0d0002;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f090048;
    }
}
