package com.pritatix.sdk.activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;

class GameActivity$4$1 implements Callable<String> {
   final GameActivity$4 outer;

   GameActivity$4$1(GameActivity$4 callback) {
      this.outer = callback;
   }

   public void call(String result) {
      ToastUtils.show("分享 返回：" + result);
      BaseUtil.logDebugMsg("com.pritatix.sdk", "bilicut 返回：" + result);
   }
}
