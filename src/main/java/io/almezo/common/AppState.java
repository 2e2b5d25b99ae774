/*
 * Holds process-wide state as public static fields that other classes read and assign directly,
 * with no instances and no synchronization: the signed-in user and shop, token and location ids,
 * payment type labels, service and share URLs, and image size suffixes. Fields start unset or at
 * fixed defaults and keep whatever value was last written until the process ends.
 */
package io.almezo.common;

import io.almezo.models.Shop;
import io.almezo.models.User;

public class AppState {

    public static User User;
    public static Shop Shop;
    public static String QR_NAME;
    public static String INVITE_NAME;
    public static String Token;
    public static String Username;
    public static String CityID;
    /**
     * Basket.SaveToNative uses MarketID as the SharedPreferences key for the serialized basket, so
     * each market id stores its own basket and changing the id writes under a different key.
     */
    public static String MarketID;
    public static String OldMarketID;
    public static String PHONE_MODEL;
    public static String CachePath;
    public static String OrderID;
    public static String[] ProductServiceStr;

    public static String RechargePrompt = "";
    public static boolean IsLoggedIn;

    public static final String MD5_KEY = "YOUR_MD5_KEY";



    public static String UserWithdraw = "";

    public static String PAY_TYPE_WEIXIN = "WeiXin";
    public static String PAY_TYPE_ALIPAY = "Alipay";
    public static String ServicePhone = "4000000000";
    public static String InviteTitle = "快来领取阡陌币新人福利!首次下单即可使用!";
    public static String InvitePicture = "";

    /**
     * BASE_URL starts equal to BASE_URL_RElEASE; nothing in this class switches it to
     * BASE_URL_TEST when isDebug changes.
     */
    public static String BASE_URL = "https://api.shop.example";
    public static String BASE_URL_TEST = "https://apitest.shop.example";
    public static String BASE_URL_RElEASE = "https://api.shop.example";
    public static boolean isDebug = false;
    public static String PART_PRODUCT_SERVICE_URL = "https://www.shop.example/school/servicedetail.html";

    //正式分享跳转数据
    public static final String PART_SHARE_HEAD_URL = "https://h5.shop.example/auth/phonesignup?mobile=";
    public static final String PART_SHARE_PRODUCT_URL = "https://www.shop.example/school/shareproduct.html";
    /**
     * PART_SHARE_HEAD_URL, PART_URL_QRCODE_HEAD and the H5 and mini-program product prefixes end
     * at an open value or path, so callers complete them by appending a mobile number or product
     * id.
     */
    public static final String PART_URL_QRCODE_HEAD = "https://www.shop.example/school/myqr.html?mobile=";
    public static final String PART_SHARE_URL = "https://www.shop.example/school/sharerulenew.html";
    public static final String URL_KFBZ = "https://www.shop.example/school/help/help.html";
    public static final String PART_MONEY_RULE = "https://www.shop.example/school/theruleofmoney.html";
    public static final String PART_QMB_RULE = "https://www.shop.example/school/pointrule.html";
    public static final String URL_REDPACKET = "https://www.shop.example/school/redbag.html";
    public static final String PART_SHARE_PRODUCT_URL_H5 = "https://h5.shop.example/product/";
    public static final String PART_SHARE_PRODUCT_PATH_MINI = "pages/product/product?id=";
    public static String VX_Mini_ProgramObjectUserName = "YOUR_MINI_PROGRAM_ID";
    public static String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String PART_SHARE_HEAD_URL_WITH_TIMELINE = "https://www.shop.example/downloadschool.html";

    public static int Version = 0;
    public static int COMPOSE_NUM = 2;

    // 服务器自动截切图片尺寸标识
    public static String PICTURE_SMALL = "@!small";
    public static String PICTURE_SMALL_MID = "@!smallMid";
    public static String PICTURE_MID = "@!mid";
    public static String PICTURE_BIG = "@!big";

    public static String ON_PAUSE_TIME = "OnPauseTime";

}
