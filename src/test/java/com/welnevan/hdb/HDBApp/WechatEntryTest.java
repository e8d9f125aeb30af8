/*
 * Tests that WeChat login and payment requests from the Wechat plugin are answered when WeChat's
 * reply reaches the app's entry activities. Each test runs the action and checks that only the
 * pending answer is recorded. reply() then plays WeChat: it sends a response bundle through the
 * open SDK's message channel and builds the targeted entry activity from the resulting intent. The
 * activity's handling then adds the final answer to the same Answers list.
 */
package com.welnevan.hdb.HDBApp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welnevan.hdb.HDBApp.wxapi.WXEntryActivity;
import com.welnevan.hdb.HDBApp.wxapi.WXPayEntryActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stands in for the WeChat app: installed as com.tencent.mm, it sends WeChat's replies. */
@RunWith(RobolectricTestRunner.class)
public class WechatEntryTest {
    /**
     * The answer each request records while WeChat has not yet replied.
     */
    private static final String WAITING = "NO_RESULT \"No result\"";
    private final Host host = new Host();

    @Before
    public void installWeChat() throws Exception {
        // The SDK's expected WeChat signature is read by reflection so the fake package carries a
        // matching one.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        // Payment entry metadata on the fake WeChat package, read by the SDK on the payment path.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "Pay");
        shadowOf(host.activity.getPackageManager()).installPackage(info);
    }

    private Activity reply(Class<? extends Activity> entry, BaseResp resp) {
        // Checks and consumes the launch toward WeChat that the request must have made.
        assertEquals("com.tencent.mm", shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.activity.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        // The response writes itself into the bundle in the form WeChat sends.
        resp.toBundle(args.bundle);
        // send starts the entry activity. Robolectric records that intent instead of launching it,
        // and it is read back below.
        MMessageActV2.send(host.activity, args);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // The SDK's incoming-intent check looks for this token extra, so it is put on the intent
        // before the entry activity reads it.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup() runs the entry activity's lifecycle through onResume with this intent.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Test
    public void loginAnswerReachesTheWaitingCall() throws Exception {
        // Arguments are scope, then state; the state is echoed back in the final answer.
        Host.Answers answers = host.execute("Wechat", "sendAuthRequest", "snsapi_userinfo", "login");
        assertEquals(asList(WAITING), answers.results);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE";
        resp.state = "login";
        // The entry activity must finish itself once it has passed the response on.
        assertTrue(reply(WXEntryActivity.class, resp).isFinishing());
        assertEquals(asList(WAITING, "OK {\"code\":\"CODE\",\"state\":\"login\"}"), answers.results);
    }

    @Test
    public void cancelledPaymentAnswersTheWaitingCall() throws Exception {
        // Single quotes and bare keys are accepted by org.json; all five values are strings.
        JSONObject order = new JSONObject("{partnerid:'1',prepayid:'2',noncestr:'3',timestamp:'4',sign:'5'}");
        Host.Answers answers = host.execute("Wechat", "sendPaymentRequest", order);
        assertEquals(asList(WAITING), answers.results);
        PayResp resp = new PayResp();
        // A user cancel must turn into an ERROR answer, not OK.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(reply(WXPayEntryActivity.class, resp).isFinishing());
        assertEquals(asList(WAITING, "ERROR \"用户点击取消并返回\""), answers.results);
    }
}
