/*
 * Holds the request codes compared in activity results, the server endpoints built from one base
 * address, and the product ids used for in-app purchases.
 */
package com.zaltetec.cards.churches;

public class AppConst {
    public static final int SIGN_IN = 0;
    public static final int GOOGLE_SIGN_IN = 1;
    public static final int GET_INFO = 2;
    public static final int MAKE_SUBS = 3;
    public static final int MAKE_ADS_REMOVE = 4;

    // The server's address: the system property "churches.server" points runs at another one
    static final String url = System.getProperty("churches.server", "https://files.example");
    /**
     * Each endpoint appends a script path to url, so changing the base moves all six together.
     */
    static final String url_pict = url + "/getpict.php";
    static final String url_pict_array = url + "/cat_view.php";
    static final String url_channels = url + "/channels_list.php";
    static final String url_promo_codes = url + "/promo-codes.php";
    static final String url_survey = url + "/survey.php";
    static final String url_likes = url + "/likes.php";

    static final String inapp_ad_remove = "ad_remove";
    static final String inapp_full_version = "t_17";
}
