package com.pritatix.sdk.activity;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;

class GameActivity$6 implements Callable<Object> {
   final GameActivity outer;

   GameActivity$6(GameActivity activity) {
      this.outer = activity;
   }

   public void call(Object result) {
      BaseUtil.logDebugMsg("ZJM", "WakeTool返回：" + result.toString());
   }
}
