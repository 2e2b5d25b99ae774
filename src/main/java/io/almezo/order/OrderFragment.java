/*
 * Holds only string constants and no behaviour. The order screens build Intents from the ACTION_
 * values and put or read Bundle entries under the ARG_ keys, so a sender and a receiver match only
 * when both use the same constant.
 */
package io.almezo.order;

/**
 * Intent actions and argument keys shared by the order screens. Each action is NAMESPACE plus a
 * suffix, so ACTION_BACK is "io.almezo.order.back". The Intent carries the string value, not the
 * constant's name.
 */
public class OrderFragment {

    /**
     * Every ACTION_ value is built from this prefix, so changing it changes every action string at
     * once.
     */
    public static final String NAMESPACE = "io.almezo.order";
    public static final String ACTION_ADDRESS = NAMESPACE + ".address";
    public static final String ACTION_WEB = NAMESPACE + ".web";
    public static final String ACTION_ALIPAY = NAMESPACE + ".Alipay";
    public static final String ACTION_WEIXIN_PAY = NAMESPACE + ".WxPay";
    public static final String ACTION_BACK = NAMESPACE + ".back";
    public static final String ACTION_LOGISTICS = NAMESPACE + ".logistics";
    public static final String ACTION_PREPAID = NAMESPACE + ".actionPrepaid";
    public static final String ACTION_PRODUCT_DETAIL = NAMESPACE + ".product.detail";
    public static final String ACTION_UPDATE_BASKET = NAMESPACE + ".update";
    public static final String ACTION_SUBMIT = NAMESPACE + ".submit";
    public static final String ACTION_HELP = NAMESPACE + ".help";
    public static final String ACTION_ORDER_GO_SHOP = NAMESPACE + ".goshop";
    public static final String ACTION_REMARK = NAMESPACE + ".remark";
    public static final String ACTION_RECHARGE = NAMESPACE + ".recharge";
    /**
     * The suffix is matched exactly as written, so any receiver should use this constant rather
     * than retype the string.
     */
    public static final String ACTION_RECHARGE_BACK = NAMESPACE + ".rechargeBback";
    public static final String ACTION_PAY_SUCCESS = NAMESPACE + ".pay.success";
    public static final String ACTION_REDPACKET = NAMESPACE + ".redPacket";
    public static final String ACTION_GO_MAIN = NAMESPACE + ".goMain";
    public static final String ACTION_GALLERY = NAMESPACE + ".gallery";
    public static final String ACTION_MAP = NAMESPACE + ".map";
    public static final String ACTION_PHONE = NAMESPACE + ".phone";

    /**
     * Argument keys are bare names with no NAMESPACE prefix.
     */
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ARG_LOGISTICS_NUMBER = "LogisticsNumber";
    public static final String ARG_SHOP_ID = "ShopID";
    public static final String ARG_COMPANY_NAME = "CompanyName";
    public static final String ARG_ORDER_ID = "OrderID";
    public static final String ARG_ORDER_TAG = "OrderTAG";
    /**
     * The stored key is "PayType", so an entry written under this constant is found only by a read
     * under "PayType", not under a literal "IsBasket" key.
     */
    public static final String ARG_IS_BASKET = "PayType";

    public static final String ARG_MAP_URL = "MapUrl";
    public static final String ARG_PHONE = "Phone";
}
