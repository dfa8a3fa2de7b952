/*
 * Runs the pay screen end to end. Before each test, a local PayServer starts and the app's
 * launcher activity launches. Each case then goes through Launcher.pay and checks the latest toast
 * and the requests the server recorded. The billing stub cancels every flow unless approvePurchase
 * was called, and it keeps an approved purchase owned until it is consumed.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private PayServer server;
    private Activity game;

    @Before
    public void start() throws Exception {
        server = new PayServer();
        game = Launcher.launch().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Every order uses area s1 and role name Hero. The test fails unless PayActivity closes within
     * Launcher.pay's 20-second wait, and the latest toast is returned as the outcome.
     */
    private String pay(String payUrl, String goodsId, String roleId) throws InterruptedException {
        assertTrue("the screen closes", Launcher.pay(game, payUrl, goodsId, roleId, "s1", "Hero").isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anAcceptedOrderReachesBillingAndEndsUnpaid() throws Exception {
        assertEquals("購買已取消!", pay(server.getUrl(), "gem60", "r1"));
        // The checkPay body holds the app id and the five extras, so goodsId gem60 and roleId r1
        // from this call are joined by s1 and Hero from pay.
        assertEquals(List.of("/xsml/checkPay {\"appId\":\"com.evvenor.xsml\",\"goodsId\":\"gem60\",\"roleId\":\"r1\","
                + "\"areaId\":\"s1\",\"roleName\":\"Hero\"}"), server.getReceived());
    }

    @Test
    public void aRejectedOrderShowsTheServersMessage() throws Exception {
        // With a null roleId the server rejects the order, and the screen shows the server's own
        // text naming the missing field.
        assertEquals("訂單資料不全，缺少 roleId", pay(server.getUrl(), "gem60", null));
    }

    @Test
    public void aMissingPageOrServerShowsItsToast() throws Exception {
        assertEquals("連接儲值伺服器異常，請稍候再試!", pay(server.getUrl() + "/missing", "gem60", "r1"));
        server.stop();
        // After stop, the same URL reaches no server, which gives a different toast from the
        // unserved /missing path above.
        assertEquals("連接儲值服務器失敗，請稍後再試!", pay(server.getUrl(), "gem60", "r1"));
    }

    @Test
    public void anApprovedPurchaseIsConsumedAndReported() throws Exception {
        BillingClient.approvePurchase("gem60");
        assertEquals("儲值成功，訂單 XSML1 已付款", pay(server.getUrl(), "gem60", "r1"));
        // Index 1 is the request that follows the checkPay order: the report for order XSML1,
        // which embeds the stub's purchase JSON.
        String report = server.getReceived().get(1);
        assertTrue(report, report.startsWith("/xsml/googlePay {\"orderNo\":\"XSML1\",\"googleOrderData\":"));
        assertTrue(report, report.contains("\"orderId\":\"GPA."));
        // The approval was used up and the purchase was consumed, so this flow finds gem60 neither
        // owned nor approved and is cancelled.
        assertEquals("a consumed purchase can be bought again", "購買已取消!", pay(server.getUrl(), "gem60", "r1"));
    }

    @Test
    public void anOwnedPurchaseIsHandledAgainFromTheHistory() throws Exception {
        BillingClient.approvePurchase("gem60");
        // This direct flow, outside PayActivity, uses up the approval and leaves gem60 owned but
        // unconsumed. PayActivity's own flow then gets ITEM_ALREADY_OWNED, and the order is still
        // paid and reported.
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build()
                .launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("gem60")).build());
        assertEquals("儲值成功，訂單 XSML1 已付款", pay(server.getUrl(), "gem60", "r1"));
        assertTrue(server.getReceived().get(1).startsWith("/xsml/googlePay {\"orderNo\":\"XSML1\""));
    }
}
