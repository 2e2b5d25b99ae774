/*
 * Robolectric tests that drive AlmezoVolleyClient against the local test server. The answer helper
 * turns each callback call into a plain return value: it stores the response, or an AssertionError
 * on failure, in an AtomicReference and pumps the looper until that is set. The first test runs
 * the whole flow with one phone number and checks values the server computes. The second makes two
 * endpoints drop their answer and checks the failure path.
 */
package io.almezo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.models.Address;
import io.almezo.models.Area;
import io.almezo.models.City;
import io.almezo.models.Dorm;
import io.almezo.models.LoginModel;
import io.almezo.models.Market;
import io.almezo.models.NewOrderProduct;
import io.almezo.models.Order;
import io.almezo.models.OrderList;
import io.almezo.models.OrderShop;
import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.models.Province;
import io.almezo.models.RegisterModel;
import io.almezo.models.School;
import io.almezo.models.Shop;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's API client against the backend replacement: register → login → address → order → orders. */
@RunWith(RobolectricTestRunner.class)
public class AlmezoVolleyClientTest {

    /** Waits for the answer Volley delivers on the main looper; a failure answers its body. */
    private static <T> T answer(java.util.function.Consumer<AlmezoApiHandler<T>> call) throws Exception {
        // Typed as Object rather than T, so a failure can go into the same slot as a response.
        AtomicReference<Object> got = new AtomicReference<>();
        call.accept(new AlmezoApiHandler<T>() {
            @Override
            public void onSuccess(int statusCode, T response) {
                got.set(response);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // The message carries the status and the body, for example "0 ..." when no answer
                // came, which the second test checks.
                got.set(new AssertionError(statusCode + " " + response));
            }
        });
        // A success with a null response would never set got, so it would end in the timeout.
        TestBackend.waitFor(() -> got.get() != null);
        // Rethrown here on the test thread, so a failed call fails the test itself rather than
        // only the callback.
        if (got.get() instanceof AssertionError) throw (AssertionError) got.get();
        @SuppressWarnings("unchecked") T t = (T) got.get();
        return t;
    }

    @Test
    public void registeredUserLogsInAndOrdersToANewAddress() throws Exception {
        BackendServer backend = TestBackend.start();
        AlmezoVolleyClient client = AlmezoVolleyClient.with(RuntimeEnvironment.getApplication());
        // Every step uses this number as both the username and the phone.
        String phone = "13700000001";

        // The code must be requested first; codeFor then reads the code the server issued for this
        // phone.
        this.<RegisterModel>answer(h -> client.getPhoneCode(phone, h));
        RegisterModel reg = new RegisterModel();
        reg.username = phone;
        reg.password = "secret1";
        reg.confirmPassword = "secret1";
        reg.code = backend.codeFor(phone);
        // register answers with the created user, whose username should be the phone.
        assertEquals(phone, this.<RegisterModel>answer(h -> client.register(reg, h)).username);

        LoginModel login = answer(h -> client.login(phone, "secret1", h));
        assertNotNull(login.token);
        // the password the register and login bodies carry is written to no log
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, String.valueOf(item.msg).contains("secret1"));
        // The token goes into AppState.Token before the address and order calls, which run as this
        // user.
        AppState.Token = login.token;

        // Each level of the address is given only by its id.
        Address address = new Address();
        address.receiver = "张三";
        address.telephone = phone;
        address.detail = "3楼301";
        address.province = new Province();
        address.province.apiID = "p-zj";
        address.city = new City();
        address.city.apiID = "c-hz";
        address.area = new Area();
        address.area.apiID = "a-xh";
        address.school = new School();
        address.school.apiID = "s-zju";
        address.dorm = new Dorm();
        address.dorm.apiID = "d-zju-1";
        Address saved = answer(h -> client.addAddress(address, h));
        assertNotNull(saved.apiID);

        // An order with one shop holding one line, two of one SKU, with Alipay as the pay type.
        Order pay = new Order();
        pay.market = new Market();
        pay.market.apiID = "m-xh";
        pay.userAddress = new Address();
        pay.userAddress.apiID = saved.apiID;
        pay.payType = AppState.PAY_TYPE_ALIPAY;
        OrderShop shop = new OrderShop();
        shop.shop = new Shop();
        shop.shop.apiId = "shop-fruit";
        NewOrderProduct line = new NewOrderProduct();
        line.product = new Product();
        line.product.apiID = "p-apple";
        line.sku = new ProductSku();
        line.sku.apiID = "k-apple-1";
        line.num = 2;
        // These lists are added to directly, so they exist as soon as the models are constructed.
        shop.orderProducts.items.add(line);
        pay.orders.items.add(shop);
        Order created = answer(h -> client.creatMarketOrder(pay, h));
        // 2 x 6.8 at the catalogue's price, under the free-delivery threshold: fare 3
        assertEquals(16.6, created.price, 0.001);

        // A new, unpaid order is not listed yet; after markPaid it shows, with its shop and
        // quantity.
        assertEquals(0, this.<OrderList>answer(h -> client.getUserOrderList("10", 0, h)).items.size());
        backend.markPaid(created.apiID);
        OrderList paid = answer(h -> client.getUserOrderList("10", 0, h));
        assertEquals(1, paid.items.size());
        assertEquals("shop-fruit", paid.items.get(0).shop.apiId);
        assertEquals(2, paid.items.get(0).orderProducts.items.get(0).num);
    }

    /** A POST or DELETE that gets no answer at all (the network drops) still reaches its handler's onFailure. */
    @Test
    public void postAndDeleteWithoutAnswerFail() throws Exception {
        BackendServer backend = TestBackend.start();
        AlmezoVolleyClient client = AlmezoVolleyClient.with(RuntimeEnvironment.getApplication());
        // fail(path, 0) makes the server give no answer on that path; passing null later restores
        // normal answers.
        backend.fail("/acc/login", 0);
        backend.fail("/address/", 0);
        // Both calls are cast to a raw handler so one loop can run them through the same
        // Object-typed helper.
        for (java.util.function.Consumer<AlmezoApiHandler<Object>> call : java.util.List.<java.util.function.Consumer<AlmezoApiHandler<Object>>>of(
                h -> client.login("13700000002", "secret1", (AlmezoApiHandler) h),
                h -> client.deleteAddress("a-1", (AlmezoApiHandler) h))) {
            AssertionError failed = null;
            // answer is expected to throw; the catch keeps the error so its message can be
            // checked.
            try {
                answer(call);
            } catch (AssertionError e) {
                failed = e;
            }
            assertNotNull(failed);
            // The message starts with the status, which is 0 here because no HTTP answer came.
            assertEquals(true, failed.getMessage().startsWith("0 "));
        }
        // Restores both endpoints, since the server is shared by every later test.
        backend.fail("/acc/login", null);
        backend.fail("/address/", null);
    }
}
