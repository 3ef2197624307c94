/*
 * Wraps the Play Billing client in one shared instance that keeps per-SKU LiveData caches of
 * purchase state and product details, and reports errors and results to a
 * BillingDataSourceListener. Callers first register product IDs with setSKU. refreshSkuDetail then
 * builds the LiveData entries and, once the connection is ready, sends one product-details query
 * for each non-empty product type; the responses are counted down and reported together as one
 * result. Purchase queries, the purchase-updated callback, consumption and acknowledgement all
 * write into skuStateMap, which isPurchased and canPurchase read. launchBillingFlow starts either
 * an in-app flow or a subscription flow, depending on whether upgrade SKUs are passed.
 */
package jp.co.torlano.rqframework.purchase;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PlayStore と通信するためのクラス
 */
public class BillingDataSource {
  // ------------------------------------------------------------------------------
  // private インターフェース
  // ------------------------------------------------------------------------------

  // Google Play に存在する商品の状態定数
  @Retention(RetentionPolicy.SOURCE)
  public @interface SkuStateInt {
  }

  /**
   * Local purchase states, each carrying an int code: UNKNOWN holds -999, and the rest hold 0 to 3
   * in the order listed.
   */
  public enum SkuState {
    SKU_STATE_UNKNOWN(-999),                      // ユーザの価値 未知の状態
    SKU_STATE_UNSPECIFIED(0),   // 0 再度購入可能な状態
    SKU_STATE_PENDING(1),              // 1 購入が承認待ち状態
    SKU_STATE_PURCHASED(2),             // 2 購入済みな状態
    SKU_STATE_PURCHASED_AND_ACKNOWLEDGED(3); // 2 に加えて承認済みな状態

    public int getValue() {
      return value;
    }

    private final int value;

    SkuState(int value)
    {
      this.value = value;
    }

    /**
     * 引数で渡された値に対応する SkuState を取得する。
     * @param value 数値
     * @return 対応する SkuState
     */
    public static SkuState fromInteger(@SkuStateInt int value)
    {
      // Matches the raw int against each constant's code; any other int, such as 4, returns null,
      // so callers must handle a null result.
      switch (value)
      {
        case 1:
          return SkuState.SKU_STATE_PENDING;
        case 2:
          return SkuState.SKU_STATE_PURCHASED;
        case 3:
          return SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
        case -999:
          return SkuState.SKU_STATE_UNKNOWN;
        case 0:
          return SkuState.SKU_STATE_UNSPECIFIED;
        default:
          return null;
      }
    }

    @NonNull
    @Override
    public String toString() {
      // Switches on the int code instead of using name(). Every constant's code has a case here,
      // so no constant ever reaches the default branch.
      switch (value)
      {
        case 1:
          return "SKU_STATE_PENDING";
        case 2:
          return "SKU_STATE_PURCHASED";
        case 3:
          return "SKU_STATE_PURCHASED_AND_ACKNOWLEDGED";
        case -999:
          return "SKU_STATE_UNKNOWN";
        case 0:
          return "SKU_STATE_UNSPECIFIED";
        default:
          return "INVALID PARAM : " + value;
      }
    }
  }

  // ------------------------------------------------------------------------------
  // 変数
  // ------------------------------------------------------------------------------
  private static final String TAG = "TrivialDrive:" + BillingDataSource.class.getSimpleName();

  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully built instance to
   * other threads.
   */
  private static volatile BillingDataSource sInstance;
  /**
   * Built once in the constructor with the purchase-updated listener attached; endConnection ends
   * it, and the object keeps no way to reconnect it after that.
   */
  private final BillingClient billingClient;

  /**
   * Receives every error string and each end-of-operation result; it is fixed by whichever call
   * first creates the instance.
   */
  private final BillingDataSourceListener listener;  // リスナー

  /**
   * Set only by MyBillingClientStateListener: true after an OK setup, false after a failed setup
   * or a disconnect. startConnection reads it to choose between reconnecting and calling back at
   * once.
   */
  private boolean billingSetupComplete = false;

  // ローカルキャッシュ
  private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
  /**
   * Keyed by product ID; each entry stays without a value until a details response posts to it,
   * and getAvailableAllSKUs relies on that.
   */
  private final Map<String, MutableLiveData<ProductDetails>> skuDetailsLiveDataMap = new HashMap<>();
  /**
   * Shared by the consume and acknowledge paths. While a purchase is in this set, a second consume
   * or acknowledge of it is refused until the billing callback removes it.
   */
  private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

  // 購入したSKU情報
  private final SingleMediatorLiveEvent<List<String>> newPurchase = new SingleMediatorLiveEvent<>();
  
  // 消費したSKU情報
  private final SingleMediatorLiveEvent<List<String>> purchaseConsumed = new SingleMediatorLiveEvent<>();

  // 購入フロー処理中
  private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();

  // このアプリで扱う商品ID
  private List<String> knownInappSKUs;
  /**
   * Null until setSKU runs; refreshPurchasesAsync and the valid* checks treat null the same as
   * empty.
   */
  private List<String> knownSubscriptionSKUs;

  // 接続状態の受け取り用イベントリスナー
  private MyBillingClientStateListener myBillingClientStateListener = new MyBillingClientStateListener();

  // 購入フローの実行結果受け取り用イベントリスナー
  private PurchasesUpdatedListener myPurchasesUpdatedListener = new MyPurchasesUpdatedListener();

  // サーバから取得した商品情報の受け取り
  private ProductDetailsResponseListener myProductDetailsResponseListener = new MyProductDetailsResponseListener();

  /**
   * True while a round of product-details queries is outstanding. It is written with postValue, so
   * a new value becomes visible only after the main thread applies it.
   */
  private MutableLiveData<Boolean> isQueryProductDetails = new MutableLiveData<>();
  /**
   * Number of details responses still expected in the current round: 0, 1 or 2. It goes up before
   * each query is sent and down in each response.
   */
  private int querySkuDetailCount = 0;

  // ProductDetail取得単位の情報
  private ArrayList<ProductDetailsState> productDetailStates = new ArrayList<>();

  // ------------------------------------------------------------------------------
  // インターフェース
  // ------------------------------------------------------------------------------

  // 初期化処理が完了したことの通知用インターフェース
  public interface BillingClientConnectionEndListener {
    /**
     * Called after every setup callback, whether setup succeeded or failed, and called directly
     * when setup is already complete.
     */
    void onConnectionSetUpFinish();
  }


  // ------------------------------------------------------------------------------
  // メソッド
  // ------------------------------------------------------------------------------


  /**
   * コンストラクタ（シングルトン化のために private）
   * @param application 呼び出しアプリケーション
   * @param listener 外部からの呼び出しクラスへの通信手段
   */
  private BillingDataSource(
  final Application application, final BillingDataSourceListener listener) {
    // The field initializer for myPurchasesUpdatedListener runs before this constructor body, so
    // the listener is already set when the builder reads it.
    this.listener = listener;
    billingClient = BillingClient.newBuilder(application)
        .setListener(myPurchasesUpdatedListener)
        .enablePendingPurchases().build();

    // postValue applies these starting values on the main thread later, not within this call.
    billingFlowInProcess.postValue(false);
    isQueryProductDetails.postValue(false);
  }

  /**
   * このクラスの取得（シングルトン化）
   * @param application 呼び出しアプリケーション
   * @param listener 外部からの呼び出しクラスへの通信手段
   * @return このクラスのインスタンス
   */
  public static BillingDataSource getInstance(final Application application,
  BillingDataSourceListener listener) {
    // The unlocked check skips synchronization once an instance exists; the second check inside
    // the lock stops two threads from each building a client.
    if (sInstance == null) {
      synchronized (BillingDataSource.class) {
        if (sInstance == null) {
          // Only the first caller's application and listener are used; arguments passed on later
          // calls are ignored until endConnection clears the instance.
          sInstance = new BillingDataSource(application, listener);
        }
      }
    }
    return sInstance;
  }

  /**
   * 初回1回だけ実行する。（複数回実行可能だがインナー処理は1回だけ）
   */
  public void startConnection(BillingClientConnectionEndListener connectionEndListener) {
    // Once setup has succeeded, the listener is called at once.
    if (billingSetupComplete == false) {
      // Queues the callback for onBillingSetupFinished. Each call made before setup completes
      // starts another connection attempt, and every queued callback runs once when a setup result
      // arrives.
      myBillingClientStateListener.addConnectionEndListener(connectionEndListener);
      // Start setup. This is asynchronous and needs a listener to receive the result.
      billingClient.startConnection(myBillingClientStateListener);
    } else {
      // Runs synchronously on the caller's thread, before startConnection returns.
      connectionEndListener.onConnectionSetUpFinish();
    }

  }

  /**
   * 課金クライアントとの接続を終了し、インスタンスを破棄する。（次の getInstance で新しく生成される）
   */
  public void endConnection() {
    billingClient.endConnection();
    // Clearing the singleton makes the next getInstance build a new client and accept a new
    // listener. References that callers already hold still point to this ended instance.
    sInstance = null;
  }

  /**
   * 内部クラスが使用する商品ID（SKU）をセットする。
   *
   * <p><b>Important：</b>このメソッドを最初に呼び出さないと後々のメソッドが正常に</p>
   * <p>動作しなくなるので、必ず最初にこのメソッドで呼び出すこと</p>
   *
   * @param knownInappSKUs
   *    消費型商品のプロダクトID（SKU一括指定用）/（有効値：同名のSKUが"inapp"で登録されていること）
   *    null が指定された場合は空のListが生成される。
   *    空のListが指定された場合は、登録済みのlistはクリアされる
   *
   * @param knownSubscriptionSKUs
   *    月額商品のプロダクトID（SKU一括指定用）/（有効値：同名のSKUが"subs"で登録されていること）
   *    null が指定された場合は空のListが生成される。
   *    空のListが指定された場合は、登録済みのlistはクリアされる
   */
  public void setSKU(String knownInappSKUs[], String knownSubscriptionSKUs[]) {
    Log.d(TAG, "setSKU");
    Log.d(TAG, "knownInappSKUs : "+knownInappSKUs);
    Log.d(TAG, "knownSubscriptionSKUs : "+knownSubscriptionSKUs);
    // A null array becomes an empty mutable list, so the later size checks see "no SKUs" rather
    // than null.
    if (knownInappSKUs == null) this.knownInappSKUs = new ArrayList<>();
    else
    {
      Log.d(TAG, "knownInappSKUs.length : "+knownInappSKUs.length);
      // Arrays.asList returns a fixed-size list backed by the caller's array, so later writes to
      // that array change the registered SKUs.
      this.knownInappSKUs = Arrays.asList(knownInappSKUs);
    }

    if (knownSubscriptionSKUs == null) this.knownSubscriptionSKUs = new ArrayList<>();
    else
    {
      Log.d(TAG, "knownSubscriptionSKUs.length : "+knownSubscriptionSKUs.length);
      this.knownSubscriptionSKUs = Arrays.asList(knownSubscriptionSKUs);
    }
  }

  /**
   * サーバから商品情報を非同期で最新に更新し、更新が完了したら更新結果を渡すメソッド
   *
   * 更新されている場合は更新前後のイベントを発生させる
   */
  public void refreshSkuDetail() {

    // Replaces every SKU's LiveData with new objects. LiveData obtained earlier from isPurchased,
    // canPurchase or getSkuTitle stays attached to the old objects and stops updating.
    initializeLiveData();

    // Kick off SkuDetails query.
    // 製品一覧の購入済み状態が更新されるか、エラーが発生するのを待ってコールバックする
    querySkuDetailsAsync();
  }

  /**
   * 内部キャッシュのLiveDataを保存する。
   * @param knownSKUs 扱うSKUの一覧
   */
  private void addSkuLiveData(List<String> knownSKUs) {
    // If one ID is in both lists, the subscription entry is added second and replaces the in-app
    // entry.
    for (String sku : knownSKUs) {
      MutableLiveData<SkuState> purchase = new MutableLiveData<>();
      MutableLiveData<ProductDetails> skuDetails = new MutableLiveData<>();

      skuStateMap.put(sku, purchase);
      skuDetailsLiveDataMap.put(sku, skuDetails);
    }
  }

  /**
   * LiveDataの初期化処理
   */
  private void initializeLiveData() {

    addSkuLiveData(knownInappSKUs);
    addSkuLiveData(knownSubscriptionSKUs);
  }

  /**
   * 消費型および購読型で新しく購入した商品が存在すればその商品情報を通知する。SKUリストで通知される。
   * @return SKUリスト(ListLiveData)
   */
  public final LiveData<List<String>> observeNewPurchases() {
    // Posted by acknowledgePurchase and consumePurchase on success, each time with the product IDs
    // of the purchase involved.
    return newPurchase;
  }

  /**
   * 消費された商品のSKU情報を通知する。SKUリスト(ListLiveData)で通知される。
   * @return SKUリスト(ListLiveData)
   */
  public final LiveData<List<String>> observeConsumedPurchases() {
    // Posted only by consumePurchase, after a consume call returns OK.
    return purchaseConsumed;
  }

  /**
   * 引数で指定されたSKUが購入済みかつ承認済みかを通知する。
   * @param sku 確認したいSKU
   * @return 通知(LiveData)
   */
  public LiveData<Boolean> isPurchased(String sku) {
    // True only for PURCHASED_AND_ACKNOWLEDGED, so a purchase that is bought but not yet
    // acknowledged maps to false. The SKU must already be registered by refreshSkuDetail.
    return Transformations.map(skuStateMap.get(sku),
    state -> (state == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED));
  }

  /**
   * サーバから取得したデータが完了すると呼び出される。
   * @param result 出力先のLiveData
   * @param details 指定されたSKUの配備情報LiveData
   * @param skuState 指定されたSKUの状態を購入済みかで通知する
   */
  private void canPurchaseFromSkuDetailsAndPurchaseLiveData(
  MediatorLiveData<Boolean> result,
  LiveData<ProductDetails> details, LiveData<SkuState> skuState) {
    // Result rule: no details means false. Otherwise it is true when the state is null (never set)
    // or UNSPECIFIED. With details present and state PENDING, the result is false; after a consume
    // resets the state to UNSPECIFIED, it becomes true.
    SkuState state = skuState.getValue();
    ProductDetails skuDetails = details.getValue();
    if (skuDetails == null) {
      result.postValue(false);
    } else {
      result.postValue(state == null || state == SkuState.SKU_STATE_UNSPECIFIED);
    }
  }

  /**
   * 指定されたSKUが購入可な状態であれば True を通知する。
   * @param sku 購入可否を確認したいSKU
   * @return 購入可であれば True 否であれば False
   */
  public LiveData<Boolean> canPurchase(String sku) {
    MediatorLiveData<Boolean> result = new MediatorLiveData<>();
    LiveData<ProductDetails> details = skuDetailsLiveDataMap.get(sku);
    LiveData<SkuState> skuState = skuStateMap.get(sku);

    // Computes an initial value at once, so the result has a value before either source emits.
    canPurchaseFromSkuDetailsAndPurchaseLiveData(result, details, skuState);

    // Each source change re-reads both current values, so an update to either details or state
    // gives a fresh result.
    result.addSource(details, detailsValue ->
        canPurchaseFromSkuDetailsAndPurchaseLiveData(result, details, skuState));
    result.addSource(skuState, purchaseValue ->
        canPurchaseFromSkuDetailsAndPurchaseLiveData(result, details, skuState));
    return result;
  }

  /**
   * 現在 PlayStore上で有効な状態の商品 ID 一覧を取得する。
   * @return 有効な状態の商品 ID 一覧
   */
  public final List<String> getAvailableAllSKUs() {
    // Order follows HashMap iteration and is not guaranteed. Only SKUs whose details response has
    // already been posted and applied are listed.
    List<String> list = new ArrayList<>();

    for (HashMap.Entry<String, MutableLiveData<ProductDetails>> pair :
    skuDetailsLiveDataMap.entrySet()) {
      if (pair.getValue().getValue() != null) {
        list.add(pair.getKey());
      }
    }
    return list;
  }

  /**
   * 引数で指定されたSKUのタイトル（商品の名称）を取得する。
   * @param sku 欲しいSKU
   * @return 通知されるタイトル
   */
  public final LiveData<String> getSkuTitle(String sku) {
    // The mapping runs only after a details value has been posted for this SKU; until then the
    // returned LiveData emits nothing.
    return Transformations.map(skuDetailsLiveDataMap.get(sku), skuDetails -> skuDetails.getTitle());
  }

  /**
   * 指定されたSKUの説明を取得する。
   * @param sku 欲しいSKU
   * @return 通知される説明文
   */
  public final LiveData<String> getSkuDescription(String sku) {
    return Transformations.map(skuDetailsLiveDataMap.get(sku), skuDetails -> skuDetails.getDescription());
  }


  /**
   * 非同期で商品の情報を取得する。
   */
  private void querySkuDetailsAsync() {
    // The query waits for startConnection. The callback also runs after a failed setup, so the
    // queries below are sent in that case too.
    startConnection(new BillingClientConnectionEndListener()
    {
      @Override
      public void onConnectionSetUpFinish() {
        // An overlapping round is only reported to the listener; execution continues and starts a
        // fresh round below.
        if (isQueryProductDetails.getValue() == true) {
          Log.d(TAG, "isQueryProductDetails : " + isQueryProductDetails.getValue());
          listener.onErrorOccurred("querySkuDetail is Running.");
        }
        isQueryProductDetails.postValue(true);
        Log.d(TAG, "isQueryProductDetails setValue : true 1");
        // The counter and collected states are reset before any query is sent, because responses
        // add to both.
        productDetailStates.clear();
        querySkuDetailCount = 0;
        if (validSkuDetailsAsyncINAPP() == true) {
          Log.d(TAG, "isQueryProductDetails querySkuDetailsAsyncINAPP");
          // Incremented before the query is sent, so the count already includes this query when
          // its response decrements it.
          querySkuDetailCount++;
          querySkuDetailsAsyncByType("inapp", knownInappSKUs);
        }
        if (validSkuDetailAsyncSUBS() == true) {
          Log.d(TAG, "isQueryProductDetails querySkuDetailAsyncSUBS");
          querySkuDetailCount++;
          querySkuDetailsAsyncByType("subs", knownSubscriptionSKUs);
        }
        // With both lists empty, no response will arrive to clear the flag, so it is cleared here
        // and the error is reported.
        if (querySkuDetailCount == 0) {
          listener.onErrorOccurred("querySkuDetailsAsync, skus is empty.");
          isQueryProductDetails.postValue(false);
          Log.d(TAG, "isQueryProductDetails setValue : false 2");
        }
      }
    });
  }
  /**
   * PlayStoreに登録するインアプ商品情報の取得が有効かどうか
   * @return 有効であれば true
   */
  private boolean validSkuDetailsAsyncINAPP() {
    // Null and empty lists both skip the in-app query.
    if (knownInappSKUs == null || knownInappSKUs.isEmpty()) {
      return false;
    }
    Log.d(TAG, "validSkuDetailsAsyncINAPP: knownInappSKUs.length : "+knownInappSKUs.size());
    return true;
  }

  /**
   * PlayStoreに登録する購読商品情報の取得が有効かどうか
   * @return 有効であれば true
   */
  private boolean validSkuDetailAsyncSUBS() {
    // Null and empty lists both skip the subscription query.
    if (knownSubscriptionSKUs == null || knownSubscriptionSKUs.isEmpty()) {
      return false;
    }
    Log.d(TAG, "validSkuDetailAsyncSUBS: knownSubscriptionSKUs.length : "+knownSubscriptionSKUs.size());
    return true;
  }

  /**
   * 非同期で商品の情報を取得する。
   * @param productType 商品タイプ
   */
  private void querySkuDetailsAsyncByType(String productType, List<String> skuList) {
    // Puts every SKU of one type into a single request, so each type produces exactly one
    // response.
    ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
    if (skuList != null && !skuList.isEmpty()) {
      for (String sku : skuList) {
        products.add(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(productType)
            .build()
        );
      }
    }
    QueryProductDetailsParams queryProductDetailsParams =
    QueryProductDetailsParams.newBuilder()
        .setProductList(products)
        .build();

    // Both types share one response listener, which tells the rounds apart only by the counter.
    billingClient.queryProductDetailsAsync(queryProductDetailsParams, myProductDetailsResponseListener);
  }

  /**
   * 商品の状態を一括で更新する。
   */
  public void refreshPurchasesAsync() {
    Log.d(TAG, "Refreshing purchases started.");
    // Each non-empty type is queried separately, and both calls return before any result arrives.
    if (knownInappSKUs != null && knownInappSKUs.size() > 0) {
      Log.d(TAG, "Refreshing purchases 1");
      QueryPurchasesParams queryPurchases =
          QueryPurchasesParams.newBuilder().setProductType("inapp").build();

      billingClient.queryPurchasesAsync(queryPurchases,
      (billingResult, purchases) -> {
        Log.d(TAG, "Refreshing purchases 2");
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
          // Passing the in-app list resets only in-app SKUs that are missing from this result,
          // leaving subscription states alone.
          processPurchaseList(purchases, knownInappSKUs);
        }
      });
    }
    if (knownSubscriptionSKUs != null && knownSubscriptionSKUs.size() > 0) {
      Log.d(TAG, "Refreshing purchases 3");
      QueryPurchasesParams queryPurchases =
          QueryPurchasesParams.newBuilder().setProductType("subs").build();

      billingClient.queryPurchasesAsync(queryPurchases,
      (billingResult, purchases) -> {
        Log.d(TAG, "Refreshing purchases 4");
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
        } else {
          // Passing the subscription list limits the missing-SKU resets to subscriptions.
          processPurchaseList(purchases, knownSubscriptionSKUs);
        }
      });
    }

    // Logged when the queries are issued; their results arrive later in the callbacks.
    Log.d(TAG, "Refreshing purchases started.");
  }

  /**
   * インアプ・月額共通メソッド
   * @param skuList 使用するSKUリスト
   * @param productType 商品タイプ
   * @return 常に空のPurchaseのリスト
   */
  private List<Purchase> getPurchases(String[] skuList, String productType) {
    return new LinkedList<>();
  }

  /**
   * 消費型商品用の消費フロー
   *
   * @param sku 消費するSKU
   */
  public void consumeInappPurchase(String sku) {
    QueryPurchasesParams queryPurchases =
        QueryPurchasesParams.newBuilder().setProductType("inapp").build();

    // Queries current in-app purchases, then consumes the first purchase that contains the SKU.
    // The return stops the search after that match, so one call consumes at most one purchase.
    billingClient.queryPurchasesAsync(queryPurchases, (billingResult, purchases) -> {
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        listener.onErrorOccurred("Problem getting purchases: " + billingResult.getDebugMessage());
        // Every path through this callback, including the consumePurchase path, ends with exactly
        // one onConsumeEnd for the caller.
        listener.onConsumeEnd(ConsumeResultData.createWithQueryPurchaseResult(billingResult, sku));
      } else {
        for (Purchase purchase: purchases) {
          for (String mSku: purchase.getProducts())
          {
            if(mSku.equals(sku))
            {
              consumePurchase(purchase);
              return;
            }
          }
        }
        // Reached when the query succeeded but no purchase lists the SKU; the OK result is passed
        // on together with the SKU.
        listener.onErrorOccurred("Unable to consume SKU: " + sku + " Sku not found.");
        listener.onConsumeEnd(ConsumeResultData.createWithQueryPurchaseResult(billingResult, sku));
      }
    });
  }

  /**
   * 既存購読コンテンツ用の承認フロー
   *
   * @param sku 確認するSKU
   */
  public void acknowledgeInappPurchase(String sku) {
    QueryPurchasesParams queryPurchases =
        QueryPurchasesParams.newBuilder().setProductType("inapp").build();

    // Same search as consumeInappPurchase, but the first matching purchase is acknowledged; every
    // path ends in one onAcknowledgeEnd.
    billingClient.queryPurchasesAsync(queryPurchases, (billingResult, purchases) -> {
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        listener.onErrorOccurred("Problem getting purchases: " + billingResult.getDebugMessage());
        listener.onAcknowledgeEnd(AcknowledgeResultData.createWithQueryPurchaseResult(billingResult, sku));
      } else {
        for (Purchase purchase: purchases)
        {
          for (String mSku: purchase.getProducts())
          {
            if(mSku.equals(sku))
            {
              acknowledgePurchase(purchase);
              return;
            }
          }
        }

        listener.onErrorOccurred("Unable to acknowledge SKU: " + sku + " Sku not found.");
        listener.onAcknowledgeEnd(AcknowledgeResultData.createWithQueryPurchaseResult(billingResult, sku));
      }
    });
  }

  /**
   * 既存購読コンテンツ用の承認フロー
   *
   * @param purchase 確認済にするPurchase
   */
  private void acknowledgePurchase(Purchase purchase) {
    // Uses the same in-progress set as consumption, so a purchase that is being consumed is also
    // refused here.
    if (purchaseConsumptionInProcess.contains(purchase)) {
      listener.onErrorOccurred("sku is already acknowledge.");
      listener.onAcknowledgeEnd(AcknowledgeResultData.createWithPurchase(purchase));
      return;
    }
    purchaseConsumptionInProcess.add(purchase);
    billingClient.acknowledgePurchase(
    AcknowledgePurchaseParams.newBuilder().
        setPurchaseToken(purchase.getPurchaseToken()).build(),
    billingResult -> {
      // Removed before the result is checked, so the purchase can be tried again whatever the
      // outcome.
      purchaseConsumptionInProcess.remove(purchase);
      if (billingResult.getResponseCode() == BillingResponseCode.OK) {
        // Update the appropriate sku which was acknowledged.
        for (String sku : purchase.getProducts()) {
          // Acknowledge 済みの状態を保持しておく
          setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
        }
        // Acknowledgement marks the products as newly purchased for observers, in addition to
        // updating each SKU's state.
        newPurchase.postValue(purchase.getProducts());
      } else {
        listener.onErrorOccurred("Error while acknowledge: " + billingResult.getDebugMessage());
      }
      listener.onAcknowledgeEnd(AcknowledgeResultData.createWithResponse(purchase, billingResult, purchase.getPurchaseToken()));
    });
  }

  /**
   * Maps a purchase's Play state to SkuState for each product it lists. An unknown SKU only raises
   * an error and gets no onPurchase; a known SKU gets a posted state and one onPurchase. In the
   * default branch UNKNOWN is reported to the listener, but the SKU's LiveData keeps its old
   * value.
   */
  private void setSkuStateFromPurchase(Purchase purchase) {
    Log.d(TAG, "setSkuStateFromPurchase 1");
    for (String sku : purchase.getProducts()) {
      MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);

      if (skuStateLiveData == null) {
        listener.onErrorOccurred("Unknown SKU " + sku
            + ". Check to make sure SKU matches SKUS in the Play developer console.");
      } else {
        SkuState skuState;
        switch (purchase.getPurchaseState()) {
          case PurchaseState.PURCHASED:
            // PURCHASED is split by the acknowledged flag, and only the acknowledged case makes
            // isPurchased true.
            if (purchase.isAcknowledged()) {
              skuState = SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
              skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
            }
            else
            {
              skuState = SkuState.SKU_STATE_PURCHASED;
              skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
            }
            break;

          //  課金の反映の遅延のときに状態が更新
          case PurchaseState.PENDING:
            skuState = SkuState.SKU_STATE_PENDING;
            skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
            break;

          case PurchaseState.UNSPECIFIED_STATE:
            skuState = SkuState.SKU_STATE_UNSPECIFIED;
            skuStateLiveData.postValue(SkuState.SKU_STATE_UNSPECIFIED);
            break;

          default:
            skuState = SkuState.SKU_STATE_UNKNOWN;
            listener.onErrorOccurred("Purchase in unknown state: " + purchase.getPurchaseState());
            break;
        }
        listener.onPurchase(PurchaseResultData.createWithPurchase(purchase, skuState));
      }
      Log.d(TAG, "setSkuStateFromPurchase end");
    }
  }

  /**
   * 内部キャッシュのLiveDataを更新する。
   * @param sku 対象のSKU
   * @param skuState 更新後の SkuState
   */
  private void setSkuState(@NonNull String sku, @NonNull SkuState skuState) {
    // Unlike setSkuStateFromPurchase, an unregistered SKU here is only logged and never reported
    // to the listener.
    MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);

    if (skuStateLiveData == null) {
      Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play"
          + " developer console.");
    } else {
      skuStateLiveData.postValue(skuState);
    }
  }

  /**
   * 購入情報の一覧から内部キャッシュの状態を更新する。
   *
   * @param purchases 購入されたPurchaseList
   * @param knownSkus 既知のSKU一覧（null可）。購入一覧に無いSKUは未購入の状態に戻す
   */
  private void processPurchaseList(
  List<Purchase> purchases, List<String> knownSkus) {
    Log.d(TAG, "processPurchaseList 1");
    // Collects only registered SKUs that appear in some purchase; the reset loop below uses it to
    // decide which SKUs are no longer owned.
    final Set<String> purchasedSkus = new HashSet<>();
    if (purchases != null) {
      Log.d(TAG, "processPurchaseList 2, purchases.size(): "+ purchases.size());
      for (Purchase purchase : purchases) {

        for (String mSku: purchase.getProducts()) {
          // 商品の有無を確認している
          MutableLiveData<SkuState> skuStateMutableLiveData = skuStateMap.get(mSku);
          if (skuStateMutableLiveData == null) {
            listener.onErrorOccurred("Unknown SKU " + mSku + ". Check to make sure"
                + " SKU matches SKUS in the Play developer console.");
          } else {
            purchasedSkus.add(mSku);
          }
        }
        Log.d(TAG, "processPurchaseList 3");
        // 反映させる
        setSkuStateFromPurchase(purchase);
      }
    } else {
      Log.d(TAG, "Empty purchase list.");
    }

    // Missing SKUs are no longer purchased so reset their state to UNSPECIFIED.
    if(knownSkus != null) {
      // For example, with knownSkus [a, b] and purchases that list only a, b is reset to
      // UNSPECIFIED. When knownSkus is null, as it is from onPurchasesUpdated, nothing is reset.
      for (String sku : knownSkus) {
        if (!purchasedSkus.contains(sku)) {
          setSkuState(sku, SkuState.SKU_STATE_UNSPECIFIED);
        }
      }
    }
  }

  /**
   * 消費型SKU用の消費処理を行う
   *
   * @param purchase 消費する Purchase
   */
  private void consumePurchase(final Purchase purchase) {

    if(purchaseConsumptionInProcess.contains(purchase))
    {
      listener.onErrorOccurred("sku is already consuming.");
      listener.onConsumeEnd(ConsumeResultData.createWithPurchase(purchase));
      return;
    }
    // Marked before the async call, so a second request that arrives before the callback is
    // refused by the check above.
    purchaseConsumptionInProcess.add(purchase);
    billingClient.consumeAsync(
    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
    (consumeResult, purchaseToken) -> {
      // Update the appropriate sku which was consumed so that the UI gets
      // updated.
      purchaseConsumptionInProcess.remove(purchase);
      if (consumeResult.getResponseCode() == BillingResponseCode.OK) {
        Log.d(TAG, "Consumption successful. Delivering entitlement.");
        // On success, consumed observers are told first. The state is then reset so canPurchase
        // turns true again, and newPurchase is also posted with the same products.
        purchaseConsumed.postValue(purchase.getProducts());
        for (String sku : purchase.getProducts()) {
          setSkuState(sku, SkuState.SKU_STATE_UNSPECIFIED);
        }
        newPurchase.postValue(purchase.getProducts());
      } else {
        listener.onErrorOccurred("Error while consuming: " + consumeResult.getDebugMessage());
      }
      Log.d(TAG, "End consumption flow.");
      listener.onConsumeEnd(ConsumeResultData.createWithResponse(purchase, consumeResult, purchaseToken));
    });
  }

  /**
   * 購入フローの開始
   * @param activity      現在のActivity
   * @param sku           購入するSKU
   * @param upgradeSkus   現在のサブスクリプションアップグレード
   */
  public void launchBillingFlow(Activity activity, String sku, String ...upgradeSkus) {
    // The SKU must be registered by refreshSkuDetail, because the map entry is dereferenced
    // directly. If its details have not arrived yet, nothing launches and the problem is only
    // logged.
    ProductDetails skuDetails = skuDetailsLiveDataMap.get(sku).getValue();

    if (skuDetails != null) {
      // Passing no upgrade SKUs gives an empty varargs array, so the in-app path is taken whatever
      // the product's type.
      if(upgradeSkus != null && upgradeSkus.length > 0) {
        launchBillingFlowSubs(activity, skuDetails, upgradeSkus);
      } else {
        launchBillingFlowInApp(activity, skuDetails);
      }
    } else {
      Log.e(TAG, "SkuDetails not found for: " + sku);
    }
  }

  /**
   * 非消費アイテムのフロー
   * @param activity 呼び出し実行するActivity
   * @param skuDetails SKUの詳細情報
   */
  private void launchBillingFlowInApp(Activity activity, ProductDetails skuDetails) {
    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();

    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
    ProductDetailsParams productDetailsParams = ProductDetailsParams.newBuilder()
        .setProductDetails(skuDetails)
        .build();
    productDetailsParamsList.add(productDetailsParams);

    flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);

    BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
    // The flag is set only after a successful launch and is cleared in onPurchasesUpdated,
    // whatever that callback's code is.
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      // Successfully launched billing flow.
      billingFlowInProcess.postValue(true);
    } else {
      listener.onErrorOccurred("Billing failed: + " + billingResult.getDebugMessage());
    }
  }

  /**
   * サブスクフローの呼び出し実行
   *
   * @param activity 呼び出し実行するActivity
   * @param skuDetails SKUの詳細情報
   * @param upgradeSkus Subscription用のアップグレードSKU
   */
  private void launchBillingFlowSubs(Activity activity, ProductDetails skuDetails, String ...upgradeSkus) {
    // 課金中のSKUが存在すれば Subscription をアップグレードする
    QueryPurchasesParams queryPurchases =
        QueryPurchasesParams.newBuilder().setProductType("subs").build();

    // Builds the flow only after this query returns. If the query fails, no purchases match and
    // the flow is not launched.
    billingClient.queryPurchasesAsync(queryPurchases, (billingResult, purchases) -> {
      List<Purchase> subscribedPurchases = new LinkedList<>();
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
      } else {
        if (purchases != null) {
          for (Purchase purchase : purchases)
          {
            for (String upgradeSku: upgradeSkus)
            {
              for(String sku : purchase.getProducts())
              {
                if(sku.equals(upgradeSku))
                {
                  // A purchase that matches several upgrade SKUs or products is added once.
                  if(!subscribedPurchases.contains(purchase)) subscribedPurchases.add(purchase);
                }
              }
            }
          }
        }
      }

      BillingFlowParams.Builder flowParamsBuilder =
      BillingFlowParams.newBuilder();

      List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
      // Uses the first subscription offer's token, so the details must belong to a subscription
      // that has at least one offer.
      ProductDetailsParams productDetailsParams = ProductDetailsParams.newBuilder()
          .setProductDetails(skuDetails)
          .setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
          .build();
      productDetailsParamsList.add(productDetailsParams);

      flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
      // ここまで基本形

      switch (subscribedPurchases.size()) {
        // With no current subscription among upgradeSkus, no flow is launched and nothing is
        // reported to the listener.
        case 0:
          break;
        case 1:
          // Exactly one match: its purchase token is passed as the subscription to replace.
          flowParamsBuilder.setSubscriptionUpdateParams(
                  BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                          .setOldSkuPurchaseToken(subscribedPurchases.get(0).getPurchaseToken())
                          .build());

          BillingResult result = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());

          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcess.postValue(true);
          } else {
            Log.e(TAG, "Billing failed: + " + result.getDebugMessage());
          }
          break;
        default:
          // More than one match is only logged; no flow is launched and the listener is not told.
          Log.e(TAG, subscribedPurchases.size() + " subscriptions subscribed to. Upgrade not possible.");
      }
    });
  }

  /**
   * 購入フロー処理中を確認する
   * @return 購入フロー処理中であれば True
   */
  public LiveData<Boolean> getBillingFlowInProcess() {
    // Read-only view of the flow flag, which is set by a successful launch and cleared when a
    // purchase update arrives.
    return billingFlowInProcess;
  }

  // ------------------------------------------------------------------------------
  // プライベート インナークラス
  // ------------------------------------------------------------------------------

  // 商品問い合わせ処理のリスナークラス
  private class MyProductDetailsResponseListener implements ProductDetailsResponseListener
  {
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
      Log.d(TAG, "onProductDetailsResponse: querySkuDetailCount: "+querySkuDetailCount);
      // Decremented for every response, whatever its code, so a failed query still counts toward
      // completing the round.
      querySkuDetailCount--;
      int response = billingResult.getResponseCode();
      String debugMessage = billingResult.getDebugMessage();
      switch (response) {
        case BillingClient.BillingResponseCode.OK:
          Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
          // An OK response with no products leaves every details LiveData unchanged; the round
          // still counts as OK.
          if (productDetailsList == null || productDetailsList.isEmpty()) {
            Log.e(TAG,
            "onSkuDetailsResponse: " +
                "Found null or empty SkuDetails. "+ "Check to see if the SKUs you requested are "+ "correctly published in the Google Play Console.");
          } else {
            for (ProductDetails productDetails : productDetailsList) {
              String sku = productDetails.getProductId();
              MutableLiveData<ProductDetails> productDetailsMutableLiveData = skuDetailsLiveDataMap.get(sku);
              // Products that were not registered with setSKU are logged and skipped.
              if(productDetailsMutableLiveData != null) {
                productDetailsMutableLiveData.postValue(productDetails);
              } else {
                Log.e(TAG, "Unknown sku: " + sku);
              }
            }
          }
          break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
          Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
          break;
        // These response codes are not expected.
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        case BillingClient.BillingResponseCode.ERROR:
        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
          Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
          break;
        default:
          Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
      }
      // 成否を登録
      ProductDetailsState productDetailsState = ProductDetailsState.createWithResponse(response);
      // Each response's outcome is stored until the last response of the round arrives.
      productDetailStates.add(productDetailsState);
      // Reports once per round: the first failed state if there is one, otherwise the first stored
      // state. For example, in-app OK with subscription ERROR reports the ERROR state.
      if (querySkuDetailCount == 0)
      {
        Log.d(TAG, "isQueryProductDetails: querySkuDetailCount == 0");
        ProductDetailsState emitState = null;
        for (ProductDetailsState state : productDetailStates)
        {
          if(state.getIsSuccess() == false)
          {
            emitState = state;
            break;
          }
        }
        if (emitState == null)
        {
          // The list is not empty here, because this response's state was just added to it.
          emitState = productDetailStates.get(0);
        }
        listener.onQueryProductDetailEnd(emitState);
        // Clearing the flag and the stored states readies the next round.
        isQueryProductDetails.postValue(false);
        Log.d(TAG, "isQueryProductDetails setValue : false 3");
        productDetailStates.clear();
      }
    }
  }

  // アプリの購入処理後のコールバックを受け取るクラス
  private class MyPurchasesUpdatedListener implements PurchasesUpdatedListener
  {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      // OK with a list updates states without resetting any missing SKUs. The flow flag is cleared
      // for every response code, including cancellation.
      int responseCode = billingResult.getResponseCode();
      switch (responseCode) {
        case BillingResponseCode.OK:
          if (purchases != null) {
            processPurchaseList(purchases, null);
            break;
          }
          Log.d(TAG, "Null Purchase List Returned from OK response!");
          break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
          Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
          break;
        default:
          Log.d(TAG, "BillingResult ["+ responseCode + "]: " + billingResult.getDebugMessage());
      }
      billingFlowInProcess.postValue(false);
    }
  }

  // 接続完了の通知を受け取るリスナークラス
  private class MyBillingClientStateListener implements BillingClientStateListener
  {
    /**
     * Callbacks waiting for a setup result; they are added from startConnection and emptied after
     * each result.
     */
    private ArrayList<BillingClientConnectionEndListener> connectionEndListener =
    new ArrayList<BillingClientConnectionEndListener>();
    /**
     * Guards the callback list, because additions and the setup callback can run on different
     * threads.
     */
    private Object arrayLockObj = new Object();

    public void addConnectionEndListener(BillingClientConnectionEndListener listener)
    {
      synchronized (arrayLockObj)
      {
        connectionEndListener.add(listener);
      }
    }
    /**
     * The setup result first sets billingSetupComplete, then runs the queued callbacks, then tells
     * the listener.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {

      int responseCode = result.getResponseCode();
      String debugMessage = result.getDebugMessage();
      Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

      // The flag is set before the queued callbacks run, so a callback that calls startConnection
      // again after an OK setup is called back at once.
      if (responseCode == BillingClient.BillingResponseCode.OK) {
        // The billing client is ready. You can query purchases here.
        billingSetupComplete = true;
      } else {
        billingSetupComplete = false;
      }

      synchronized (arrayLockObj)
      {
        // Every queued callback runs under the lock whether or not setup succeeded, and the list
        // is cleared afterwards so each runs only once.
        for(int i=0; i < connectionEndListener.size(); i++)
        {
          connectionEndListener.get(i).onConnectionSetUpFinish();
        }
        connectionEndListener.clear();
      }

      // 接続完了を通知
      listener.onStartConnectionEnd(BillingClientState.createWithResponse(responseCode));
    }

    @Override
    public void onBillingServiceDisconnected() {
      // Clearing the flag makes the next startConnection reconnect; queued callbacks are not run
      // on a disconnect.
      billingSetupComplete = false;
      // 通信が切れた場合
      listener.onStartConnectionEnd(BillingClientState.createWithDisconnected());
    }
  }
}
