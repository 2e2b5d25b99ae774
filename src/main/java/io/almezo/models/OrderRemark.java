/*
 * Holds one static list shared by the whole process, so entries from an earlier order remain until
 * Reset is called.
 */
package io.almezo.models;

import java.util.ArrayList;

/**
 * 暂存订单商品的 RemarkBean 列表
 */

public class OrderRemark {

    private static ArrayList<RemarkBean> list = new ArrayList<>();

    /**
     * Returns the live list itself, so changes made by the caller show up here.
     */
    public static ArrayList getRemarksProductList(){
        return list;
    }

    public static void Reset(){
        list.clear();
    }

    /**
     * Wraps p in a new bean and copies the id of p's product; p and p.product must be non-null.
     */
    public static void add(OrderProduct p) {
        RemarkBean bean = new RemarkBean();
        bean.orderProduct = p;
        bean.product.apiID = p.product.apiID;
        list.add(bean);
    }

}
