package com.pritatix.sdk.util;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Date;

/**
 * Event reports to the log server.
 */
public class ExceptionReportUtil {

    private static final String EVENT_LOG_PATH = "/api/log_report!eventLog.action";

    /**
     * Posts an event off the UI thread to the log server's event log as the form field
     * params=&lt;json&gt; with type, game, channel, data (jsonData as text), time, model and device id.
     * With report false the event is only written to the log.
     */
    public static void eventLog(Activity activity, boolean report, String type, String jsonData,
                                String game, String channel) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("game", game);
            obj.put("channel", channel);
            obj.put("data", jsonData);
            obj.put("time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
            obj.put("model", PhoneUtil.getDeviceMODEL());
            obj.put("imei", activity == null ? "" : PhoneUtil.getImei(activity));
            final String json = obj.toString();
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "eventLog: " + json);
            if (!report) {
                return;
            }
            String url = SdkConfigManager.getInstanse().getLogmonitorUrl() + EVENT_LOG_PATH;
            HttpUtils.asyncPost(url, "params=" + URLEncoder.encode(json, "UTF-8"), new Callable<String>() {
                @Override
                public void call(String result) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "eventLog result: " + result);
                }
            });
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "eventLog failed: " + e);
        }
    }
}
