package com.pritatix.sdk.activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

class GameActivity$4 implements Callable<Object> {
   final GameActivity outer;

   GameActivity$4(GameActivity activity) {
      this.outer = activity;
   }

   public void call(Object result) {
      try {
         Map resultMap = (Map)JsonUtil.getInstance().fromJson(String.valueOf(result), Map.class);
         String status = (String)resultMap.get("status");
         String message = (String)resultMap.get("message");
         ToastUtils.show("录屏结果：" + message);
         // With status "2" the message holds the video uri, which is shared
         if (!"1".equals(status) && "2".equals(status)) {
            JSONObject shareParams = new JSONObject();
            shareParams.put("videoUri", message);
            PritatixSDK.getInstance().share("bilicut", shareParams.toString(), new GameActivity$4$1(this));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
