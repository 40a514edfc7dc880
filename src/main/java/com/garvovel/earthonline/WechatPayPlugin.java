/*
 * Hands a server-prepared payment order to the installed messaging app. pay checks the handle and
 * the installation, trims every field and rejects any order whose values break fixed shape rules.
 * It then sends a PayReq and resolves once the request is handed off. getAvailability reports the
 * same readiness, plus a playBuild flag that is always false.
 */
package com.garvovel.earthonline;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

  private IWXAPI api;

  @Override
  public void load() {
    api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID", true);
    api.registerApp("YOUR_WECHAT_APP_ID");
  }

  @PluginMethod
  public void getAvailability(PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", api != null);
    result.put("installed", api != null && api.isWXAppInstalled());
    result.put("playBuild", false);
    call.resolve(result);
  }

  @PluginMethod
  public void pay(PluginCall call) {
    if (api == null) {
      call.reject("官网版尚未配置微信开放平台 AppID");
      return;
    }
    if (!api.isWXAppInstalled()) {
      call.reject("请先安装微信，再使用微信支付");
      return;
    }

    // clean turns a missing field into an empty string, so absent values fail the checks below
    // rather than throwing.
    String appId = clean(call.getString("appId"));
    String partnerId = clean(call.getString("partnerId"));
    String prepayId = clean(call.getString("prepayId"));
    String packageValue = clean(call.getString("packageValue"));
    String nonceStr = clean(call.getString("nonceStr"));
    String timeStamp = clean(call.getString("timeStamp"));
    String sign = clean(call.getString("sign"));

    // appId must equal the registered id, partnerId must be 1 to 32 digits, packageValue must be
    // exactly Sign=WXPay and timeStamp exactly ten digits. prepayId, nonceStr and sign must be
    // non-empty and no longer than 64, 32 and 512 characters.
    if (!"YOUR_WECHAT_APP_ID".equals(appId)
      || !partnerId.matches("[0-9]{1,32}")
      || prepayId.isEmpty()
      || prepayId.length() > 64
      || !"Sign=WXPay".equals(packageValue)
      || nonceStr.isEmpty()
      || nonceStr.length() > 32
      || !timeStamp.matches("[0-9]{10}")
      || sign.isEmpty()
      || sign.length() > 512) {
      call.reject("微信支付参数无效");
      return;
    }

    PayReq req = new PayReq();
    req.appId = appId;
    req.partnerId = partnerId;
    req.prepayId = prepayId;
    req.packageValue = packageValue;
    req.nonceStr = nonceStr;
    req.timeStamp = timeStamp;
    req.sign = sign;
    // A false return means the request never reached the app, so the call is rejected. Success
    // resolves only with launched true, not with the payment outcome.
    if (!api.sendReq(req)) {
      call.reject("暂时无法打开微信支付");
      return;
    }

    JSObject result = new JSObject();
    result.put("launched", true);
    call.resolve(result);
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
