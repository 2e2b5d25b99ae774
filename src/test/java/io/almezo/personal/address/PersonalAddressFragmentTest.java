/*
 * Robolectric tests that drive the delivery-address screens reached from MainActivity's personal
 * tab, against a test backend started fresh for each test. Every test registers a new phone
 * number, logs in, and sets AppState before the activity is built, so the app starts logged in.
 * Addresses are seeded and checked through direct HTTP calls that carry the account's token, while
 * the screens are read after idling the main looper, since clicks and backend answers are posted
 * to it. The tests cover the list, the form and its chained pickers, validation, the default flag,
 * deletion, picking during checkout, a failed load and lifecycle changes.
 */
package io.almezo.personal.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.redpacket.NewRedPacketDialog;
import io.almezo.personal.PersonalFragment;
import io.almezo.personal.R;
import io.almezo.schoolandroid.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Delivery addresses from the Me tab: the list, the form with its pickers, default, delete, and picking one. */
@RunWith(RobolectricTestRunner.class)
public class PersonalAddressFragmentTest {
    /**
     * Shared by all tests in the class, so each test registers a distinct account: the first test
     * gets 13600000001, the second 13600000002.
     */
    private static int phones;
    private BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String phone, token;

    /** A new account, logged in as SplashActivity leaves it, on the Me tab. */
    @Before
    public void openMeTab() throws Exception {
        backend = TestBackend.start();
        // The counter is pre-incremented, so numbering starts at 0001; past 9999 the number would
        // grow beyond eleven digits.
        phone = "1360000" + String.format("%04d", ++phones);
        token = TestBackend.login(RuntimeEnvironment.getApplication(), phone);
        // Set before the activity is built, so MainActivity reads a logged-in state from its first
        // lifecycle call.
        AppState.Token = token;
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The tab switch is a fragment transaction; waiting on top() lets it commit before any
        // test reads the container.
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
        TestBackend.waitFor(() -> top() instanceof PersonalFragment);
    }

    private Fragment top() {
        // Running the looper for a second of virtual time flushes pending transactions and posted
        // answers; because top() is polled inside waitFor lambdas, every poll also moves the UI
        // forward.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(io.almezo.schoolandroid.R.id.container);
    }

    private static String text(View view, int id) {
        // Also used for EditText fields, which extend TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        // the home tab's popup of a new account's red packets may land at any time: it is passed over
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the newest shown dialog backward returns the latest one that is not a red
        // packet popup; null means none is shown, which the area-picker loops test for.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (!(shown.get(i) instanceof NewRedPacketDialog)) return shown.get(i);
        return null;
    }

    /** The backend's answer to a call with this account's token. */
    private JsonObject call(String method, String path, String body) throws Exception {
        // A null body sends no body, which is how GET requests are made.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path)).header("token", token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        // Every endpoint used here must answer with a JSON object; any other body makes the parse
        // throw.
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    private JsonArray stored() throws Exception {
        return call("GET", "/user/addresss", null).getAsJsonArray("items");
    }

    /** An address in Hangzhou (西湖区, the m-xh market's area), straight into the backend. */
    private String addAddress(String receiver) throws Exception {
        // The JSON is built by concatenation, so a receiver containing a quote would break it; the
        // returned value is the new address's id.
        return call("POST", "/address", "{\"receiver\":\"" + receiver + "\",\"telephone\":\"" + phone + "\",\"detail\":\"101室\","
                + "\"province\":{\"id\":\"p-zj\"},\"city\":{\"id\":\"c-hz\"},\"area\":{\"id\":\"a-xh\"}}").get("id").getAsString();
    }

    /** The address list, opened from the Me tab, once it shows n rows. */
    private RecyclerView openList(int n) throws Exception {
        // Precondition: the Me tab is on top, because the button is looked up in the top
        // fragment's view.
        top().getView().findViewById(R.id.address_btn).performClick();
        assertTrue(top() instanceof PersonalAddressFragment);
        RecyclerView list = (RecyclerView) top().getView().findViewById(R.id.address_list);
        // Waiting for the item count alone is not enough: the extra idle lets the rows bind, so
        // that row() finds a view holder instead of null.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == n);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // Throws NullPointerException if the position is not laid out yet.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Confirms a picker dialog as it opens (the wheel stands on its middle entry). */
    private void pick(View form, int button) throws Exception {
        View btn = form.findViewById(button);
        // Waits until the button is enabled before clicking it.
        TestBackend.waitFor(btn::isEnabled);
        btn.performClick();
        dialog().findViewById(R.id.confirm).performClick();
    }

    /** Lets answers still on their way arrive (the looper runs for a second). */
    private static void settle() throws InterruptedException {
        // end is fixed before waiting starts, so the wait lasts at least one second from the call.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.waitFor(() -> System.currentTimeMillis() > end);
    }

    private void save(View form, String message) {
        // The reset makes the assertion read the toast from this click; if none appears, the
        // latest toast text is null and the assertion fails.
        ShadowToast.reset();
        form.findViewById(R.id.save_btn).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressIsAddedWithThePickersAndEdited() throws Exception {
        // A seeded row makes the test prove that the new address lands at position 0, ahead of the
        // older one.
        addAddress("李四");
        RecyclerView list = openList(1);
        list.getRootView().findViewById(R.id.add_btn).performClick();
        assertTrue(top() instanceof PersonalAddressEditFragment);
        assertEquals("新增收货地址", activity.mToolbar.getTitle());
        View form = top().getView();
        ((EditText) form.findViewById(R.id.user_et)).setText("张三");
        ((EditText) form.findViewById(R.id.phone_et)).setText("13912345678");
        // The area button is clicked until a dialog shows, because the first clicks can come
        // before the area data has loaded.
        TestBackend.waitFor(() -> {
            form.findViewById(R.id.area_btn).performClick();
            return dialog() != null && dialog().isShowing();
        });
        dialog().findViewById(R.id.confirm).performClick();
        assertEquals("江苏省南京市栖霞区", text(form, R.id.area_tv));
        pick(form, R.id.school_btn);
        assertEquals("南京师范大学仙林校区", text(form, R.id.school_tv));
        pick(form, R.id.dorm_btn);
        assertEquals("茶苑2栋", text(form, R.id.dorm_tv));
        ((EditText) form.findViewById(R.id.detail_address_et)).setText("305室");
        form.findViewById(R.id.save_btn).performClick();

        TestBackend.waitFor(() -> top() instanceof PersonalAddressFragment && list.getAdapter().getItemCount() == 2);
        ShadowLooper.idleMainLooper();
        assertEquals("张三", ((TextView) row(list, 0, R.id.name_text)).getText().toString());
        // The row text is area, school and dorm joined directly, then a space and the detail.
        assertEquals("江苏省南京市栖霞区南京师范大学仙林校区茶苑2栋 305室", ((TextView) row(list, 0, R.id.address_text)).getText().toString());

        row(list, 0, R.id.edit_address).performClick();
        assertTrue(top() instanceof PersonalAddressEditFragment);
        assertEquals("编辑收货地址", activity.mToolbar.getTitle());
        View edit = top().getView();
        // The edit form fills itself asynchronously; waiting for the dorm text keeps the loaded
        // data from overwriting the name change below.
        TestBackend.waitFor(() -> "茶苑2栋".equals(text(edit, R.id.dorm_tv)));
        assertEquals("张三", text(edit, R.id.user_et));
        ((EditText) edit.findViewById(R.id.user_et)).setText("张三丰");
        edit.findViewById(R.id.save_btn).performClick();
        TestBackend.waitFor(() -> top() instanceof PersonalAddressFragment
                && "张三丰".equals(((TextView) row(list, 0, R.id.name_text)).getText().toString()));
        // The backend also lists newest first, so index 0 is the edited address, and its dorm id
        // survives a save that changed only the name.
        JsonObject saved = stored().get(0).getAsJsonObject();
        assertEquals("张三丰", saved.get("receiver").getAsString());
        assertEquals("d-njnu-2", saved.getAsJsonObject("dorm").get("id").getAsString());
        // Still two records: editing updated the address rather than adding a new one.
        assertEquals(2, stored().size());
    }

    @Test
    public void eachMissingFieldIsRefusedWithItsMessage() throws Exception {
        openList(0).getRootView().findViewById(R.id.add_btn).performClick();
        View form = top().getView();
        // Each save shows the first failing check in form order: receiver, phone, area, school,
        // dorm, detail.
        save(form, "请输入收货人");
        ((EditText) form.findViewById(R.id.user_et)).setText("张三");
        ((EditText) form.findViewById(R.id.phone_et)).setText("1391234567");
        save(form, "请输入正确的电话号码");
        ((EditText) form.findViewById(R.id.phone_et)).setText("13912345678");
        save(form, "请选择区域");

        // The school and dorm pickers refuse to open until the choice they depend on is made, and
        // each says why in a toast.
        form.findViewById(R.id.school_btn).performClick();
        assertEquals("请先选择区域", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.dorm_btn).performClick();
        assertEquals("请先选择学校", ShadowToast.getTextOfLatestToast());
        TestBackend.waitFor(() -> {
            form.findViewById(R.id.area_btn).performClick();
            return dialog() != null && dialog().isShowing();
        });
        dialog().findViewById(R.id.confirm).performClick();
        save(form, "请选择学校");
        pick(form, R.id.school_btn);
        save(form, "请选择宿舍楼");
        pick(form, R.id.dorm_btn);
        save(form, "请填写详细地址");
        // None of the refused saves reached the backend.
        assertEquals(0, stored().size());
    }

    @Test
    public void defaultIsMovedAndDeletingAsksFirst() throws Exception {
        String first = addAddress("李四");
        String second = addAddress("王五");
        RecyclerView list = openList(2);
        // newest first: 王五, then 李四 (the first address, the default)
        assertTrue(row(list, 1, R.id.default_btn).isSelected());
        row(list, 0, R.id.default_btn).performClick();
        TestBackend.waitFor(() -> row(list, 0, R.id.default_btn).isSelected());
        // Only one row is marked default at a time.
        assertFalse(row(list, 1, R.id.default_btn).isSelected());
        assertEquals(second, call("GET", "/user/address/default", null).get("id").getAsString());

        row(list, 0, R.id.delete_address).performClick();
        // Cancelling the confirmation leaves both records in place.
        dialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(2, stored().size());
        row(list, 0, R.id.delete_address).performClick();
        dialog().findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        JsonArray left = stored();
        assertEquals(1, left.size());
        // The deleted row was the newer one, so only the first address is left.
        assertEquals(first, left.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void checkoutPicksAnAddress() throws Exception {
        String first = addAddress("李四");
        String second = addAddress("王五");
        ArrayList<String> picked = new ArrayList<>();
        picked.add(first);
        // as the checkout's address row asks for it
        activity.onFragmentIntent(null, new Intent("io.almezo.order.address").putStringArrayListExtra("list", picked));
        assertTrue(top() instanceof PersonalAddressFragment);
        RecyclerView list = (RecyclerView) top().getView().findViewById(R.id.address_list);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 2);
        ShadowLooper.idleMainLooper();
        // The id already in the list marks its row as selected and disables its delete button.
        assertTrue(row(list, 1, R.id.is_select).isSelected());
        assertFalse(row(list, 1, R.id.delete_address).isEnabled());

        row(list, 0, R.id.click_container).performClick();
        // The tap replaces the list's contents instead of appending to them, then closes the
        // address screen.
        assertEquals(1, picked.size());
        assertEquals(second, picked.get(0));
        assertTrue(top() instanceof PersonalFragment);
    }

    @Test
    public void listSurvivesAFailedLoadAndTwoQuickDeletes() throws Exception {
        addAddress("李四");
        addAddress("王五");
        backend.fail("/user/addresss", 0);
        top().getView().findViewById(R.id.address_btn).performClick();
        View screen = top().getView();
        // The list load is made to fail, and the screen reports it with a toast.
        TestBackend.waitFor(() -> "操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The add layout stays hidden after a failed load.
        assertEquals(View.GONE, screen.findViewById(R.id.add_img_layout).getVisibility());
        backend.fail("/user/addresss", null);
        // Returns to the Me tab so that openList can start from its button.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // both rows deleted one after the other, the second before the first answer is shown
        RecyclerView list = openList(2);
        row(list, 0, R.id.delete_address).performClick();
        dialog().findViewById(R.id.btn_confirm).performClick();
        while (stored().size() != 1) Thread.sleep(20);
        row(list, 1, R.id.delete_address).performClick();
        // getLatestDialog is used instead of dialog(), which would idle the looper and deliver the
        // first answer early.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        while (stored().size() != 0) Thread.sleep(20);
        // Both answers, once applied in turn, leave the list empty.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void editFormKeepsItsEditsAndItsSave() throws Exception {
        addAddress("李四");
        RecyclerView list = openList(1);
        // an answer without a body leaves the form empty
        backend.fail("/address/", 204);
        row(list, 0, R.id.edit_address).performClick();
        View empty = top().getView();
        settle();
        // An answer with no body leaves the receiver field empty.
        assertEquals("", text(empty, R.id.user_et));
        backend.fail("/address/", null);
        // Back on the list, so the next edit opens a fresh form.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // the user switches apps and comes back: the edit stays
        row(list, 0, R.id.edit_address).performClick();
        View edit = top().getView();
        TestBackend.waitFor(() -> "李四".equals(text(edit, R.id.user_et)));
        ((EditText) edit.findViewById(R.id.user_et)).setText("李四光");
        // Pausing and resuming does not reload the saved address over the user's change.
        controller.pause().resume();
        settle();
        assertEquals("李四光", text(edit, R.id.user_et));

        // saved just before the app is closed
        edit.findViewById(R.id.save_btn).performClick();
        // The activity is destroyed right after the save click, yet the backend still receives the
        // request.
        controller.pause().stop().destroy();
        settle();
        // The stored receiver matches the edit made just before the app closed.
        assertEquals("李四光", stored().get(0).getAsJsonObject().get("receiver").getAsString());
    }
}
