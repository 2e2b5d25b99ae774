/*
 * Keeps a shopping basket in static collections, groups its lines by shop, tracks which shops and
 * lines are selected, and writes the line list to SharedPreferences as JSON. add and nativeAdd
 * copy the given product under a composite line key, then register its shop and update quantities.
 * The removal, selection and reset methods change the same collections and save. The read methods
 * derive flat display rows and money totals from them. Each line's quantity lives both in menu and
 * in the copy's basketNum, and add and both remove methods update the two together.
 */
package io.almezo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.models.Shop;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static basket shared by the whole process. menu maps a line key "productId,skuId" to its
 * quantity, and productsByShop maps a shop apiId to that shop's lines. allProductList holds every line, and
 * shopList holds shops in insertion order. Mutating calls other than nativeAdd, clear and
 * putProductCount persist through SaveToNative, so mContext must be set first.
 */
public class Basket {


    public static HashMap<String, Integer> menu = new HashMap<>();
    public static HashMap<String, ArrayList<Product>> productsByShop = new HashMap<>();
    public static ArrayList<Product> allProductList = new ArrayList<>();
    public static ArrayList<Shop> shopList = new ArrayList<>();

    public static Context mContext;

    public static void add(Product p, int num) {

        // The basket line is a new object, but shop and pictureList still point at the caller's
        // instances, so marking a new shop selected below also changes the caller's shop.
        Product product = new Product();
        product.shop = p.shop;
        product.mainPicture = p.mainPicture;
        product.unit = p.unit;
        product.name = p.name;
        product.pictureList = p.pictureList;
        product.num = p.num;
        product.limitNum = p.limitNum;
        product.price = p.price;
        product.unitPrice = p.unitPrice;
        product.sku = new ProductSku();
        product.sku.name = p.sku.name;
        product.sku.apiID = p.sku.apiID;
        product.sku.price = p.sku.price;
        product.sku.num = p.sku.num;
        product.state = p.state;
        product.isSelect = true;

        // An apiID that already contains a comma is used as is, otherwise the sku id is appended;
        // e.g. apiID "12" with sku "5" gives "12,5", and "12,5" stays "12,5". OriginalID keeps the
        // part before the first comma, "12".
        String newID = "";
        if (p.apiID.split(",").length > 1) {
            newID = p.apiID;
        } else {
            newID = p.apiID + "," + p.sku.apiID;
        }
        product.apiID = newID;
        product.OriginalID = p.apiID.split(",")[0];

        // A shop seen for the first time is appended to shopList with an empty line list; a known
        // shop is only reselected.
        if (productsByShop.containsKey(product.shop.apiId) == false) {
            Shop shop = product.shop;
            shop.isSelect = true;
            shopList.add(shop);
            productsByShop.put(shop.apiId, new ArrayList<Product>());
        } else {
            for (int i = 0; i < shopList.size(); i++) {
                if (shopList.get(i).apiId.equals(product.shop.apiId)) {
                    shopList.get(i).isSelect = true;
                }
            }
        }

        // New key: the copy becomes a line with num added to its basketNum. Known key: no line is
        // added; the existing line is reselected and num is added to both menu and its basketNum,
        // e.g. 2 plus 3 gives 5.
        if (menu.containsKey(newID) == false) {
            product.basketNum = product.basketNum + num;
            allProductList.add(product);
            menu.put(newID, num);

            ArrayList<Product> list = productsByShop.get(product.shop.apiId);
            list.add(product);
            productsByShop.put(product.shop.apiId, list);
        } else {

            for (int i = 0; i < allProductList.size(); i++) {
                if (allProductList.get(i).apiID.equals(newID)) {
                    allProductList.get(i).isSelect = true;
                }
            }

            int itemCount = menu.get(newID);
            menu.put(newID, itemCount + num);

            for (int i = 0; i < allProductList.size(); i++) {
                if (allProductList.get(i).apiID.equals(newID)) {
                    allProductList.get(i).basketNum = allProductList.get(i).basketNum + num;
                }
            }
        }
        SaveToNative();
    }

    /**
     * Rebuilds a line from stored data without saving, keeping the given basketNum and isSelect; a
     * shop is marked selected only when the line is.
     */
    public static void nativeAdd(Product p) {

        Product product = new Product();
        product.basketNum = p.basketNum;
        product.shop = p.shop;
        product.mainPicture = p.mainPicture;
        product.unit = p.unit;
        product.name = p.name;
        product.pictureList = p.pictureList;
        product.num = p.num;
        product.limitNum = p.limitNum;
        product.price = p.price;
        product.unitPrice = p.unitPrice;
        product.sku = new ProductSku();
        product.sku.name = p.sku.name;
        product.sku.apiID = p.sku.apiID;
        product.sku.price = p.sku.price;
        product.state = p.state;
        product.isSelect = p.isSelect;

        String newID = "";
        if (p.apiID.split(",").length > 1) {
            newID = p.apiID;
        } else {
            newID = p.apiID + "," + p.sku.apiID;
        }
        product.apiID = newID;
        product.OriginalID = p.apiID.split(",")[0];

        if (productsByShop.containsKey(product.shop.apiId) == false) {
            Shop shop = product.shop;
            if (product.isSelect) {
                shop.isSelect = true;
            }
            shopList.add(shop);
            productsByShop.put(shop.apiId, new ArrayList<Product>());
        } else {
            for (int i = 0; i < shopList.size(); i++) {
                if (shopList.get(i).apiId.equals(product.shop.apiId)) {
                    if (product.isSelect) {
                        shopList.get(i).isSelect = true;
                    }
                }
            }
        }

        // A basketNum of 0 becomes the current menu count plus one, e.g. 1 for a key not yet in
        // menu. For a key already present only menu is overwritten; no second line is added and
        // the existing line keeps its basketNum.
        if (menu.containsKey(newID) == false) {
            if (product.basketNum == 0)
                product.basketNum = getCount(product) + 1;
            allProductList.add(product);
            menu.put(newID, product.basketNum);

            ArrayList<Product> list = productsByShop.get(product.shop.apiId);
            list.add(product);
            productsByShop.put(product.shop.apiId, list);
        } else {
            if (product.basketNum == 0)
                product.basketNum = getCount(product) + 1;
            menu.put(newID, product.basketNum);
        }
    }

    /**
     * Uses the product's apiID as the menu key without appending the sku id, so it expects a line
     * taken from the basket. The quantity can drop to zero or below and the line stays until
     * removeProduct; an unknown key changes nothing and is not saved.
     */
    public static void remove(Product product, int count) {
        String newID = product.apiID;
        if (menu.containsKey(newID)) {
            int itemCount = menu.get(newID);
            itemCount = itemCount - count;


            for (int i = 0; i < allProductList.size(); i++) {
                Product p = allProductList.get(i);
                if (p.apiID.equals(newID)) {
                    p.basketNum = p.basketNum - count;
                }
            }
            menu.put(newID, itemCount);
            SaveToNative();
        }
    }

    /**
     * Same effect as remove(product, 1).
     */
    public static void remove(Product product) {
        String newID = product.apiID;
        if (menu.containsKey(newID)) {
            int itemCount = menu.get(newID);
            itemCount--;


            for (int i = 0; i < allProductList.size(); i++) {
                Product p = allProductList.get(i);
                if (p.apiID.equals(newID)) {
                    p.basketNum--;
                }
            }
            menu.put(newID, itemCount);
            SaveToNative();
        }
    }

    /**
     * Drops the line from allProductList, menu and its shop's list, then saves.
     */
    public static void removeProduct(Product product) {

        String newID = product.apiID;
        //Remove From allProductList
        for (int i = 0; i < allProductList.size(); i++) {
            Product p = allProductList.get(i);
            if (p.apiID.equals(newID)) {
                allProductList.remove(p);
            }
        }

        //Remove From List
        menu.remove(newID);

        //Remove From List
        ArrayList<Product> list = productsByShop.get(product.shop.apiId);
        // The shop's list only loses the line if an element matches under Product's equals, so
        // pass the basket's own instance.
        list.remove(product);
        // When a shop's last line goes, the shop also leaves productsByShop and shopList.
        if (list.size() == 0) {
            productsByShop.remove(product.shop.apiId);

            for (int i = 0; i < shopList.size(); i++) {
                Shop shop = shopList.get(i);
                if (shop.apiId.equals(product.shop.apiId)) {
                    shopList.remove(shop);
                }
            }
        } else {
            productsByShop.put(product.shop.apiId, list);
        }
        SaveToNative();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the basket without
     * saving.
     */
    public static ArrayList<Product> getProducts() {

        for (int i = 0; i < allProductList.size(); i++) {
            Product product = allProductList.get(i);
        }

        return allProductList;
    }

    public static ArrayList<Product> getProductsByShopID(String ShopID) {
        return productsByShop.get(ShopID);
    }

    public static ArrayList<Shop> getShops() {
        return shopList;
    }

    /**
     * Flattens the basket into display rows, each shop in shopList order followed by its lines;
     * e.g. shop A with two lines and shop B with one give [A, a1, a2, B, b1].
     */
    public static ArrayList<Object> getAllList() {
        ArrayList<Object> list = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < shopList.size(); i++) {
            index++;

            Shop shop = shopList.get(i);
            list.add(index, shop);

            ArrayList<Product> products = getProductsByShopID(shop.apiId);
            if (products != null && products.size() != 0) {
                for (int j = 0; j < products.size(); j++) {
                    Product p = products.get(j);
                    index++;
                    list.add(index, p);
                }
            }
        }
        return list;
    }

    public static ArrayList<Shop> getSelectedShops() {
        ArrayList<Shop> shops = new ArrayList<>();
        for (int i = 0; i < shopList.size(); i++) {
            Shop shop = shopList.get(i);
            if (shop.isSelect) {
                shops.add(shop);
            }
        }
        return shops;
    }

    /**
     * Builds checkout rows: for each selected shop with lines, the shop, its selected lines, then
     * a synthetic Product named "小计" whose price is that shop's sum of menu count times sku price.
     */
    public static ArrayList<Object> getAllSelectedList() {
        // Pattern ##0.0# keeps one or two decimals with a dot separator, e.g. 8.25 stays 8.25, 8
        // becomes 8.0, and longer fractions are rounded to two places.
        DecimalFormat df = new DecimalFormat("##0.0#", new DecimalFormatSymbols(Locale.US));
        ArrayList<Object> list = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < shopList.size(); i++) {

            Shop shop = shopList.get(i);

            if (shop.isSelect) {

                ArrayList<Product> products = getProductsByShopID(shop.apiId);
                if (products != null && products.size() != 0) {

                    boolean hasSelectedLine = false;
                    index++;
                    list.add(index, shop);
                    BigDecimal bd = new BigDecimal(0.0);

                    for (Product p : products) {
                        if (p.isSelect) {
                            hasSelectedLine = true;

                            index++;
                            list.add(index, p);

                            int cnt = getCount(p);
                            bd = bd.add(new BigDecimal(cnt * p.sku.price));

                        }
                    }

                    if (hasSelectedLine == true) {
                        index++;
                        Product subtotal = new Product();
                        subtotal.name = "小计";
                        subtotal.price = Double.parseDouble(df.format(bd));
                        list.add(index, subtotal);
                    } else {
                        // A selected shop with no selected line has its header taken back out, so
                        // it leaves no row.
                        list.remove(index);
                        index--;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Same sum as the subtotal rows, taken over all selected shops and returned as a string; e.g.
     * 2 × 3.5 plus 1 × 1.25 gives "8.25", and nothing selected gives "0.0".
     */
    public static String getAllSelectedSumPrice() {
        DecimalFormat df = new DecimalFormat("##0.0#", new DecimalFormatSymbols(Locale.US));
        BigDecimal bd = new BigDecimal(0.0);

        for (int i = 0; i < shopList.size(); i++) {
            Shop shop = shopList.get(i);

            if (shop.isSelect) {
                ArrayList<Product> products = getProductsByShopID(shop.apiId);
                if (products != null && products.size() != 0) {
                    for (Product p : products) {
                        if (p.isSelect) {
                            int cnt = getCount(p);
                            bd = bd.add(new BigDecimal(cnt * p.sku.price));
                        }
                    }
                }
            }

        }
        return df.format(bd);
    }

    /**
     * Builds the key the same way as add, so a plain product and its basket line resolve to the
     * same count; an unknown key counts as 0.
     */
    public static int getCount(Product product) {
        String newID;
        if (product.apiID.split(",").length > 1) {
            newID = product.apiID;
        } else {
            newID = product.apiID + "," + product.sku.apiID;
        }


        if (menu.containsKey(newID)) {
            return menu.get(newID);
        }
        return 0;
    }

    /**
     * Sums every menu value, including zero or negative quantities left by remove.
     */
    public static int getTotalCount() {
        int total = 0;
        for (int i : menu.values()) {
            total += i;
        }
        return total;
    }

    /**
     * Empties the basket and saves the empty list; clear does the same without touching storage.
     */
    public static void Reset() {
        menu.clear();
        productsByShop.clear();
        shopList.clear();
        allProductList.clear();
        SaveToNative();
    }

    public static double getSum() {
        double sum = 0;
        for (Product product : allProductList) {

            String newID;
            // split always yields at least one element, so apiID is used as stored; lines in
            // allProductList already carry composite keys.
            if (product.apiID.split(",").length > 0) {
                newID = product.apiID;
            } else {
                newID = product.apiID + "," + product.sku.apiID;
            }

            int count = menu.get(newID);
            // Uses the sku price when positive, otherwise the product price, e.g. count 3, sku
            // price 0, price 2.0 gives 6.0; the selected-total methods use only the sku price.
            sum += (product.sku.price > 0 ? (count * product.sku.price) : (count * product.price));
        }
        return sum;
    }


    /**
     * Every shop takes the value, but only lines whose state is true change, together with the
     * shop object each of those lines refers to.
     */
    public static void selectAllOrNull(boolean value) {
        for (int i = 0; i < shopList.size(); i++) {
            Shop p = shopList.get(i);
            p.isSelect = value;
        }

        for (int i = 0; i < allProductList.size(); i++) {
            Product p = allProductList.get(i);

            if (p.state) {
                p.isSelect = value;
                p.shop.isSelect = value;
            }

        }
        SaveToNative();
    }

    /**
     * Only allProductList is serialized, not menu, so stored quantities travel in each line's
     * basketNum, which nativeAdd can put back into menu. It commits synchronously to the private
     * preferences file "QM" under AppState.MarketID, and mContext must be non-null.
     */
    public static void SaveToNative() {

        Gson gson = new Gson();
        String productList = gson.toJson(allProductList);
        Log.e("BasketList", productList);
        SharedPreferences sp;

        sp = mContext.getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(AppState.MarketID, productList);
        editor.commit();
    }

    public static void clear() {
        allProductList.clear();
        menu.clear();
        productsByShop.clear();
        shopList.clear();
    }

    /**
     * Sets menu only; the line's basketNum and storage stay unchanged.
     */
    public static void putProductCount(String id, int count) {
        menu.put(id, count);

    }
}
