/*
 * Feeds raw pay-result strings to PayResult and checks the three fields it splits out. It covers
 * values that hold separators of their own, keys in any order, empty values, and null or empty
 * input.
 */
package io.almezo.schoolandroid.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pay result OrderDelegate reads: "9000" is paid, "8000" pending, anything else failed. */
@RunWith(RobolectricTestRunner.class)
public class PayResultTest {

    @Test
    public void splitsStatusMemoAndResult() {
        // The result value holds ';' inside quotes and a nested "{x}". It comes back whole, so the
        // split neither breaks at every ';' nor ends at the first '}'.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"A1;B2\""
                + "&success=\"true\"&sign={x}}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("", paid.getMemo());
        assertEquals("partner=\"2088\"&out_trade_no=\"A1;B2\"&success=\"true\"&sign={x}", paid.getResult());

        // The keys come in a different order here, and the empty braces give "" rather than null.
        PayResult cancelled = new PayResult("resultStatus={6001};result={};memo={用户中途取消}");
        assertEquals("6001", cancelled.getResultStatus());
        assertEquals("用户中途取消", cancelled.getMemo());
        assertEquals("", cancelled.getResult());

        // Null or empty input leaves the fields null, not empty.
        assertNull(new PayResult(null).getResultStatus());
        assertNull(new PayResult("").getResult());
    }
}
