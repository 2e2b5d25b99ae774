/*
 * Wraps the app's HTTP API in one shared Volley client. Each public method builds an endpoint URL
 * (a path plus query flags such as expand, select, offset, limit and orderBy) or a payload object,
 * then passes it to one of four private senders. Those senders append the version and phoneModel
 * query parameters, add a token header and an md5 header, and queue a GsonRequest that decodes the
 * reply into the requested model class. The md5 is computed over the final URL (and, for POST, the
 * JSON body) plus a salt. Results arrive asynchronously through AlmezoApiHandler: onSuccess gets
 * the HTTP status and object, onFailure gets the status (0 when no response came back) and the raw
 * error body. Shared state is static: the singleton, the context saved when it was built, the Gson
 * instance, and the AppState session values, which are read at send time.
 */
package io.almezo.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.almezo.common.AppState;
import io.almezo.common.HttpUtil;
import io.almezo.common.util.Md5;
import io.almezo.models.AdList;
import io.almezo.models.Address;
import io.almezo.models.AddressList;
import io.almezo.models.AlipaySign;
import io.almezo.models.CategoryList;
import io.almezo.models.City;
import io.almezo.models.DormList;
import io.almezo.models.Fare;
import io.almezo.models.FeedBack;
import io.almezo.models.FlowsList;
import io.almezo.models.FullDownList;
import io.almezo.models.IntegralList;
import io.almezo.models.InviterList;
import io.almezo.models.KnowledgeList;
import io.almezo.models.LoginModel;
import io.almezo.models.LogisticsList;
import io.almezo.models.MarketList;
import io.almezo.models.NewOrderProductList;
import io.almezo.models.OpenProvinceList;
import io.almezo.models.Order;
import io.almezo.models.OrderCount;
import io.almezo.models.OrderList;
import io.almezo.models.OrderRemarkList;
import io.almezo.models.OrderResult;
import io.almezo.models.PostModel;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.ProductSku;
import io.almezo.models.ProvinceList;
import io.almezo.models.RechargeList;
import io.almezo.models.RedPacketCount;
import io.almezo.models.RedPacketList;
import io.almezo.models.RegisterModel;
import io.almezo.models.Result;
import io.almezo.models.SchoolList;
import io.almezo.models.SectionList;
import io.almezo.models.Shop;
import io.almezo.models.ShopList;
import io.almezo.models.ShopPreference;
import io.almezo.models.ShopPreferenceList;
import io.almezo.models.SysSet;
import io.almezo.models.TagList;
import io.almezo.models.User;
import io.almezo.models.UserClass;
import io.almezo.models.Version;
import io.almezo.models.WeiXinPaySign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class AlmezoVolleyClient {
    /**
     * Every debug log of URLs, bodies and replies in this class is gated on this flag, so release
     * builds log none of them here.
     */
    private static final boolean DEBUG = io.almezo.schoolandroid.BuildConfig.DEBUG;


    /**
     * Static, and set only when the singleton is first built; later with() calls never replace it.
     * This is the context every error path passes to HttpUtil.showFailureHint.
     */
    private static Context mCtx;
    private RequestQueue mRequestQueue;

    public static final String TAG = "AlmezoVolleyClient";

    /**
     * Private, so instances come only from with(). It builds the request queue at once, so the
     * senders can add to mRequestQueue directly.
     */
    private AlmezoVolleyClient(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
    }
    private static AlmezoVolleyClient mInstance;
    /**
     * Lazily creates the shared instance from the fragment's application context. The fragment
     * must be attached, because getContext() is read on the first call. Once the instance exists,
     * the argument is ignored.
     */
    public static synchronized AlmezoVolleyClient with(Fragment fragment) {
        if (mInstance == null) {
            mInstance = new AlmezoVolleyClient(fragment.getContext().getApplicationContext());
        }
        return mInstance;
    }
    /**
     * Unlike the fragment overload, this stores the given context in the static field exactly as
     * passed; only the queue is built from its application context. Synchronized like the other
     * overload, so two threads cannot each create an instance.
     */
    public static synchronized AlmezoVolleyClient with(Context context) {
        if (mInstance == null) {
            mInstance = new AlmezoVolleyClient(context);
        }
        return mInstance;
    }
    /**
     * Creates the Volley queue on first call. Every request in this class, including images, goes
     * into this one queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void cancelAll(){
        if (mRequestQueue != null) {
            // 取消所有的请求
            mRequestQueue.cancelAll(null);
        }
    }

    // Salt appended to the signed string for the "md5" header
    private static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

    /**
     * All endpoint constants are fixed when the class loads, so AppState.BASE_URL must already
     * hold its final value by then.
     */
    private static final String BASE_URL = AppState.BASE_URL;
    private static final String PROVINCE_URL = BASE_URL +"/province";
    private static final String USER_URL = BASE_URL + "/user";
    private static final String PRODUCT_URL = BASE_URL + "/product";
    private static final String SHOP_URL = BASE_URL + "/shop";
    private static final String ADDRESS_URL = BASE_URL + "/address";
    private static final String AREA_URL = BASE_URL + "/area";
    private static final String SCHOOL_URL = BASE_URL + "/school";
    private static final String GEOCODE_URL = BASE_URL + "/sys/openCity";
    private static final String VERSION_URL = BASE_URL + "/sys/version/android";
    private static final String REGISTER_URL = BASE_URL + "/acc/reg";
    private static final String PHONE_CODE_URL = BASE_URL + "/acc/code";
    private static final String FORGET_URL = BASE_URL + "/acc/password";
    private static final String ORDER_URL = BASE_URL + "/order";
    private static final String SHOPPREFERENCE_URL = BASE_URL + "/shopPreference";
    private static final String MAIN_ORDER_URL = BASE_URL + "/mainOrder";
    /**
     * Used only to turn request payloads into JSON, with dates written as "yyyy-MM-dd HH:mm:ss".
     * It is built without serializeNulls, so null fields of a payload are left out of the body.
     */
    private static Gson gson =  new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private boolean isLoading = false;


    public void getRedPacketCount(AlmezoApiHandler<RedPacketCount> handler) {
        String url = USER_URL + "/redBag/count";
        get(url, handler, RedPacketCount.class);
    }
    /**
     * The price goes through double's string form. For example, 12.5 becomes "price=12.5" and 10
     * becomes "price=10.0".
     */
    public void getPrePayRedPacketCount(double price, AlmezoApiHandler<RedPacketCount> handler) {
        String url = USER_URL + "/redBag/available?price=" + price;
        get(url, handler, RedPacketCount.class);
    }
    /**
     * Offset and limit are sent only when positive, so 0 lets the server choose. Example: type
     * "1", offset 0, limit 20 gives "/user/redBags?state=1&limit=20", and get() then adds
     * "&version=…".
     */
    public void getRedPacketList(String type, int offset, int limit, AlmezoApiHandler<RedPacketList> handler ) {
        String url = BASE_URL + "/user/redBags?state="+type;
        if (offset > 0) url += "&offset=" + offset;
        if (limit > 0) url += "&limit=" +limit;

        get(url, handler, RedPacketList.class);
    }
    public void getNewRedPacketList(AlmezoApiHandler<RedPacketList> handler){
        String url = BASE_URL + "/user/redBag/show";

        get(url,handler,RedPacketList.class);
    }
    public void getFullDownList(AlmezoApiHandler<FullDownList> handler){
        String url = BASE_URL + "/sys/fullDown";

        get(url,handler,FullDownList.class);
    }

    public void getEarningCount(AlmezoApiHandler<Result> handler) {
        String url = USER_URL + "/flowCount";
        get(url, handler, Result.class);
    }
    public void getUserOrderCount(AlmezoApiHandler<OrderCount> handler) {
        String url = USER_URL + "/order/num";
        get(url, handler, OrderCount.class);
    }

    /**
     * With no offset the URL has no query yet, so get() opens one with "?version=". With offset 40
     * it is "/user/invites?offset=40", and get() continues with "&".
     */
    public void getInvitedList(final int offset, AlmezoApiHandler<InviterList> handler) {
        String url = USER_URL + "/invites";
        if (offset > 0) url += "?offset=" + offset;


        get(url, handler, InviterList.class);
    }
    public void getflowsList(final int offset,AlmezoApiHandler<FlowsList> handler){
        String url = USER_URL + "/flows";
        if(offset > 0) url += "?offset=" + offset;

        get(url,handler,FlowsList.class);
    }

    /**
     * Posts the whole User object to the user path; only its non-null fields reach the body.
     */
    public void setAlipayAccount(final User post, AlmezoApiHandler<User> hadler) {
        String url = USER_URL;
        post(url, post, hadler, User.class);
    }

    public void actionWithdraw(final Result post, AlmezoApiHandler<Result> hadler) {
        String url = USER_URL + "/flow";
        post(url, post, hadler, Result.class);
    }

    public void getRechargeList( AlmezoApiHandler<RechargeList> handler){
        String url = BASE_URL + "/sys/recharge";
        get(url,handler,RechargeList.class);
    }

    /**
     * The phone goes in the query and the payload is null. Gson renders null as the text "null",
     * which becomes both the body and part of the signed string.
     */
    public void existPhone(String phone,AlmezoApiHandler<Result> handler){
        String url = BASE_URL + "/acc/phoneExist?phone="+phone;
        post(url,null,handler,Result.class);
    }

    public void  creatRechargeOrder(Order post,AlmezoApiHandler<Order> hadler){
        String url = BASE_URL + "/mainOrder/recharge";
        post(url,post,hadler,Order.class);
    }

    /**
     * The code is joined into the query without encoding, so it must already be URL-safe.
     */
    public void rechargeByCoupon(String code,AlmezoApiHandler<Result> hadler){
        String url = USER_URL + "/coupon?code="+code;
        post(url,null,hadler,Result.class);
    }

    public void actionApplication(final PostModel post,AlmezoApiHandler<Result> hadler){
        String url = USER_URL +"/application";
        post(url,post,hadler,Result.class);
    }
    /**
     * Posts the RegisterModel as the caller built it and decodes the reply into the same type.
     */
    public void register(RegisterModel payload, AlmezoApiHandler<RegisterModel> handler) {
        String url = REGISTER_URL;
        post(url, payload, handler, RegisterModel.class);
    }

    /**
     * Password login; the reply's token is what later calls send.
     */
    public void login(String username, String password, AlmezoApiHandler<LoginModel> handler) {
        LoginModel payload = new LoginModel();
        payload.username = username;
        payload.password = password;
        // Goes through post(), so the token header carries whatever AppState.Token holds before
        // login, possibly null.
        post(BASE_URL + "/acc/login", payload, handler, LoginModel.class);
    }

    /**
     * Login with the SMS code from getPhoneCode; the server creates the account if the number is
     * new and then answers jf > 0.
     */
    public void loginForCode(String username, String code, AlmezoApiHandler<LoginModel> handler) {
        // Carries the SMS code in place of a password. Only username and code are set, so with
        // Gson skipping nulls the body holds just those plus any non-null defaults of LoginModel.
        LoginModel payload = new LoginModel();
        payload.username = username;
        payload.code = code;
        post(BASE_URL + "/acc/login/code", payload, handler, LoginModel.class);
    }

    /**
     * Checks an inviter's phone through the query with a null body; the reply is decoded as a
     * RegisterModel.
     */
    public void checkInitePhone(String phone,AlmezoApiHandler<RegisterModel> handler){
        String url = BASE_URL + "/acc/inviteExist?invitePhone="+phone;
        post(url,null,handler,RegisterModel.class);
    }
    /**
     * Sends the new password twice, as password and confirmPassword, so both fields always match
     * in requests built here.
     */
    public void forget(String phone, String passwd, String code, AlmezoApiHandler<RegisterModel> handler) {
        String url = FORGET_URL;
        RegisterModel payload = new RegisterModel();
        payload.username = phone;
        payload.password = passwd;
        payload.confirmPassword = passwd;
        payload.code = code;
        post(url, payload, handler, RegisterModel.class);
    }
    /**
     * The only caller of getWithOutToken, so this request never carries a token header and can be
     * sent with no session.
     */
    public void getPhoneCode(String phone, AlmezoApiHandler<RegisterModel> handler) {
        String url = PHONE_CODE_URL + "?phone=" + phone;
        getWithOutToken(url, handler, RegisterModel.class);
    }

    public void getVersion(AlmezoApiHandler<Version> handler) {
        String url = VERSION_URL;

        get(url, handler, Version.class);
    }

    /**
     * Latitude and longitude arrive as strings and are joined into the query unencoded.
     */
    public void getGeocode(String lat, String lng, AlmezoApiHandler<City> handler) {
        String url = GEOCODE_URL +
                "?lat=" + lat + "&lng=" + lng;

        get(url, handler, City.class);
    }

    public void getOpenProvinceList(AlmezoApiHandler<OpenProvinceList> handler) {
        String url = BASE_URL + "/opencity/provinceList";

        get(url, handler, OpenProvinceList.class);
    }


    public void getTags(String marketID, AlmezoApiHandler<TagList> handler) {
        String url = BASE_URL + "/market/" + marketID+"/tags";

        get(url, handler, TagList.class);

    }

    /**
     * The expand and select flags are always present, so offset and limit can always be joined
     * with "&". Example: offset 0, limit 10 gives
     * "/categorys?expand=asset&select=*,asset.*&limit=10".
     */
    public void getCategories(String marketId, int offset, int limit, AlmezoApiHandler<CategoryList> handler) {
        String url = BASE_URL + "/market/" + marketId + "/categorys";
        String parameter = "?expand=asset&select=*,asset.*";
        if (offset > 0) parameter += "&offset=" + offset;
        if (limit > 0) parameter += "&limit=" + limit;
        url += parameter;

        get(url, handler, CategoryList.class);
    }
    /**
     * Fetches a payment signature for a main order by its id. The reply is parsed into AlipaySign;
     * nothing is computed locally.
     */
    public void getAlipayOrderSign(String orderId, AlmezoApiHandler<AlipaySign> handler) {
        String url = MAIN_ORDER_URL + "/" + orderId +"/sign";

        get(url, handler, AlipaySign.class);
    }

    public void getWeiXinOrderSign(String orderId, AlmezoApiHandler<WeiXinPaySign> handler) {
        String url = MAIN_ORDER_URL + "/" + orderId +"/wxSign";

        get(url, handler, WeiXinPaySign.class);
    }

    /**
     * Reads the user path with GET; updateUser posts to the same path.
     */
    public void getUserFull(AlmezoApiHandler<User> handler) {
        String url = USER_URL;

        get(url, handler, User.class);
    }
    public void getUserClass(AlmezoApiHandler<UserClass> handler) {
        String url = USER_URL+"/class";

        get(url, handler, UserClass.class);
    }

    /**
     * Every partial user update ends here: the caller-built User is posted to the user path, and
     * its null fields are dropped from the body.
     */
    public void updateUser(User payload, AlmezoApiHandler<User> handler) {
        String url = USER_URL;

        post(url, payload, handler, User.class);
    }

    /**
     * A null assetID leaves logo unset, so the posted User then carries none of the fields this
     * method sets.
     */
    public void updateUserAsset(String assetID, AlmezoApiHandler<User> handler) {
        User payload = new User();
        if (assetID != null) payload.logo = assetID;

        updateUser(payload, handler);
    }

    /**
     * Builds a fresh User with only nickname set. Since Gson drops null fields, the body names
     * just nickname and whatever is non-null in a new User.
     */
    public void updateUserNickname(String nickname, AlmezoApiHandler<User> handler) {
        User payload = new User();
        payload.nickname = nickname;

        updateUser(payload, handler);
    }


    public void getDormsBySchoolID(String schoolId, AlmezoApiHandler<DormList> handler) {
        String url = SCHOOL_URL + "/" + schoolId + "/dorms";

        get(url, handler, DormList.class);
    }


    public void getSchoolsByAreaID(String areaId, AlmezoApiHandler<SchoolList> handler) {
        String url = AREA_URL + "/" + areaId + "/schools";

        get(url, handler, SchoolList.class);
    }

    /**
     * The expand list pulls the nested province, city, area, school and dorm objects in one call,
     * and select asks for all of their fields.
     */
    public void getAddressByID(String addressId, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressId;
        String parameter = "?expand=province,city,area,school,dorm&select=*,province.*,city.*,area.*,school.*,dorm.*";
        url += parameter;

        get(url, handler, Address.class);
    }

    public void getUserAddresses(AlmezoApiHandler<AddressList> handler) {
        String url = USER_URL + "/addresss" ;

        get(url, handler, AddressList.class);
    }
    public void getAllProvince(AlmezoApiHandler<ProvinceList> hadnler){
        String url = PROVINCE_URL + "/list";
        get(url,hadnler,ProvinceList.class);
    }

    public void getDefaultAddress(AlmezoApiHandler<Address> handler) {
        String url = USER_URL + "/address/default";

        get(url, handler, Address.class);
    }

    /**
     * Creates an address by posting to the collection path; updateAddress posts to the same path
     * with the id appended.
     */
    public void addAddress(Address payload, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL ;

        post(url, payload, handler, Address.class);
    }

    public void updateAddress(String addressId, Address payload, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressId;

        post(url, payload, handler, Address.class);
    }

    /**
     * Goes through delete(), the only DELETE sender; the reply is still parsed as an Address.
     */
    public void deleteAddress(String addressId, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressId;

        delete(url, handler, Address.class);
    }

    /**
     * The default is marked both by the path suffix and by the isDefault flag, which is the only
     * field set in the payload.
     */
    public void setDefaultAddress(String addressId, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressId + "/default";

        Address payload = new Address();
        payload.isDefault = true;

        post(url, payload, handler, Address.class);
    }

    /**
     * Confirms an order with a null payload, which is sent and signed as "null".
     */
    public void checkOrder(String orderId,AlmezoApiHandler<Result > hadler){
        String url = ORDER_URL + "/" +orderId +"/confirm";
        post(url,null,hadler,Result.class);
    }

    public void postRemark(String orderId,OrderRemarkList payload,AlmezoApiHandler<Result> handler) {
        String url = ORDER_URL + "/" + orderId + "/review";

        post(url, payload, handler, Result.class);
    }

    /**
     * Both ids go into the path and query unencoded.
     */
    public void getFareByAddress(String marketId, String addressId, AlmezoApiHandler<Fare> handler) {
        String url = BASE_URL + "/market/" + marketId + "/fare?addressId=" + addressId;

        get(url, handler, Fare.class);
    }

    public void getShop(String shopId, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopId;

        get(url, handler, Shop.class);
    }

    /**
     * A GET on the shop's browse path; the reply is parsed as a Shop.
     */
    public void addShopBrowse(String shopId, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopId + "/browse";

        get(url, handler, Shop.class);
    }

    /**
     * The four coordinates bound a lat/lng box and go in as strings, followed by expand flags for
     * the logo and banner assets.
     */
    public void getMapShops(String lowLat, String lowLng, String upLat, String upLng, AlmezoApiHandler<ShopList> handler) {
        String url = SHOP_URL + "/random?";
        url += "lowLat=" + lowLat + "&lowLng=" + lowLng + "&upLat=" + upLat + "&upLng=" + upLng;
        url += "&expand=logoAsset,bannerAsset&select=*,logoAsset.*,bannerAsset.*";

        get(url, handler, ShopList.class);
    }

    /**
     * The shop is identified by nesting a Shop with only apiId set inside the preference.
     * moveVipTop differs: it sets ApiID on the preference itself.
     */
    public void cancelFavShop(String ShopApiID, AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOPPREFERENCE_URL + "/cancel";

        ShopPreference pref = new ShopPreference();
        pref.shop = new Shop();
        pref.shop.apiId = ShopApiID;

        post(url, pref, handler, ShopPreference.class);
    }

    /**
     * One call returns the product with its category, shelf and shop expanded.
     */
    public void getProduct(String productID, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID;
        String parameter = "?expand=productCategory,shelf,shop";
        parameter += "&select=*,productCategory.*,shelf.*,shop.*";
        url += parameter;

        get(url, handler, Product.class);
    }

    public void getProductReviews(String productId, int offset, AlmezoApiHandler<OrderRemarkList> handler) {
        String url = PRODUCT_URL + "/" + productId + "/reviews";
        String parameters = "?expand=user,reply&select=*,user.*,reply.*";
        if (offset > 0) parameters += "&offset=" + offset;
        url += parameters;

        get(url, handler, OrderRemarkList.class);
    }

    /**
     * The URL ends in "?" followed by expand, so the optional offset is joined with "&". Offset 0
     * adds nothing.
     */
    public void getShopProducts(String shopId, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = SHOP_URL + "/" + shopId + "/products?";
        url += "expand=productCategory,shop";
        url += "&select=*,productCategory.*,shop.*";
        String parameter = "";
        if (offset > 0) parameter += "&offset=" + offset;
        url += parameter;

        get(url, handler, ProductList.class);
    }

    public void getTryMoreProducts(String productId, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = PRODUCT_URL + "/" + productId + "/nearProducts?";
        url += "expand=productCategory,shop";
        url += "&select=*,productCategory.*,shop.*";
        String parameter = "";
        if (offset > 0) parameter += "&offset=" + offset;
        url += parameter;

        get(url, handler, ProductList.class);
    }

    public void getHotProducts(String marketID, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/market/" + marketID + "/hot/products";
        String parameter = "?expand=asset,shop";
        parameter += "&select=*,asset.*,shop.*";
        url += parameter;

        get(url, handler, ProductList.class);

    }
    /**
     * Expands shop, user and courierCompany so the order detail arrives with those objects filled
     * in.
     */
    public void getMainOrder(String orderId, AlmezoApiHandler<OrderResult> handler) {
        String url = MAIN_ORDER_URL + "/" + orderId;
        String parameter = "?expand=shop,user,courierCompany";
        parameter += "&select=*,shop.*,user.*,courierCompany.*";
        url += parameter;

        get(url, handler, OrderResult.class);
    }

    public void getLogistics(String orderId, AlmezoApiHandler<LogisticsList> handler) {
        String url = ORDER_URL + "/" + orderId + "/logistics";

        get(url, handler, LogisticsList.class);
    }

    /**
     * Creates a main order by posting the Order to the main order path. creatRechargeOrder uses
     * the same base with "/recharge" appended.
     */
    public void creatMarketOrder(Order payload,AlmezoApiHandler<Order> hadler){
        String url = MAIN_ORDER_URL;

        post(url,payload,hadler,Order.class);
    }


    /**
     * The expand/select string reaches into the shop's logo and banner assets and the user's
     * asset. The offset is added last, only when positive.
     */
    public void getUserOrderList(String type, int offset, AlmezoApiHandler<OrderList> handler) {
        String url = USER_URL + "/orders?state=" + type;
        String params = "&expand=shop,shop.logoAsset,shop.bannerAsset,asset,user,user.asset&select=*,shop.*,asset.*,user.*,shop.logoAsset.*,shop.bannerAsset.*,user.asset.*";;
        url += params;
        if (offset > 0) url += "&offset=" + offset;

        get(url, handler, OrderList.class);
    }
    public void getIntegralList(final int offset,AlmezoApiHandler<IntegralList> handler){
        String url = USER_URL + "/jfs";
        if(offset > 0) url += "?offset=" + offset;

        get(url,handler,IntegralList.class);
    }

    /**
     * The params open the query with "?", so a positive offset is joined with "&".
     */
    public void getMyVipShop(final int offset, AlmezoApiHandler<ShopPreferenceList> handler) {
        String url = USER_URL + "/favs";
        String params = "?expand=shop,shop.logoAsset,shop.bannerAsset&select=*,shop.*,shop.logoAsset.*,shop.bannerAsset.*";
        url += params;
        if (offset > 0) url += "&offset=" + offset;

        get(url, handler, ShopPreferenceList.class);
    }

    public void moveVipTop(String apiId, AlmezoApiHandler<ShopPreference> handler) {
        String url = BASE_URL + "/shopPreference/top";
        ShopPreference payload = new ShopPreference();
        payload.ApiID = apiId;

        post(url, payload, handler, ShopPreference.class);
    }

    public void getSysSet(AlmezoApiHandler<SysSet> handler) {
        String url = BASE_URL + "/sys/set";

        get(url, handler, SysSet.class);
    }

    public void getMarketAll(AlmezoApiHandler<MarketList> handler) {
        String url = BASE_URL + "/market/list";

        get(url, handler, MarketList.class);
    }

    public void getMarketListByCity(String cityID, AlmezoApiHandler<MarketList> handler) {
        String url = BASE_URL + "/openCity/" + cityID + "/markets";

        get(url, handler, MarketList.class);
    }

    public void getAdsByType(String marketID, String type, AlmezoApiHandler<AdList> handler) {
        String url = BASE_URL + "/market/" + marketID + "/ad/list?type=" + type;
        get(url, handler, AdList.class);
    }

    /**
     * Offset opens the query only when positive; otherwise get() opens it with its version
     * parameter.
     */
    public void getKnowledgeList(int offset,AlmezoApiHandler<KnowledgeList> handler){
        String url = BASE_URL + "/know/list";
        if(offset > 0){
            url+="?offset="+offset;
        }
        get(url,handler,KnowledgeList.class);
    }

    /**
     * Here expand and select come last, after the optional limit and offset. The other overload
     * orders them differently but sends the same keys, plus orderBy.
     */
    public void getMarketProductByType(String marketID, String type, int limit, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/market/" + marketID + "/home/products?type=" + type;
        if (limit > 0) {
            url += "&limit=" + limit;
        }

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        url += "&expand=shop&select=*,shop.*";
        get(url, handler, ProductList.class);
    }


    /**
     * Always sends orderBy, even when it is 0. Limit and offset are added only when positive.
     */
    public void getMarketProductByType(String marketID, String type, int limit, int offset, int orderBy, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/market/" + marketID + "/home/products?type=" + type;
        url += "&expand=shop&select=*,shop.*";
        if (limit > 0) {
            url += "&limit=" + limit;
        }

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        url += "&orderBy=" + orderBy;
        get(url, handler, ProductList.class);
    }


    /**
     * Expand is always present, so a positive offset is joined with "&".
     */
    public void getMarketLikeProducts(int offset,String marketID,AlmezoApiHandler<ProductList> handler){
        String url = BASE_URL + "/market/" + marketID + "/guess/products";
        url += "?expand=shop&select=*,shop.*";

        if(offset > 0){
            url += "&offset=" + offset;
        }
        get(url,handler,ProductList.class);

    }
    public void getSections(String marketID,AlmezoApiHandler<SectionList> handler){
        String url = BASE_URL + "/market/" + marketID + "/sections";
        get(url, handler, SectionList.class);
    }


    /**
     * The keyword is encoded with the one-argument URLEncoder, which uses the platform default
     * charset. If building the URL throws, for example on a null keyword, the exception is only
     * printed: no request is queued and the handler gets no callback.
     */
    public void getMarketProductWithSearchAndMore(String marketId, String keyword, int orderBy, int offset, AlmezoApiHandler<ProductList> handler) {
        try {
            String url = BASE_URL + "/market/" + marketId + "/list/products?keyword=" + URLEncoder.encode(keyword);
            url += "&expand=asset,shop,assets&select=*,asset.*,shop.*,assets.*";


            if (offset > 0) {
                url += "&offset=" + offset;
            }
            url += "&orderBy=" + orderBy;
            get(url, handler, ProductList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The try covers only the URL setup and queueing; any exception there is printed and the
     * handler is never called.
     */
    public void getMarketProductWithTag(String tagId, int offset, AlmezoApiHandler<ProductList> handler) {
        try {
            String url = BASE_URL + "/market/tag/" + tagId + "/products";
            url += "?expand=shop&select=*,shop.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }

            get(url, handler, ProductList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * categoryID goes into the query unencoded; orderBy is always sent and offset only when
     * positive.
     */
    public void getMarketProductWithCategory(String marketId, String categoryID, int orderBy, int offset, AlmezoApiHandler<ProductList> handler) {
        try {
            String url = BASE_URL + "/market/" + marketId + "/list/products?categoryId=" + categoryID;
            url += "&expand=shop&select=*,shop.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }

            url += "&orderBy=" + orderBy;

            get(url, handler, ProductList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The int type is sent as the orderBy parameter, and the offset only when positive.
     */
    public void getShoppeProductMoreByChannelID(String channelID, int type, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/market/channel/" + channelID + "/products?orderBy=" + type;
        url += "&expand=asset,shop,assets&select=*,asset.*,shop.*,assets.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }

        url += "&orderBy=" + type;

        get(url, handler, ProductList.class);
    }

    /**
     * orderBy is always sent; the offset only when positive.
     */
    public void getSectionProductMore(String sectionID, int orderBy, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/market/section/" + sectionID + "/products?orderBy=" + orderBy;
        url += "&expand=shop&select=*,shop.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }

        url += "&orderBy=" + orderBy;

        get(url, handler, ProductList.class);
    }

    /**
     * ids is placed in the query as given, so the caller supplies the already-joined id list.
     */
    public void getSkuListByIDs(String ids,AlmezoApiHandler<NewOrderProductList> handler){
        String url = BASE_URL + "/sku/list?ids="+ids;
        url += "&expand=asset,assets";
        url += "&select=*,asset.*,assets.*";
        get(url,handler,NewOrderProductList.class);
    }
    public void getFirstSkuByProductID(String productId, AlmezoApiHandler<ProductSku> handler) {
        String url = BASE_URL + "/sku/product/" + productId;

        get(url, handler, ProductSku.class);
    }
    public void  postFeedBack(FeedBack feedBack,AlmezoApiHandler<FeedBack> handler){
        String url = BASE_URL + "/feedback";
        post(url,feedBack,handler,FeedBack.class);
    }

    /**
     * Width and height of 0 make Volley decode the image at full size, with ARGB_8888 using four
     * bytes per pixel. This request gets no token, md5 or version parameters. On any error the
     * handler receives an empty message.
     */
    public void imageLoader(String url , final QmImageHandler<Bitmap> mhandler){
        ImageRequest imageRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        mhandler.onSuccess(response);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mhandler.onFailure("");
                    }
                });
        mRequestQueue.add(imageRequest);
    }

    /**
     * Shared GET sender. Version and phoneModel are appended before the md5 header is computed,
     * because the hash covers the exact URL the server receives. Example: "/user/flowCount"
     * becomes "/user/flowCount?version=V&phoneModel=M", and md5 is the lowercase MD5 of that
     * string followed by MD5_KEY.
     */
    private <T> void get(String url, final AlmezoApiHandler<T> handler, Class<T> classOfT) {

        HashMap<String, String> headers = new HashMap<>();
        // The token header is omitted when there is no token. post() and delete(), by contrast,
        // always add the entry.
        if (AppState.Token != null) headers.put("token", AppState.Token);
        if (url.contains("?")) {
            // Chooses "&" or "?" by whether a query already exists. phoneModel below always uses
            // "&", because version has opened the query by then.
            url += "&version=" + AppState.Version;
        } else {
            url += "?version=" + AppState.Version;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so this catch never runs.
            url +="&phoneModel=" + URLEncoder.encode(AppState.PHONE_MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (DEBUG) Log.i(TAG, "GET " + url);
        headers.put("md5", Md5.getMD5(url+MD5_KEY).toLowerCase());


        // When a response arrives, the first block below only logs. The second block decodes the
        // body with the charset from the response headers, shows it through
        // HttpUtil.showFailureHint, and then passes the status code and raw body to
        // handler.onFailure.
        final GsonRequest<T> request = new GsonRequest<>(url, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if (DEBUG)
                            android.util.Log.e(TAG, "" + error.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (DEBUG && error != null && error.getMessage() != null) {
                        android.util.Log.e(TAG, error.getMessage());
                    }
                    if (DEBUG) {
                        android.util.Log.e(TAG, "Unknown Error in Volley Request.");
                    }

                    // A failure with no HTTP response, such as a timeout or lost connection, is
                    // reported as status 0 with Volley's message.
                    handler.onFailure(0, error.getMessage());
                }

                // With a response, the callback gets the real status and body, after the failure
                // hint has been shown to the user.
                if (handler != null && error != null && error.networkResponse != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if (DEBUG)
                            android.util.Log.e(TAG, "" + error.networkResponse.statusCode + " @ " + resultStr);
                        HttpUtil.showFailureHint(mCtx,resultStr);
                        handler.onFailure(error.networkResponse.statusCode, resultStr);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        // No retries for GET requests
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The listener is attached after construction because it reads the request itself for the
        // status code and raw JSON; the final local makes that reference possible.
        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG) android.util.Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());

                if (handler != null) handler.onSuccess(request.getStatusCode(), response);
            }
        });
        // Queued only after both listeners and the retry policy are in place. Volley then runs it
        // off the main thread and, by default, delivers callbacks on the main thread.
        mRequestQueue.add(request);
    }

    /**
     * Same steps as get() except that no token header is ever added; the md5 still covers the URL
     * plus the salt.
     */
    private <T> void getWithOutToken(String url, final AlmezoApiHandler<T> handler, Class<T> classOfT) {

        HashMap<String, String> headers = new HashMap<>();
        if (url.contains("?")) {
            url += "&version=" + AppState.Version;
        } else {
            url += "?version=" + AppState.Version;
        }
        try {
            url +="&phoneModel=" + URLEncoder.encode(AppState.PHONE_MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (DEBUG) Log.i(TAG, "GET " + url);
        headers.put("md5", Md5.getMD5(url+MD5_KEY).toLowerCase());


        final GsonRequest<T> request = new GsonRequest<>(url, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if (DEBUG)
                            android.util.Log.e(TAG, "" + error.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (DEBUG && error != null && error.getMessage() != null) {
                        android.util.Log.e(TAG, error.getMessage());
                    }
                    if (DEBUG) {
                        android.util.Log.e(TAG, "Unknown Error in Volley Request.");
                    }

                    handler.onFailure(0, error.getMessage());
                }

                if (handler != null) {
                    if (error != null && error.networkResponse != null) {
                        String resultStr = null;
                        try {
                            resultStr = new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            if (DEBUG)
                                android.util.Log.e(TAG, "" + error.networkResponse.statusCode + " @ " + resultStr);
                            HttpUtil.showFailureHint(mCtx,resultStr);
                            handler.onFailure(error.networkResponse.statusCode, resultStr);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        if (DEBUG) android.util.Log.e(TAG, "Unknown Error in Volley Request.");
                    }
                }
            }
        });

        // As in get(): a 5-second timeout and zero retries, so a failed request reports back once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG) android.util.Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());

                if (handler != null) handler.onSuccess(request.getStatusCode(), response);
            }
        });
        mRequestQueue.add(request);
    }

    /**
     * Shared POST sender. The payload is serialized once, and that same string is both signed and
     * sent, so the md5 matches the body only if the string is not changed afterwards. md5 is the
     * lowercase MD5 of the final URL, then the JSON, then MD5_KEY; existPhone, for example, signs
     * its URL followed by "null".
     */
    private <T> void post(String url, Object payload, final AlmezoApiHandler<T> handler, Class<T> classOfT) {
        final String json = gson.toJson(payload);

        HashMap<String, String> headers = new HashMap<>();
        // AppState.Token is read on each call, so a login between requests takes effect on the
        // next one.
        headers.put("token", AppState.Token);

        if (url.contains("?")) {
            url += "&version=" + AppState.Version;
        } else {
            url += "?version=" + AppState.Version;
        }

        try {
            url +="&phoneModel=" + URLEncoder.encode(AppState.PHONE_MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }


        headers.put("md5", Md5.getMD5(url + json + MD5_KEY).toLowerCase());
        if (DEBUG) Log.i(TAG, "POST " + url + " @ " + json);

        // This constructor form carries the JSON body. No retry policy is set here, so the request
        // keeps the default one.
        final GsonRequest<T> request = new GsonRequest<>(url, json, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if (DEBUG)
                            android.util.Log.e(TAG, error.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (DEBUG) {
                        android.util.Log.e(TAG, "Unknown Error in Volley Request.");
                    }
                }
                if (handler != null) {
                    if (error != null && error.networkResponse != null) {
                        String resultStr = null;
                        try {
                            resultStr = new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            HttpUtil.showFailureHint(mCtx,resultStr);
                            handler.onFailure(error.networkResponse.statusCode, resultStr);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a response the handler gets status 0 and Volley's message, which
                        // may be null.
                        handler.onFailure(0, error.getMessage());
                    }
                }
            }
        });

        // Success is handled as in get(): the status and the parsed object go to onSuccess.
        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG) android.util.Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());
                if (handler != null) handler.onSuccess(request.getStatusCode(), response);
            }
        });

        mRequestQueue.add(request);
    }



    /**
     * DELETE sender. It signs the URL plus salt as GET does, with no body. The debug line runs
     * before version and phoneModel are appended, so the logged URL is shorter than the signed
     * one.
     */
    private <T> void delete(String url, final AlmezoApiHandler<T> handler, Class<T> classOfT) {
        if (DEBUG) Log.i(TAG, "DELETE " + url);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", AppState.Token);

        if (url.contains("?")) {
            url += "&version=" + AppState.Version;
        } else {
            url += "?version=" + AppState.Version;
        }

        try {
            url +="&phoneModel=" + URLEncoder.encode(AppState.PHONE_MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        headers.put("md5", Md5.getMD5(url + MD5_KEY).toLowerCase());

        // The method is passed explicitly as DELETE. Unlike GET, no retry policy is set here.
        final GsonRequest<T> request = new GsonRequest<T>(url, Request.Method.DELETE, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    String resultStr = null;
                    try {
                        resultStr = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if (DEBUG)
                            android.util.Log.e(TAG, error.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (DEBUG) {
                        android.util.Log.e(TAG, "Unknown Error in Volley Request.");
                    }
                }

                if (handler != null) {
                    if (error != null && error.networkResponse != null) {
                        String resultStr = null;
                        try {
                            resultStr = new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            // Same failure flow as post(): the hint is shown to the user first,
                            // then the status and raw body go to the handler.
                            HttpUtil.showFailureHint(mCtx,resultStr);
                            handler.onFailure(error.networkResponse.statusCode, resultStr);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.onFailure(0, error.getMessage());
                    }
                }
            }
        });

        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG) android.util.Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());
                if (handler != null) handler.onSuccess(request.getStatusCode(), response);
            }
        });

        mRequestQueue.add(request);
    }
}
