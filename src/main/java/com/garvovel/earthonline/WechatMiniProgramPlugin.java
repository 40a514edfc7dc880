/*
 * Exposes two calls to the web layer. One reports whether the SDK handle exists and the messaging
 * app is installed; the other validates a mini program target and asks the installed app to open
 * it. load creates and registers the shared api handle, and both calls check it before doing
 * anything.
 */
package com.garvovel.earthonline;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatMiniProgram")
public class WechatMiniProgramPlugin extends Plugin {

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
    call.resolve(result);
  }

  @PluginMethod
  public void launch(PluginCall call) {
    if (api == null) {
      call.reject("官网版尚未配置微信开放平台 AppID");
      return;
    }
    if (!api.isWXAppInstalled()) {
      call.reject("请先安装微信，再打开小程序购买");
      return;
    }

    // Missing options become empty strings, so they fail the check below instead of throwing;
    // envVersion defaults to release.
    String userName = call.getString("userName", "").trim();
    String path = call.getString("path", "").trim();
    String envVersion = call.getString("envVersion", "release").trim();
    // The account name must start with gh_ and a path is required; otherwise the call is rejected
    // before any request is built.
    if (!userName.startsWith("gh_") || path.isEmpty()) {
      call.reject("小程序购买入口配置不完整");
      return;
    }
    while (path.startsWith("/")) path = path.substring(1);

    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = userName;
    req.path = path;
    // develop opens the test build, trial the preview build, anything else the release build
    if ("develop".equals(envVersion)) req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
    else if ("trial".equals(envVersion)) req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
    else req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;

    // sendReq only reports whether the request was handed off. A false result rejects the call;
    // success resolves with launched true without waiting for the mini program.
    if (!api.sendReq(req)) {
      call.reject("暂时无法打开微信小程序");
      return;
    }

    JSObject result = new JSObject();
    result.put("launched", true);
    call.resolve(result);
  }
}
