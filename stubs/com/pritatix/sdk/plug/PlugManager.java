// Stand-in: the outside plug-ins of the SDK (the "ShushuLog" analytics, the "bilicut" screen
// record / share clip plug-in and the WakeTool plug-in). Events are kept in memory and logged;
// the recorder cannot encode video, so the clip it hands back is an empty file.
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.pritatix.sdk.callback.Callable;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plug-in stand-in. Record / share / WakeTool answers are JSON texts {"status", "message"}:
 * status "0" done, "1" failed, "2" record finished (message = the clip's uri).
 */
public class PlugManager {

    private static final String TAG = "PlugManager";
    private static PlugManager sInstance;

    private final List<Map<String, String>> mEvents = new ArrayList<>();
    private boolean mRecording;

    private PlugManager() {
    }

    public static synchronized PlugManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlugManager();
        }
        return sInstance;
    }

    /**
     * Reports an event of a plug-in (e.g. "ShushuLog", "login", json): kept and logged.
     */
    public synchronized void eventReport(String plug, String event, String data) {
        Map<String, String> item = new HashMap<>();
        item.put("plug", plug);
        item.put("event", event);
        item.put("data", data);
        mEvents.add(Collections.unmodifiableMap(item));
        Log.d(TAG, "eventReport " + plug + " " + event + " " + data);
    }

    /** The events reported so far, oldest first. */
    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(mEvents);
    }

    /**
     * Screen record: action "start" begins, "stop" ends and answers status "2" with the clip's uri.
     */
    public void record(Activity activity, String action, Callable<Object> callback) {
        if ("start".equals(action)) {
            if (mRecording) {
                answer(callback, "1", "正在录屏中");
                return;
            }
            mRecording = true;
            answer(callback, "0", "录屏开始");
        } else if ("stop".equals(action)) {
            if (!mRecording) {
                answer(callback, "1", "当前没有在录屏");
                return;
            }
            mRecording = false;
            try {
                File dir = new File(activity.getCacheDir(), "record");
                dir.mkdirs();
                File clip = new File(dir, "record_" + System.currentTimeMillis() + ".mp4");
                clip.createNewFile();
                answer(callback, "2", Uri.fromFile(clip).toString());
            } catch (Exception e) {
                answer(callback, "1", "录屏保存失败：" + e.getMessage());
            }
        } else {
            answer(callback, "1", "不支持的录屏操作：" + action);
        }
    }

    /**
     * Shares through a plug-in; "bilicut" takes {"videoUri": ...} and opens the system share
     * sheet for the clip when some app on the device takes it.
     */
    public void share(Activity activity, String type, String params, Callable<String> callback) {
        if (!"bilicut".equals(type)) {
            answer(callback, "1", "不支持的分享类型：" + type);
            return;
        }
        try {
            String videoUri = new JSONObject(params).optString("videoUri");
            if (TextUtils.isEmpty(videoUri)) {
                answer(callback, "1", "缺少视频地址");
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("video/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoUri));
            if (send.resolveActivity(activity.getPackageManager()) == null) {
                answer(callback, "1", "没有可以分享视频的应用");
                return;
            }
            activity.startActivity(Intent.createChooser(send, "分享录屏"));
            answer(callback, "0", "已打开分享");
        } catch (Exception e) {
            answer(callback, "1", "分享失败：" + e.getMessage());
        }
    }

    /**
     * WakeTool: "keepOn" / "release" keep the screen on or let it sleep, "state" tells which,
     * "brightness" sets the window brightness to params (0..1, or -1 for the system's).
     */
    public void wakeTool(Activity activity, String action, String params, Callable<Object> callback) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        boolean keepOn = (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        if ("keepOn".equals(action)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            answer(callback, "0", "屏幕常亮已开启");
        } else if ("release".equals(action)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            answer(callback, "0", "屏幕常亮已关闭");
        } else if ("state".equals(action)) {
            answer(callback, "0", keepOn ? "on" : "off");
        } else if ("brightness".equals(action)) {
            float value;
            try {
                value = Float.parseFloat(params);
            } catch (Exception e) {
                answer(callback, "1", "亮度参数错误：" + params);
                return;
            }
            if (value != -1f && (value < 0f || value > 1f)) {
                answer(callback, "1", "亮度超出范围：" + params);
                return;
            }
            attrs.screenBrightness = value;
            activity.getWindow().setAttributes(attrs);
            answer(callback, "0", "亮度已设为" + params);
        } else {
            answer(callback, "1", "不支持的 WakeTool 操作：" + action);
        }
    }

    @SuppressWarnings("unchecked")
    private static void answer(Callable<?> callback, String status, String message) {
        String json;
        try {
            JSONObject result = new JSONObject();
            result.put("status", status);
            result.put("message", message);
            json = result.toString();
        } catch (Exception e) {
            json = "{}";
        }
        Log.d(TAG, json);
        if (callback != null) {
            ((Callable<Object>) callback).call(json);
        }
    }
}
