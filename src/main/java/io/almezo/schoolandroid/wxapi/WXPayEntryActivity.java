/*
 * Receives WeChat SDK responses: handleIntent hands the launching intent, or a later one from
 * onNewIntent, to onResp. A pay response with code 0 polls the server order in AppState.OrderID
 * through tryAfterPay, which broadcasts "io.almezo.broadcast" once the order is paid. A cancel
 * (-2) or any other pay code shows a toast and closes the activity. A share response shows a toast
 * and closes it.
 */
package io.almezo.schoolandroid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.models.OrderResult;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private static final String TAG = "WXPayEntryActivity";

    /**
     * Counts server checks that found the order still unpaid; tryAfterPay gives up once it reaches
     * 3.
     */
    private int payRetryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("WXEntryActivity","WxPay被调用");
        api = WXAPIFactory.createWXAPI(this, AppState.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest response before it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("onResp",""+resp.getType());
        Log.e("onResp2",""+resp.errStr);
        Log.e("onResp3",""+resp.errCode);
        // The two type checks are separate ifs; a response of any other type leaves the activity
        // open.
        if(resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX){
            if(resp.errCode==0){
                Toast.makeText(this,"支付成功",Toast.LENGTH_SHORT).show();
                tryAfterPay(AppState.OrderID);

            }else if(resp.errCode==-2){
                Log.e("WXEntryActivity","支付取消");
                Toast.makeText(this,"支付取消",Toast.LENGTH_SHORT).show();
                finish();
            }else {
                Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if(resp.getType()==ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {//微信分享回调
            if(resp.errCode==0){
                Toast.makeText(this,"分享成功",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this,"分享失败",Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * Polls the order until the server reports it paid. Retries are immediate, and payRetryCount
     * reaching 3 stops them, so there are at most three queries before the "confirming" toast. A
     * failed query ends with that toast at once.
     */
    private void tryAfterPay(final String orderID){
        if(payRetryCount>=3){
            Toast.makeText(this, "支付结果确认中...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AlmezoVolleyClient.with(this).getMainOrder(orderID, new AlmezoApiHandler<OrderResult>() {
            @Override
            public void onSuccess(int i, OrderResult orderResult) {
                if (orderResult.isPay) {
                    // A paid order is announced with a broadcast that carries only the action, for
                    // any receiver registered for it, and then the activity closes.
                    Intent broadcast = new Intent();
                    broadcast.setAction("io.almezo.broadcast");
                    sendBroadcast(broadcast);
                    finish();
                } else {
                    payRetryCount ++;
                    tryAfterPay(orderID);
                }
            }

            @Override
            public void onFailure(int code, String error) {
                Toast.makeText(WXPayEntryActivity.this, "支付结果确认中...", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

}
