/*
 * Writes a Shop and a User through ShopDao and UserDao on the Robolectric application context,
 * changes them with update, and reads them back by key. The shop's apiId is changed before update,
 * yet update still finds the row. After it, both the new apiId and the old href reach that row, so
 * update matches rows by something other than the apiId it rewrites. Users are fetched by
 * username, and an unknown key gives null.
 */
package io.almezo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.almezo.models.Shop;
import io.almezo.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logged-in user and its shop, as DataStore stores them at login and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Test
    public void userAndShopSurviveARoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        ShopDao shops = new ShopDao(context);
        Shop shop = new Shop();
        shop.apiId = "s1";
        shop.href = "/shop/s1";
        shop.name = "水果店";
        shop.fare = 2.5;
        shop.isVisit = true;
        shops.Insert(shop);
        shop.apiId = "s2";
        shop.browseCount = 7;
        // One row changes even though the apiId is new, and the lookups below read the name, fare,
        // visit flag and browse count from that same row.
        assertEquals(1, shops.update(shop));
        assertEquals("水果店", shops.Get("s2").name);
        assertEquals(2.5, shops.getByHref("/shop/s1").fare, 0);
        assertTrue(shops.getByHref("/shop/s1").isVisit);
        assertEquals(7, shops.getByHref("/shop/s1").browseCount);
        // A null href gives null rather than an exception.
        assertNull(shops.getByHref(null));

        UserDao users = new UserDao(context);
        User user = new User();
        user.apiId = "u1";
        user.username = "13800000000";
        user.nickname = "小明";
        user.ShopID = "s2";
        users.Insert(user);
        // Get looks users up by username, not by apiId.
        User stored = users.Get("13800000000");
        stored.nickname = "小红";
        assertEquals(1, users.update(stored));

        User back = users.Get("13800000000");
        assertEquals("u1", back.apiId);
        assertEquals("小红", back.nickname);
        assertEquals("s2", back.ShopID);
        // A username never stored gives null.
        assertNull(users.Get("13900000000"));
    }
}
