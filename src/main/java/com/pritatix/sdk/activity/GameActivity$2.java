package com.pritatix.sdk.activity;

import com.pritatix.sdk.callback.Callable;

class GameActivity$2 implements Callable<Object> {
   final GameActivity outer;

   GameActivity$2(GameActivity activity) {
      this.outer = activity;
   }

   public void call(Object result) {
   }
}
