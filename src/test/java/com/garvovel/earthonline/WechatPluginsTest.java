/*
 * Tests the WechatMiniProgram and WechatPay plugins end to end through the page bridge, each test
 * on its own freshly started MainActivity. WeChat starts out absent, and installWeChat adds a
 * package the OpenSDK accepts as WeChat. Each test then checks the plugin's reply (success flag,
 * data or error message) and what reached WeChat. For mini programs that is the selection
 * arguments of the SDK's content-provider query, and for pay it is the started activity intent.
 */
package com.garvovel.earthonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginsTest {
  /**
   * Every value is written once, because payRefusesEachInvalidFieldBeforeSending swaps one literal
   * at a time with String.replace and a repeated value would change several fields at once.
   */
  private static final String VALID_PAY = "{\"appId\":\"YOUR_WECHAT_APP_ID\",\"partnerId\":\"1900000109\","
    + "\"prepayId\":\"wx201410272009395522657a690389285100\",\"packageValue\":\"Sign=WXPay\","
    + "\"nonceStr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test instance per test, so each test runs on a new activity with consent
   * already recorded.
   */
  private final MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();

  /** Installs a package that the OpenSDK takes for WeChat: its name, its certificate and its pay entry. */
  private void installWeChat(String payEntry) throws Exception {
    // Reads the SDK's own expected signature by reflection, so the fake package passes the SDK's
    // signature check; if the field is renamed this throws NoSuchFieldException.
    Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    certificate.setAccessible(true);
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    // Signature(String) takes the certificate as a hex string, which is the type the field is cast
    // to.
    wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
    wechat.applicationInfo = new ApplicationInfo();
    wechat.applicationInfo.packageName = "com.tencent.mm";
    wechat.applicationInfo.metaData = new Bundle();
    // A null payEntry is stored as is; payRejectsWhenWeChatRefusesTheRequest relies on that.
    wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", payEntry);
    shadowOf(context.getPackageManager()).installPackage(wechat);
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    return WebLayer.call(activity, plugin, method, options);
  }

  /**
   * The whole reply is the failure message, so a wrong answer shows in full; a null reply fails
   * with NullPointerException.
   */
  private static void assertRejected(JSONObject result, String message) throws Exception {
    assertFalse(result.toString(), result.getBoolean("success"));
    assertEquals(message, result.getJSONObject("error").getString("message"));
  }

  @Test
  public void availabilityReportsWhetherWeChatIsInstalled() throws Exception {
    // Before installation both plugins report themselves configured but WeChat not installed.
    for (String plugin : new String[] {"WechatMiniProgram", "WechatPay"}) {
      JSONObject data = call(plugin, "getAvailability", "{}").getJSONObject("data");
      assertTrue(data.getBoolean("configured"));
      assertFalse(data.getBoolean("installed"));
    }
    installWeChat("com.tencent.mm.PayEntry");
    assertTrue(call("WechatMiniProgram", "getAvailability", "{}").getJSONObject("data").getBoolean("installed"));
    JSONObject pay = call("WechatPay", "getAvailability", "{}").getJSONObject("data");
    assertTrue(pay.getBoolean("installed"));
    // The pay plugin's data also carries playBuild, which is false in this build.
    assertFalse(pay.getBoolean("playBuild"));
  }

  @Test
  public void launchOpensMiniProgramThroughWeChat() throws Exception {
    assertRejected(call("WechatMiniProgram", "launch", "{\"userName\":\"gh_abc\",\"path\":\"shop\"}"), "请先安装微信，再打开小程序购买");
    installWeChat("com.tencent.mm.PayEntry");
    RoboCursor answered = new RoboCursor();
    // The shadow resolver answers the SDK's query with this cursor and records the query's
    // selectionArgs on it, so the test can read what the SDK sent.
    shadowOf(context.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), answered);

    // The plugin trims and normalises input: " gh_abc " becomes "gh_abc", "//pages/shop" becomes
    // "pages/shop", and envVersion "trial" is sent as "2".
    JSONObject result = call("WechatMiniProgram", "launch", "{\"userName\":\" gh_abc \",\"path\":\"//pages/shop\",\"envVersion\":\"trial\"}");
    assertTrue(result.getJSONObject("data").getBoolean("launched"));
    // Only arguments 1 to 3 are checked: user name, path and version type.
    assertArrayEquals(new String[] {"gh_abc", "pages/shop", "2"}, Arrays.copyOfRange(answered.selectionArgs, 1, 4));
    // Each launch queries again and overwrites selectionArgs on the same cursor: "develop" gives
    // "1", and "beta" gives "0".
    call("WechatMiniProgram", "launch", "{\"userName\":\"gh_abc\",\"path\":\"a\",\"envVersion\":\"develop\"}");
    assertEquals("1", answered.selectionArgs[3]);
    call("WechatMiniProgram", "launch", "{\"userName\":\"gh_abc\",\"path\":\"a\",\"envVersion\":\"beta\"}");
    assertEquals("0", answered.selectionArgs[3]);
  }

  @Test
  public void launchRefusesIncompleteInput() throws Exception {
    installWeChat("com.tencent.mm.PayEntry");
    // Both are refused with the same message: a user name without the "gh_" prefix, and a path
    // that is blank after trimming.
    assertRejected(call("WechatMiniProgram", "launch", "{\"userName\":\"abc\",\"path\":\"shop\"}"), "小程序购买入口配置不完整");
    assertRejected(call("WechatMiniProgram", "launch", "{\"userName\":\"gh_abc\",\"path\":\"  \"}"), "小程序购买入口配置不完整");
  }

  @Test
  public void payHandsValidOrderToWeChat() throws Exception {
    assertRejected(call("WechatPay", "pay", VALID_PAY), "请先安装微信，再使用微信支付");
    // Without WeChat, nothing is started.
    assertNull(shadowOf(activity).getNextStartedActivity());
    installWeChat("com.tencent.mm.PayEntry");

    assertTrue(call("WechatPay", "pay", VALID_PAY).getJSONObject("data").getBoolean("launched"));
    Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The intent targets the class named in the package's pay-entry meta-data and carries the
    // order's prepayId.
    assertEquals("com.tencent.mm.PayEntry", sent.getComponent().getClassName());
    assertEquals("wx201410272009395522657a690389285100", sent.getStringExtra("_wxapi_payreq_prepayid"));
  }

  @Test
  public void payRefusesEachInvalidFieldBeforeSending() throws Exception {
    installWeChat("com.tencent.mm.PayEntry");
    // Each pair turns one valid value into an invalid one: appId "wx0000", a letter inside
    // partnerId, a packageValue other than "Sign=WXPay", a nine-digit timeStamp, and an empty
    // sign.
    String[][] invalid = {
      {"YOUR_WECHAT_APP_ID", "wx0000"}, {"1900000109", "19000x0109"}, {"Sign=WXPay", "prepay_id=1"},
      {"1412000000", "141200000"}, {"C380BEC2BFD727A4B6845133519F3AD6", ""},
    };
    for (String[] change : invalid) {
      assertRejected(call("WechatPay", "pay", VALID_PAY.replace(change[0], change[1])), "微信支付参数无效");
    }
    // Every rejection happened before anything was handed to WeChat.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void payRejectsWhenWeChatRefusesTheRequest() throws Exception {
    // A WeChat without a pay entry: sendReq does not accept the order.
    installWeChat(null);
    assertRejected(call("WechatPay", "pay", VALID_PAY), "暂时无法打开微信支付");
  }
}
