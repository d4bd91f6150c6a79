// Stand-in: the outside face-verification library. It asks the user to confirm with a plain
// dialog instead of a camera check, reports the check to the account server (as the library's
// back end does) and answers in the JSON the callers parse.
package com.pritatix.sdk.faceauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.HttpUtils;

import org.json.JSONObject;

/**
 * Face verification stand-in. On "认证" it posts the check to the account server
 * (/api/face!verify.action, uid and sid) and answers the server's {"status","message":token};
 * on "取消" it answers {"status":"cancel","message":...}.
 */
public class FaceAuthHelper {

    private FaceAuthHelper() {
    }

    /**
     * Face check during login (login status 10026); the token answered becomes the user's token.
     */
    public static void loginFaceAuth(Activity activity, long uid, String sid, String faceStrategy,
                                     String faceTitle, String faceContent, Callable<Object> callback) {
        showFaceDialog(activity, "uid=" + uid + "&sid=" + (sid == null ? "" : sid), faceTitle, faceContent, callback);
    }

    /**
     * Face check during real-name binding (bind status 10026).
     */
    public static void RealNameFaceAuth(Activity activity, long uid, String faceStrategy,
                                        String faceTitle, String faceContent, Callable<Object> callback) {
        showFaceDialog(activity, "uid=" + uid, faceTitle, faceContent, callback);
    }

    private static void showFaceDialog(Activity activity, String form, String title, String content,
                                       Callable<Object> callback) {
        new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "人脸认证" : title)
                .setMessage(TextUtils.isEmpty(content) ? "请完成人脸认证" : content)
                .setCancelable(false)
                .setPositiveButton("认证", (dialog, which) -> HttpUtils.asyncPost(
                        SdkConfigManager.getInstanse().getAccountUrl() + "/api/face!verify.action", form,
                        answer -> activity.runOnUiThread(() ->
                                callback.call(answer != null ? answer : result("-1", "人脸认证失败")))))
                .setNegativeButton("取消", (dialog, which) ->
                        callback.call(result("cancel", "用户取消了人脸认证")))
                .show();
    }

    private static String result(String status, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("message", message);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
