package com.baidu.mobads.remote;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.util.BrowserWebViewClient;
import com.baidu.mobads.util.Utils;

import java.lang.reflect.Field;

import org.json.JSONObject;

class AdContainerWebViewClient extends BrowserWebViewClient {

        final AdContainer container;
        
        AdContainerWebViewClient(AdContainer adContainer) {
        	this.container = adContainer;
        }
        
        /** True when url is on the host of the page the container loads (adUrl): only that page may call the bridge. */
        private boolean isAdPage(String url) {
            // Compared case-insensitively. A null url, or a missing host on either side, gives
            // false.
            String host = Uri.parse(container.adUrl).getHost();
            return url != null && host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
        }

        // Calls from the page arrive as resource loads of the form mobads://method?params
        @Override
		public void onLoadResource(WebView view, String url) {
			String pattern = "mobads://";
			if (url.startsWith(pattern)) {
            	// Checks the top page URL, not the resource url. Requests made while
            	// confsInProgress is set, or from any other page, are passed on to the default
            	// handling unprocessed.
            	if (JsInterface.confsInProgress.get() || !isAdPage(view.getUrl())) {
            	    super.onLoadResource(view, url);
            	    return;
                }
            	Logger.log("AdContainer.onLoadResource threadid:" + Thread.currentThread().getId());
            	String neturl = CacheUtils.decodeUrl(url);
            	neturl = neturl.substring(pattern.length());
            	int query = neturl.indexOf("?");
            	String methodName = query < 0 ? neturl : neturl.substring(0, query);
            	String params = query < 0 ? "" : neturl.substring(query + 1);
				Logger.log("AdContainer.webViewClient.onLoadResource methodName=" + methodName + "  params=" + params);
				JsInterface js = container.jsInterface;
				if (methodName.equals("onAdSwitch")) {
					js.onAdSwitch();
				} else if (methodName.equals("onAdShow")) {
					js.onAdShow();
				} else if (methodName.equals("onAdFailed")) {
					try {
						JSONObject param = new JSONObject(params);
						// A missing failCode gives 1. Unparseable params skip the call entirely.
						int failCode = param.optInt("failCode", 1);
						js.onAdFailed(failCode);
					} catch (Exception e) {
					}
				} else if (methodName.equals("onAdClick")) {
					js.onAdClick();
				} else if (methodName.equals("getConfs")) {
				    // The finally block always answers. With unparseable params, fireEvent still
				    // runs, with an empty token and whatever keys were added before the failure,
				    // as few as none ({}).
				    String token = "";
                    JSONObject result = new JSONObject();
                    try {
                        JSONObject param = new JSONObject(params);
                        token = param.optString("token");
                        Logger.log("AdContainer set Confs");
                        Context context = container.getContext();
                        result.putOpt("BT", 3);
                        result.putOpt("APPSID", AdManager.getAppId(context));
                        result.putOpt("APPSEC", AdManager.getAppSec(context));
                        // Both channel lookups read a static channelId field through AdView's
                        // proxy loader. Any failure, including a null loader, only skips CHID.
                        ClassLoader cl = AdView.getProxyLoader();
                        try {
                            String adProductClassName = CacheUtils.getAdSettingsClassName();
                            Class<?> clazz = cl.loadClass(adProductClassName);
                            Field field = clazz.getDeclaredField("channelId");
                            field.setAccessible(true);
                            result.putOpt("CHID", (String) field.get(null));
                        } catch (Exception e) {
                            Logger.log("AdSettings channelId not exists");
                        }
                        // The AdService channel id, when present, takes precedence
                        try {
                            String infoClassName = CacheUtils.getAdServiceClassName();
                            Class<?> clazz = cl.loadClass(infoClassName);
                            Field field = clazz.getDeclaredField("channelId");
                            field.setAccessible(true);
                            String value = (String) field.get(null);
                            Logger.log("AdService.channelId = " + value);
                            result.putOpt("CHID", value);
                        } catch (Exception e2) {
                            Logger.log(e2.getMessage());
                        }
                        result.putOpt("PACK", AdManager.getAppPackage(context));
                        result.putOpt("AP", container.getAdPresent());
                        result.putOpt("WRAPPER", SdkInfo.wrapperName + "bt3");
                        result.putOpt("WRAPPER_VER", SdkInfo.version);
                        result.putOpt("N", SdkInfo.nParam);
                        result.putOpt("SMS", true);
                        result.putOpt("MAI", true);
                        result.putOpt("SN", AdManager.getDeviceId(context));
                    } catch (Exception e) {
                    } finally {
                        js.fireEvent(token, result.toString());
                    }
                } else if (methodName.equals("setActionUrl")) {
				    // Parse failure passes an empty string, a missing jsonPar passes "{}", and the
				    // flag is always true.
				    String action = "";
                    try {
				        JSONObject param = new JSONObject(params);
	                    action = param.optString("jsonPar", "{}");
                    } catch (Exception e) {
					} finally {
					    js.setActionUrl(action, true);
					}
				} else if (methodName.equals("setVisibility")) {
                    // INVISIBLE is used only when params fail to parse. Parsed params without "v"
                    // give optInt's 0, which is View.VISIBLE.
                    int visibility = View.INVISIBLE;
					try {
						JSONObject param = new JSONObject(params);
						visibility = param.optInt("v");
					} catch (Exception e) {
					} finally {
					    js.setVisibility(visibility);
                    }
				} else if (methodName.equals("onInited")) {
					// False on parse failure or a missing key.
					boolean inited = false;
					try {
						JSONObject param = new JSONObject(params);
						inited = param.optBoolean("inited");
					} catch (Exception e) {
					} finally {
					    js.onInited(inited);
					}
				} else if (methodName.equals("invoke.sendActivation")) {
					try {
						JSONObject param = new JSONObject(params);
						Context context = container.getContext();
						// The parameters go on as their JSON text behind the literal
						// "{activity}|||" prefix. Any failure is dropped.
						CacheUtils.sendCommand(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + param.toString());
					} catch (Exception e) {
					}
				} else if (methodName.equals("updatePatch")) {
					try {
						JSONObject param = new JSONObject(params);
						int version = param.optInt("v");
						String md5 = param.optString("token");
						// url is required: getString throws without it and no update is requested.
						// v defaults to 0 and token to an empty string.
						String patchUrl = param.getString("url");
						js.updatePatch(version, patchUrl, md5);
					} catch (Exception e) {
					}
				}
			} else {
				super.onLoadResource(view, url);
			}
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			Logger.log("AdContainer onReceivedError", errorCode, description, failingUrl);
			// The video check fires synchronously, and only when the failing URL is the
			// container's own page. The splash check below can fire for the same error too.
			if (container.adView.isVideoSdkView() && container.adUrl.equals(failingUrl)) {
				container.getInlineAdListener().onVideoError();
			}
			if (container.adView.isSplashSdkView() && failingUrl.startsWith("https://mobads.baidu.com/ads/index.htm")) {
				// Posted through the container's Handler, so onAdFailed runs later on the thread
				// that built the container rather than inside this callback.
				container.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						container.getInlineAdListener().onAdFailed("ERROR_CONTENT");
					}
				});
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts the load on every SSL error; it never proceeds.
			handler.cancel();
			Logger.log("AdContainer ssl error & cancel!");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log("AdContainer shouldOverrideUrlLoading", url + "  type=" + container.adType);
			// && binds tighter than ||, so only types 1 and 3 keep ad-page links inside the
			// WebView. For example, a type 4 view opens even an ad-page link through
			// Utils.openUrl, and returning true stops the WebView from navigating.
			if (container.adType != 1 && container.adType != 3 || !isAdPage(url)) {
				Utils.openUrl(view.getContext(), url);
				return true;
			}
			return false;
		}

	}
