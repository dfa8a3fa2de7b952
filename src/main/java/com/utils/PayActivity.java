/*
 * Runs one in-app purchase. onCreate reads the order fields from the launching Intent, gzips them
 * as JSON and posts them to pay_url + /xsml/checkPay. When the reply has result true, it connects
 * a BillingClient, looks up goodsId as an INAPP product and launches the billing flow.
 * purchasesUpdatedListener gets the outcome and passes each PURCHASED item to consume; after a
 * successful consume, the Google purchase data, the role fields and orderNo are gzipped and posted
 * to /xsml/googlePay. The order fields, orderNo and billingClient are static, so all instances
 * share them and they hold the values from the latest onCreate.
 */
package com.utils;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evvenor.xsml.BuildConfig;
import com.evvenor.xsml.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    /**
     * Base address for both server calls. onCreate sets it, and consume reads it later when it
     * builds the /xsml/googlePay address.
     */
    private static String pay_url = "";
    private static String goodsId;//商品ID
    private static String roleId;//遊戲用戶ID
    private static String areaId;//用戶伺服器ID
    private static String roleName;//遊戲用戶名稱
    /**
     * Filled from map.orderNo in the checkPay reply. consume sends it to /xsml/googlePay to link
     * the Google purchase to this server order.
     */
    private static String orderNo;//遊戲伺服器訂單
    /**
     * Built only on the success path of checkPay. onDestroy ends the connection and sets it to
     * null only when the client is ready.
     */
    private static BillingClient billingClient;
    /**
     * Receives the outcome of launchBillingFlow. It consumes owned purchases, replays purchase
     * history when the item is already owned, and otherwise shows a toast. Through
     * ToastTool.makeText, each toast also finishes the activity.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // A list can hold several purchases. Each one goes through handlePurchase, which
            // consumes only those in the PURCHASED state.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The item is already owned, so the INAPP purchase history is fetched. Each record
                // is rebuilt from its JSON and signature into a Purchase, so it can go through
                // handlePurchase and consume like a new purchase.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            // An empty history list, or a response that is not OK, does nothing
                            // and shows no message.
                            if (list.size() > 0) {
                                for (PurchaseHistoryRecord record : list) {
                                    try {
                                        Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                                        handlePurchase(purchase);
                                    } catch (JSONException e) {
                                        ToastTool.makeText(PayActivity.this, "解析歷史訂單資料異常!");
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                ToastTool.makeText(PayActivity.this, "購買已取消!");
            } else {
                // The numeric response code is put in front of the message. For example, code 6
                // shows as "6，購買失敗，請重試!".
                ToastTool.makeText(PayActivity.this, billingResult.getResponseCode() + "，購買失敗，請重試!");
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //這行主要是"讓Activity不會有標題顯示"
        setTitle("");
        setContentView(R.layout.activity_pay);

        Intent request = getIntent();
        //客戶訂單伺服器
        pay_url = request.getStringExtra("pay_url");
        //商品ID
        goodsId = request.getStringExtra("goodsId");
        //遊戲用戶ID
        roleId = request.getStringExtra("roleId");
        //伺服器ID
        areaId = request.getStringExtra("areaId");
        //用戶名稱
        roleName = request.getStringExtra("roleName");
        //包裝所需資料
        JSONObject orderJson = new JSONObject();
        try {
            // appId comes from BuildConfig.APPLICATION_ID, not from the Intent, so it always names
            // this build's application.
            orderJson.put("appId", BuildConfig.APPLICATION_ID);
            orderJson.put("goodsId", goodsId);
            orderJson.put("roleId", roleId);
            orderJson.put("areaId", areaId);
            orderJson.put("roleName", roleName);
        } catch (JSONException e) {
            Toast.makeText(PayActivity.this, "處理儲值資料異常，請稍候再試!", Toast.LENGTH_LONG).show();
            //1.關閉活動
            finishActivity();
        }
        //2.壓縮儲值訂單資訊，方便傳輸
        String gzipData = GzipTool.compress(orderJson.toString());
        // ConcurrentSkipListMap 依據 key 排序
        Map<String, String> netParams = new ConcurrentSkipListMap<>();
        // The whole order travels as one gzipped string under reqBodyData. With a single key, the
        // sorted map does not change the request.
        netParams.put("reqBodyData", gzipData);
        //3.連接儲值系統，建立伺服器訂單
        NetConnectUtils.getInstance().postDataAsynToNet(pay_url + "/xsml/checkPay", netParams, new NetConnectUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException, JSONException {
                // The body is read once as text and checked for a 404 page before it is parsed as
                // JSON.
                String resultStr = response.body().string();
                //客戶伺服器有異常
                if (resultStr.contains("404 Not Found")) {
                    ToastTool.makeText(PayActivity.this, "連接儲值伺服器異常，請稍候再試!");
                } else {
                    try {
                        // Expected reply: {"result":bool,"msg":string,"map":{"orderNo":string}}. A
                        // missing field throws JSONException, which leads to the parse-error toast
                        // below. orderNo is stored before result is checked, so
                        // {"result":false,"msg":"x","map":{"orderNo":"A1"}} sets orderNo to A1 and
                        // then shows x.
                        JSONObject responseObject = new JSONObject(resultStr);
                        //建立訂單結果
                        final boolean result = responseObject.getBoolean("result");
                        //訊息代碼
                        final String msg = responseObject.getString("msg");
                        //伺服器訂單編號
                        final JSONObject orderInfo = responseObject.getJSONObject("map");
                        orderNo = orderInfo.getString("orderNo");
                        //4.成功或失敗下一步。
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result) {
                                    //成功資訊:建立谷歌訂單。
                                    //1.初始化
                                    billingClient = BillingClient.newBuilder(PayActivity.this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                                    //2.建立谷歌連線
                                    billingClient.startConnection(new BillingClientStateListener() {
                                        @Override
                                        public void onBillingSetupFinished(BillingResult billingResult) {
                                            // If setup does not return OK, nothing more happens
                                            // and no message is shown.
                                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                                //3.取得建立購買Google訂單的商品，取得商品資訊
                                                final List<String> skuList = new ArrayList<>();
                                                // Only the single goodsId from the Intent is
                                                // queried, as an in-app product.
                                                skuList.add(goodsId);
                                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                                // When the query is OK and returns at least one
                                                // entry, the first SkuDetails starts the billing
                                                // flow. Otherwise a product-not-found toast is shown
                                                // and the activity finishes.
                                                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                                    @Override
                                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                                        //4.取得購買商品資訊回應代碼。
                                                        if (billingResult.getResponseCode() == BillingResponseCode.OK && list.size()>0) {
                                                            // 5.正常情況應該有詳細的產品資訊
                                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                                                            //5.開始購買流程，結果由 purchasesUpdatedListener 接收
                                                            billingClient.launchBillingFlow(PayActivity.this, billingFlowParams);
                                                        } else {
                                                            //查無購買商品資訊
                                                            ToastTool.makeText(PayActivity.this, "購買商品不存在，詳情請聯繫客服。");
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onBillingServiceDisconnected() {
                                            // Reconnects with the same listener. A later OK setup
                                            // runs onBillingSetupFinished again, which queries the
                                            // product and launches the billing flow again.
                                            billingClient.startConnection(this);
                                        }
                                    });
                                } else {
                                    //失敗資訊:伺服器建立訂單失敗。
                                    ToastTool.makeText(PayActivity.this, msg);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the reply is not valid JSON or lacks result, msg, map or
                        // map.orderNo.
                        ToastTool.makeText(PayActivity.this, "解析服務器返回數據異常，請稍候再試!");
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network failure. The toast runs on the UI thread and finishes the
                        // activity.
                        ToastTool.makeText(PayActivity.this, "連接儲值服務器失敗，請稍後再試!");
                    }
                });
            }
        });
    }

    /**
     * Purchases in any other state, such as pending, are ignored here.
     */
    void handlePurchase(Purchase purch) {//已購買的訂單才進行消耗
        if (purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            consume(purch);
        }
    }

    /**
     * Consumes the purchase by its token. Only an OK consume result leads to the /xsml/googlePay
     * report; any other result does nothing.
     */
    void consume(final Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                //消耗訂單成功，通知後端完成儲值作業
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    try {
                        //整理Google回應資訊
                        JSONObject googleOrderInfo = new JSONObject();
                        // The raw purchase JSON, signature, order id and package name are passed
                        // on unchanged.
                        googleOrderInfo.put("originalJson", purchase.getOriginalJson());
                        googleOrderInfo.put("signature", purchase.getSignature());
                        googleOrderInfo.put("orderId", purchase.getOrderId());
                        googleOrderInfo.put("packageName", purchase.getPackageName());

                        //整理遊戲用戶資訊
                        JSONObject roleInfo = new JSONObject();
                        roleInfo.put("roleId", roleId);
                        roleInfo.put("areaId", areaId);
                        roleInfo.put("roleName", roleName);
                        //最後整理通知客戶網址所需資訊
                        JSONObject googleOrderData = new JSONObject();
                        // orderNo is read from the static field when the consume finishes. For a
                        // purchase replayed from history, it is the orderNo of the latest checkPay
                        // in this process.
                        googleOrderData.put("orderNo", orderNo);
                        googleOrderData.put("googleOrderData", googleOrderInfo);
                        googleOrderData.put("roleData", roleInfo);
                        //壓縮訂單方便傳輸
                        Map<String, String> requestParam = new ConcurrentSkipListMap<>();
                        // The whole report travels as one gzipped string under payData.
                        requestParam.put("payData", GzipTool.compress(googleOrderData.toString()));

                        NetConnectUtils.getInstance().postDataAsynToNet(pay_url + "/xsml/googlePay", requestParam, new NetConnectUtils.MyNetCall() {
                            @Override
                            public void success(Call call, Response response) throws IOException, JSONException {
                                String resultStr = response.body().string();
                                //客戶伺服器有異常
                                if (resultStr.contains("404 Not Found")) {
                                    // Each failure message on this path tells the user to contact
                                    // support if the currency did not arrive, and it finishes the
                                    // activity.
                                    ToastTool.makeText(PayActivity.this, "連接儲值伺服器異常，若未收到元寶，請聯繫客服補發!");
                                } else {
                                    try {
                                        JSONObject responseObject = new JSONObject(resultStr);
                                        final String msg = responseObject.getString("msg");
                                        // On success, the server's msg is shown on the UI thread
                                        // and the activity finishes.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastTool.makeText(PayActivity.this, msg);
                                            }
                                        });
                                    } catch (Exception e) {
                                        ToastTool.makeText(PayActivity.this, "解析服務器返回數據異常，若未收到元寶，請聯繫客服補發!");
                                    }
                                }
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                ToastTool.makeText(PayActivity.this, "連接儲值服務器失敗，若未收到元寶，請聯繫客服補發!");
                            }
                        });

                    } catch (Exception e) {
                        // Catches JSON building errors and any exception thrown while the report
                        // request is set up.
                        ToastTool.makeText(PayActivity.this, "解析Google返回訂單數據異常，若未收到元寶，請聯繫客服補發!");
                    }
                }
            }
        };
        // Starts the consume. The listener above runs when Google Play answers.
        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the client exists but is not ready, it is not ended and the static field keeps it.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * 1.關閉活動
     */
    private void finishActivity() {
        // Finishing only asks the system to close the activity; the calling method keeps running
        // to its end.
        PayActivity.this.finish();
    }
}
