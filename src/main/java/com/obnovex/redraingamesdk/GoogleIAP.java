/*
 * Connects Google Play Billing in-app purchases to a Unity scene by sending tab-separated strings
 * to a game object named "GoogleIAP". InitIAP must run first: it stores the context, builds the
 * BillingClient with a purchase listener, and starts the connection. Once setup succeeds, it loads
 * SKU details into vecSkuDetails, which Pay later searches. Purchases reported as PURCHASED,
 * whether they come from the purchase listener, QueryPurchases or CShareCallQueryPurchases, pass
 * through ConsumePurchase. That method parks each one in vecWaitConsumePurchase until the consume
 * callback matches its token and tells Unity to deliver it.
 */
package com.obnovex.redraingamesdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GoogleIAP {
    //=====================globals ##########################
    public static GoogleIAP Instance = new GoogleIAP();
    /**
     * Set by InitIAP and null before it; Pay casts it to Activity, so a non-Activity context only
     * works for GetAndroidID and GetCountry.
     */
    Context parent;
    BillingClient billingClient;
    /**
     * Replaced wholesale by the SKU details callback, so it can become null or empty; until that
     * callback runs it is empty and Pay does nothing.
     */
    List<SkuDetails> vecSkuDetails = new LinkedList<SkuDetails>();
    /**
     * Purchases handed to consumeAsync whose callback has not yet arrived, looked up by purchase
     * token and removed once consumed.
     */
    List<Purchase> vecWaitConsumePurchase = new LinkedList<Purchase>();
    /**
     * Gates only the debug prints; a few println calls below run regardless.
     */
    boolean m_bIsDebug = false;

    static public void TestFun()
    {
        System.out.println("GoogleIAP::TestFun()");
    }


    void VerifityPurchase(Purchase p)
    {
        // Sends SKU, token and developer payload, for example "gems_100\tTOKEN\tPAYLOAD", to
        // JavaCallVerifityPurchase.
        CallUnity("GoogleIAP","JavaCallVerifityPurchase", p.getSku()+"\t"+p.getPurchaseToken() + "\t"+p.getDeveloperPayload());
    }
    void CShareCallQueryPurchases(String strToken)
    {
        // Consumes only the owned INAPP purchase whose token equals strToken. An unknown or
        // still-pending token leads to no consume and no message to Unity.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(m_bIsDebug)
            System.out.println("GoogleIAP::CShareCallQueryPurchases(): purchasesCode:"+purchasesResult.getResponseCode()+ " code:"+purchasesResult.getBillingResult().getResponseCode()+" msg:"+purchasesResult.getBillingResult().getDebugMessage() + " verrifityToken:" + strToken);
        for(Purchase purchase : purchasesResult.getPurchasesList())
        {
            if(m_bIsDebug)
                System.out.println("GoogleIAP::CShareCallQueryPurchases(): sku:"+purchase.getSku()+ " state:"+purchase.getPurchaseState());
            // Both conditions must hold, so a pending purchase with the matching token is skipped;
            // break stops after the first match.
            if (purchase.getPurchaseToken().equals(strToken)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                this.ConsumePurchase(purchase);
                break;
            }
        }
    }

    //###################################### tool function ########################
    void CallUnity(String strObjName, String strFunName,  String strParam)
    {
        try
        {
            // UnitySendMessage is looked up by reflection on every call, so this class needs no
            // compile-time reference to UnityPlayer. Passing the Class object as receiver works
            // because a static method ignores it.
            Class<?> classObj = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = classObj.getMethod("UnitySendMessage", String.class,String.class,String.class);
            m.invoke(classObj,strObjName,strFunName,strParam);

        } catch (IllegalAccessException e)
        {
            // Every failure is printed and swallowed, so callers never learn that a message was
            // not delivered.
            System.out.println("GoogleIAP::CallUnity(): illegal method not found");
        }
        catch (InvocationTargetException e)
        {
            System.out.println("GoogleIAP::CallUnity(): invoke method not found");
        }
        catch (NoSuchMethodException e)
        {
            System.out.println("GoogleIAP::CallUnity(): unitysendmessage method not found");
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("GoogleIAP::CallUnity(): unityplayer class not found");
        }

    }

    //###################################### impl function ########################
    void ConsumePurchase(final Purchase p)
    {
        // Consuming, unlike acknowledging, lets the same in-app product be bought again; delivery
        // to Unity happens only in the callback below.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken())
                .build();
        // Added before consumeAsync is called so the entry is already there however soon the
        // callback fires.
        vecWaitConsumePurchase.add(p);

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if(m_bIsDebug)
                    System.out.println("GoogleIAP::onConsumeResponse(): code:"+billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                // A non-OK consume leaves the purchase in the waiting list and sends Unity
                // nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("GoogleIAP::onConsumeResponse(): 发货:" + purchaseToken);
                    int i = 0;
                    // Linear scan by token; i stays at the matching index, so the message and the
                    // removal below use the same entry.
                    for (; i < vecWaitConsumePurchase.size(); ++i)
                    {
                        if (vecWaitConsumePurchase.get(i).getPurchaseToken().equals(purchaseToken))
                        {
                            if(m_bIsDebug)
                                System.out.println("GoogleIAP::onConsumeResponse(): 发货:" + vecWaitConsumePurchase.get(i).getSku());
                            break;
                        }
                    }
                    // Delivery signal to Unity as "sku\torderId".
                    CallUnity("GoogleIAP", "JavaCallConsumePurchase", vecWaitConsumePurchase.get(i).getSku()+"\t"+vecWaitConsumePurchase.get(i).getOrderId());

                    // Removing by index keeps a later consume of the same token from matching this
                    // entry again.
                    vecWaitConsumePurchase.remove(i);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }
    void handlePurchase(Purchase purchase) {
        // Acknowledges a PURCHASED purchase that is not yet acknowledged, which keeps it owned
        // rather than consumed; the acknowledge result is only logged, and PENDING or other states
        // are ignored.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                if (!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if(m_bIsDebug)
                                System.out.println("GoogleIAP::onAcknowledgePurchaseResponse(): code:"+billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());

                        }
                    };
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
                break;
            case Purchase.PurchaseState.PENDING: break;
        }
    }
    void QueryPurchases()
    {
        // Consumes every PURCHASED INAPP purchase the cached query returns, with no token filter,
        // unlike CShareCallQueryPurchases; a null result or an empty list does nothing.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(purchasesResult!=null && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size()>0)
        {
            if(m_bIsDebug)
                System.out.println("GoogleIAP::QueryPurchases(): purchasesCode:"+purchasesResult.getResponseCode()+ " code:"+purchasesResult.getBillingResult().getResponseCode()+" msg:"+purchasesResult.getBillingResult().getDebugMessage());
            for(Purchase purchase : purchasesResult.getPurchasesList())
            {
                if(m_bIsDebug)
                    System.out.println("GoogleIAP::QueryPurchases(): sku:"+purchase.getSku()+ " state:"+purchase.getPurchaseState());
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                this.ConsumePurchase(purchase);
            }
        }
    }
    //##################################### export function #######################
    public void InitIAP(Context con, String[] sku, boolean isDebug)
    {
        // billingClient and parent are null until this runs, so every other instance method
        // depends on InitIAP having been called.
        this.parent = con;
        m_bIsDebug = isDebug;

        //支付接口返回接收器
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if(m_bIsDebug)
                    System.out.println("GoogleIAP::onPurchasesUpdated(): 购买返回结果:"+billingResult.getResponseCode());
                // Each PURCHASED purchase is sent to consume and Unity gets JavaCallPaySuccess
                // ("orderId\toriginalJson") at once. JavaCallConsumePurchase arrives later, only
                // if the consume succeeds; pending purchases get no message yet.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                            continue;
                        ConsumePurchase(purchase);
                        CallUnity("GoogleIAP","JavaCallPaySuccess", purchase.getOrderId()+"\t"+purchase.getOriginalJson());
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    if(m_bIsDebug)
                        System.out.println("GoogleIAP::onPurchasesUpdated(): 用户取消内购");/* Handle an error caused by a user cancelling the purchase flow. */
                    // A cancel and any other error each pass the billing debug message to separate
                    // Unity handlers.
                    CallUnity("GoogleIAP", "JavaCallPayCanceled", billingResult.getDebugMessage());
                }
                else
                {
                    if(m_bIsDebug)
                        System.out.println("GoogleIAP::onPurchasesUpdated(): 内购发生错误code="+billingResult.getResponseCode());
                    CallUnity("GoogleIAP","JavaCallPayFailed", billingResult.getDebugMessage());
                }
            }
        };
        //创建支付客户端
        billingClient = BillingClient.newBuilder(con).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        //启动连接
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(m_bIsDebug)
                    System.out.println("GoogleIAP::onBillingSetupFinished(): code:"+billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                // SKU details are queried only after a successful setup; a failed setup is just
                // logged, leaving vecSkuDetails empty so Pay stays a no-op.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; query the SKU details.
                    List<String> skuList = Arrays.asList(sku);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Assigned before the response code is checked, so a failed query can
                            // leave null or an empty list here; Pay checks for null.
                            vecSkuDetails = skuDetailsList;
                            if(m_bIsDebug)
                                System.out.println("GoogleIAP::onSkuDetailsResponse(): code:"+billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if(m_bIsDebug)
                                        System.out.println("GoogleIAP::onSkuDetailsResponse():  originalJson:"+skuDetails.getOriginalJson());
                                }
                            }
                        }
                    };
                    billingClient.querySkuDetailsAsync(params.build(), listener);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged; nothing here calls startConnection again.
                if(m_bIsDebug)
                    System.out.println("GoogleIAP::onBillingServiceDisconnected()");
            }
        };
        // startConnection returns at once; setup completes in onBillingSetupFinished.
        billingClient.startConnection(billingClientStateListener);

        // The country is sent right away, without waiting for the billing connection.
        this.CallUnity("GoogleIAP","JavaCallGetCountry", this.GetCountry());
    }

    public String GetAndroidID()
    {
        // Reads ANDROID_ID through the parent context's content resolver, so it requires InitIAP
        // first.
        return Settings.System.getString(parent.getContentResolver(), Settings.System.ANDROID_ID);
    }

    public String GetCountry()
    {
        // Country code from the context's configured locale, for example "US"; it may be an empty
        // string when the locale has no country.
        return parent.getResources().getConfiguration().locale.getCountry();
    }

    void Pay(String strSKU)
    {
        // Null happens when the SKU details callback received no list.
        if(vecSkuDetails == null)
            return ;

        SkuDetails skuDetails = null;
        // Linear search by SKU id; the first match wins.
        for (int i = 0; i < vecSkuDetails.size(); ++i)
        {
            if(vecSkuDetails.get(i).getSku().equals(strSKU))
            {
                skuDetails = vecSkuDetails.get(i);
                break;
            }
        }

        // An unknown SKU returns silently, with no message to Unity.
        if(skuDetails == null) return ;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The purchase outcome arrives later through the listener set in InitIAP; this result only
        // reports whether the flow could launch, and it is only logged.
        BillingResult billingResult = billingClient.launchBillingFlow((Activity)parent, billingFlowParams);
        if(m_bIsDebug)
            System.out.println("GoogleIAP::Pay(): code:"+billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());

    }




}
