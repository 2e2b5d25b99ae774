package io.almezo.schoolandroid.wxapi;

import static org.junit.Assert.assertEquals;

import com.tencent.mm.opensdk.modelpay.PayResp;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** WeChat's answer to a payment: the order is asked for, and the screen ends whatever that answers. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void paidOrderThatCannotBeAskedForEnds() throws Exception {
        BackendServer backend = TestBackend.start();
        AppState.OrderID = "mo-1";
        backend.fail("/mainOrder", 0);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp paid = new PayResp();
        paid.errCode = 0;
        activity.onResp(paid);
        TestBackend.waitFor(activity::isFinishing);
        assertEquals("支付结果确认中...", ShadowToast.getTextOfLatestToast());
        backend.fail("/mainOrder", null);
    }
}
