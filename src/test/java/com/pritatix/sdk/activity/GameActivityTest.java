/*
 * Checks that starting GameActivity with no saved user opens the phone-number login home and
 * already shows an SDK answer.
 */
package com.pritatix.sdk.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritatix.sdk.SdkTestBase;

import org.junit.Test;

public class GameActivityTest extends SdkTestBase {

    @Test
    public void startWithoutSavedUserOpensLoginHome() {
        startGame();
        assertNotNull(view("item_area_phone_num"));
        assertTrue(gameResult().startsWith("SDK 返回"));
    }
}
