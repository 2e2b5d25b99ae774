/*
 * Merges model objects into the local SQLite tables through one DAO per table, and all of them
 * share the Context given at construction. The Store methods follow one pattern. They store nested
 * objects first (a shop, a user) so that their IDs can be written into the parent, then look up an
 * existing row. When there is none they insert; otherwise they copy only the incoming fields that
 * are set and differ, and write back only when something changed. GetUser reverses this by
 * attaching the user's shop, and from() hands out one shared instance.
 */
package io.almezo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.util.Log;

import io.almezo.models.Address;
import io.almezo.models.Shelf;
import io.almezo.models.Shop;
import io.almezo.models.ShopPreference;
import io.almezo.models.User;

public class DataStore {

    public static final String TAG = "DataStore";
    /**
     * volatile so that the double-checked locking in from() never lets another thread see a partly
     * built instance.
     */
    static volatile DataStore singleton = null;

    private Context mContext;
    private UserDao mUserDao;
    private ShopDao mShopDao;
    private AddressDao mAddressDao;
    private ShopPreferenceDao mShopPrefDao;
    private ShelfDao mShelfDao;

    public DataStore(Context context) {
        mContext = context;
        mUserDao = new UserDao(mContext);
        mShopDao = new ShopDao(mContext);
        mAddressDao = new AddressDao(mContext);
        mShopPrefDao = new ShopPreferenceDao(mContext);
        mShelfDao = new ShelfDao(mContext);
    }

    /**
     * Uses the fragment's activity as the Context. This only matters on the first call, when the
     * shared instance is built.
     */
    public static DataStore from(Fragment fragment) {
        return from(fragment.getActivity());
    }

    /**
     * Creates the shared instance on the first call only. The Context passed then is kept for the
     * instance's lifetime, and later arguments are ignored. The second null check inside the lock
     * stops two threads that both passed the first check from each building an instance.
     */
    public static DataStore from(Context context) {
        if (singleton == null) {
            synchronized (DataStore.class) {
                if (singleton == null) {
                    singleton = new DataStore(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Stores the user's shop first so its apiId can go into ShopID, then looks the user up by
     * username. A new user is inserted only if it has an apiId; otherwise nothing is written and
     * null is returned. An existing user receives only changed non-null fields, and the stored
     * username is returned. A null model gives null.
     */
    public String StoreUser(User model) {
        String userID = null;
        String headID = "";
        String shopID = "";
        User user = null;

        if (model != null) {
            shopID = StoreShop(model.shop);
            // HeadID is always the empty string here, so the first check below replaces an
            // existing user's non-empty HeadID with "".
            headID = "";
            model.HeadID = headID;
            model.ShopID = shopID;
            user = mUserDao.Get(model.username);

            if (user == null) {
                if (model.apiId != null) {
                    mUserDao.Insert(model);
                    userID = model.username;
                }
            } else {
                boolean valueChanged = false;

                if (headID != null && !headID.equals(user.HeadID)) {
                    user.HeadID = headID;
                    valueChanged = true;
                }
                // shopID is null when StoreShop could not resolve the shop, and in that case the
                // stored ShopID is kept.
                if (shopID != null && !shopID.equals(user.ShopID)) {
                    user.ShopID = shopID;
                    valueChanged = true;
                }
                if (model.nickname != null && !model.nickname.equals(user.nickname)) {
                    user.nickname = model.nickname;
                    valueChanged = true;
                }
                if (model.gender != null && !model.gender.equals(user.gender)) {
                    user.gender = model.gender;
                    valueChanged = true;
                }
                if (model.address != null && !model.address.equals(user.address)) {
                    user.address = model.address;
                    valueChanged = true;
                }
                if (model.telephone != null && !model.telephone.equals(user.telephone)) {
                    user.telephone = model.telephone;
                    valueChanged = true;
                }
                if (model.receiver != null && !model.receiver.equals(user.receiver)) {
                    user.receiver = model.receiver;
                    valueChanged = true;
                }

                // Writing only on change avoids opening the database for an update when the
                // incoming user brings nothing new.
                if (valueChanged) {
                    mUserDao.update(user);
                }
                userID = user.username;
            }
        }
        return userID;
    }

    /**
     * Returns null for a null or unknown username. Otherwise the shop is resolved from ShopID
     * through GetShop, and stays null when ShopID is null.
     */
    public User GetUser(String username){
        User u = null;

        if (username == null){
            return null;
        }

        u = mUserDao.Get(username);

        if (u != null){
            u.shop = GetShop(u.ShopID);
        }

        return u;
    }

    /**
     * Returns true only when both keys are given and a matching preference row was found and
     * passed to Delete. Otherwise it returns false without touching the table.
     */
    public boolean DeleteShopPreference(String username,String ShopID){
        boolean result = false;

        if (username != null && ShopID != null){
            ShopPreference shopPreference = mShopPrefDao.Get(username,ShopID);
            if (shopPreference != null){
                mShopPrefDao.Delete(shopPreference);
                result = true;
            }
        }

        return  result;
    }

    /**
     * shopPreference.shop must be non-null, because the first log line reads its href. The shop
     * and user are stored first so their IDs land on the preference, and the row is then matched
     * by href, not apiId. Returns the incoming ApiID for a new row, or the stored row's ApiID for
     * an existing one.
     */
    public String StoreShopPreference(ShopPreference shopPreference) {
        if (shopPreference == null){
            return null;
        }

        Log.v(TAG,"StoreShopPreference: " + shopPreference.shop + "," + shopPreference.shop.href);
        String shopID = StoreShop(shopPreference.shop);
        shopPreference.ShopID = shopID;
        String userID = StoreUser(shopPreference.user);
        shopPreference.UserID = userID;
        Log.v(TAG, "StoreShopPreference: " + shopID + "," + userID);
        ShopPreference sp = mShopPrefDao.getByHref(shopPreference.href);

        if (sp == null) {
            mShopPrefDao.Insert(shopPreference);
            return shopPreference.ApiID;
        } else {
            boolean valueChanged = false;

            if (shopID != null && !shopID.equals(sp.ShopID)) {
                sp.ShopID = shopID;
                valueChanged = true;
            }
            if (userID != null && !userID.equals(sp.UserID)) {
                sp.UserID = userID;
                valueChanged = true;
            }

            // order is copied whenever it differs, including 0, unlike the IDs above, which are
            // copied only when non-null.
            if (sp.order != shopPreference.order){
              sp.order = shopPreference.order;
                valueChanged = true;
            }

            if (valueChanged) {
                mShopPrefDao.update(sp);
            }
            return sp.ApiID;
        }
    }

    /**
     * There are two paths. Without an apiId the shop is never written: an existing row with the
     * same href supplies its apiId, and otherwise null comes back. With an apiId the row is
     * matched by href and inserted if absent; if present it is merged field by field and the
     * stored apiId is returned.
     */
    public String StoreShop(Shop shop) {
        Shop s = null;
        String shopID = null;

        if (shop != null) {
            if (shop.apiId == null) {
                if (shop.href != null) {
                    Shop stored = mShopDao.getByHref(shop.href);
                    if (stored != null) {
                        return stored.apiId;
                    }
                }
            } else {
                s = mShopDao.getByHref(shop.href);
                if (s == null) {
                    if (shop.apiId != null) {
                        mShopDao.Insert(shop);
                        shopID = shop.apiId;
                    }
                } else {
                    boolean valueChanged = false;

                    // A row stored earlier without an apiId gains one here, so the shopID returned
                    // below is no longer null.
                    if (s.apiId == null && shop.apiId != null) {
                        valueChanged = true;
                        s.apiId = shop.apiId;
                    }
                    if (shop.status != null && !shop.status.equals(s.status)) {
                        valueChanged = true;
                        s.status = shop.status;
                    }

                    if (shop.description != null && !shop.description.equals(s.description)) {
                        valueChanged = true;
                        s.description = shop.description;
                    }
                    // Counts are taken only when above 0, so a zero never overwrites a stored
                    // count. For example, a stored favCount of 5 stays 5 when 0 comes in, and
                    // becomes 7 when 7 comes in.
                    if (shop.favCount > 0 && shop.favCount != s.favCount) {
                        valueChanged = true;
                        s.favCount = shop.favCount;
                    }
                    if (shop.goodCount > 0 && shop.goodCount != s.goodCount) {
                        valueChanged = true;
                        s.goodCount = shop.goodCount;
                    }
                    if (shop.reviewCount > 0 && shop.reviewCount != s.reviewCount) {
                        valueChanged = true;
                        s.reviewCount = shop.reviewCount;
                    }
                    if (shop.middleCount > 0 && shop.middleCount != s.middleCount) {
                        valueChanged = true;
                        s.middleCount = shop.middleCount;
                    }
                    if (shop.badCount > 0 && shop.badCount != s.badCount) {
                        valueChanged = true;
                        s.badCount = shop.badCount;
                    }
                    if (shop.almeZoNumber != null && !shop.almeZoNumber.equals(s.almeZoNumber)) {
                        valueChanged = true;
                        s.almeZoNumber = shop.almeZoNumber;
                    }
                    // From here on, fields are copied whenever they differ, zeros and false
                    // included.
                    if (shop.isVisit != s.isVisit) {
                        valueChanged = true;
                        s.isVisit = shop.isVisit;
                    }

                    if (shop.startHour != s.startHour) {
                        valueChanged = true;
                        s.startHour = shop.startHour;
                    }

                    if (shop.endHour != s.endHour) {
                        valueChanged = true;
                        s.endHour = shop.endHour;
                    }
                    if (shop.fare != s.fare) {
                        valueChanged = true;
                        s.fare = shop.fare;
                    }
                    if (shop.alipayAccount != s.alipayAccount) {
                        valueChanged = true;
                        s.alipayAccount = shop.alipayAccount;
                    }
                    if (shop.alipayName != s.alipayName) {
                        valueChanged = true;
                        s.alipayName = shop.alipayName;
                    }
                    if (shop.browseCount != s.browseCount) {
                        valueChanged = true;
                        s.browseCount = shop.browseCount;
                    }

                    if (valueChanged) {
                        mShopDao.update(s);
                    }
                    shopID = s.apiId;
                }
            }
            return shopID;
        }
        return null;
    }

    /**
     * A null apiID returns null without calling the DAO.
     */
    public Shop GetShop(String apiID) {
        if (apiID == null) {
            return null;
        }

        return  mShopDao.Get(apiID);
    }

    // Drops and recreates every table.
    public void ClearAll(){
        // DbHelper.onUpgrade does not read the version numbers passed here. It drops its listed
        // tables and calls onCreate.
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        db.onUpgrade(database, 0, 1);
    }


    /**
     * Stores the owning user first and writes the returned username into UserID, then matches the
     * address by apiID. A missing row is inserted as given; an existing row receives the changed
     * non-null text fields and isDefault. Returns the incoming apiID either way, or null for a
     * null model.
     */
    public String StoreAddress(Address model){
        String addressID = null;

        if (model == null){
            return null;
        }

        String userID = StoreUser(model.user);
        model.UserID = userID;
        Address a = mAddressDao.Get(model.apiID);
        if (a == null) {
            mAddressDao.Insert(model);
        } else {
            boolean valueChanged = true;
            if (userID != null && !userID.equals(a.UserID)) {
                a.UserID = userID;
                valueChanged = true;
            }

            if (model.address != null && !model.address.equals(a.address)) {
                a.address = model.address;
                valueChanged = true;
            }

            if (model.addressName != null && !model.addressName.equals(a.addressName)) {
                a.addressName = model.addressName;
                valueChanged = true;
            }
            if (model.receiver != null && !model.receiver.equals(a.receiver)) {
                a.receiver = model.receiver;
                valueChanged = true;
            }
            if (model.telephone != null && !model.telephone.equals(a.telephone)) {
                a.telephone = model.telephone;
                valueChanged = true;
            }
            if (model.isDefault != a.isDefault){
                a.isDefault = model.isDefault;
                valueChanged = true;
            }

            if (valueChanged) {
                mAddressDao.update(a);
            }
        }

        addressID = model.apiID;
        return addressID;
    }

    /**
     * model must be non-null. Returns the number of rows removed.
     */
    public int DeleteAddress(Address model){
        return mAddressDao.Delete(model.apiID);
    }

    /**
     * Matches by href. For an existing shelf, s.name must be non-null because equals is called on
     * it. A changed name and a changed order each trigger their own update, so when both change
     * the row is written twice. Returns the incoming apiID.
     */
    public String StoreShelf(Shelf model){
        if (model == null){
            return null;
        }
        Shelf s = mShelfDao.getByHref(model.href);

        if (s == null){
            mShelfDao.Insert(model);
        } else {
            if (!s.name.equals(model.name)){
                s.name = model.name;
                mShelfDao.update(s);
            }

            if (s.order != model.order){
                s.order = model.order;
                mShelfDao.update(s);
            }
        }
        return model.apiID;
    }
}
