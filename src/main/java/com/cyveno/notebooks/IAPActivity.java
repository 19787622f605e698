/*
 * Runs the one-time premium upgrade purchase with the Play Billing client and records success as
 * the iap_complete flag in the "notebooks" preferences. init connects the client, and once setup
 * reports OK, queryItems loads the product details into mIapProduct and shows the price. The buy
 * button needs both a ready client and that product before it can start the billing flow. Results
 * come back through onPurchasesUpdated, which acknowledges the purchase, stores the flag and posts
 * to mHandler for a completion dialog that returns RESULT_OK. Restore reads owned purchases
 * instead, and a button shown only when logging is enabled consumes the item so it can be bought
 * again.
 */
package com.cyveno.notebooks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class IAPActivity extends BaseActivity implements PurchasesUpdatedListener {

	/**
	 * Preference key for the purchase flag; it is read before buying and written by restore and by
	 * purchase updates.
	 */
	public static final String IAP_COMPLETE = "iap_complete";
	/**
	 * Play product id that is queried, matched in purchase lists and consumed by the debug button.
	 */
	public static final String SKU_PREMIUM_UPGRADE = "remove_ads_upgrade";

	SharedPreferences mSp;
	/**
	 * Created on the main thread in init, so purchase callbacks can post to it and have the
	 * completion dialog shown on that thread.
	 */
	Handler mHandler;
	private BillingClient mBillingClient;
	/**
	 * Stays null until queryItems finds the product, and launchPurchaseFlow refuses to start while
	 * it is null.
	 */
	ProductDetails mIapProduct;

	//-------------------------------------------------------------------------------------------
	// Activity overrides
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iap);
		init();
		addInset();
	}

	void init() {
		mSp = getSharedPreferences("notebooks", MODE_PRIVATE);
		// The message contents are ignored; any message shows the purchase_complete dialog, whose
		// button returns RESULT_OK and closes the activity.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showError(getString(R.string.purchase_complete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				}, false);
				super.handleMessage(msg);
			}
		};

		// init billing client
		PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
		// Passing this as the listener routes every purchase result to onPurchasesUpdated. With
		// pending one-time purchases enabled, a PENDING purchase can arrive, and it fails the
		// PURCHASED checks below.
		mBillingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases(pendingPurchasesParams)
				.build();
		// Connects asynchronously; only an OK setup goes on to queryItems, so after a failed setup
		// mIapProduct stays null and buying shows iap_gen_issue.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Utils.log("onBillingSetupFinished " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					queryItems();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Utils.log("onBillingServiceDisconnected");
			}
		});

		findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBillingClient.isReady()) {
					restoreAsync();
				} else {
					showError(getString(R.string.iap_gen_issue), null);
				}
			}
		});

		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBillingClient.isReady()) {
					launchPurchaseFlow();
				} else {
					showError(getString(R.string.iap_gen_issue), null);
				}
			}
		});

		// The consume button is visible and wired only when logging is enabled.
		if (Utils.LOG_ENABLED) {
			findViewById(R.id.consume_iap).setVisibility(View.VISIBLE);
			findViewById(R.id.consume_iap).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mBillingClient.isReady()) {
						consumeAsync();
					}
				}
			});
		}
	}

	/**
	 * Asks Play for owned in-app purchases and checks only the first product id of each one. A
	 * purchased premium item sets the flag, sets RESULT_OK only if the flag was not already set,
	 * and shows purchase_verified with a button that finishes. A null list or no match shows
	 * purchase_verify_failed, whose button does nothing. The billing result code is not inspected.
	 */
	void restoreAsync() {
		QueryPurchasesParams purchasesQueryParams =
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();

		mBillingClient.queryPurchasesAsync(
				purchasesQueryParams,
				new PurchasesResponseListener() {
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						// check changes to purchase here - update UI centric items based on purchases
						boolean ok = false;
						if (purchases != null) {
							Utils.log("purchase count : " + purchases.size());
							for (Purchase purch : purchases) {
								if (SKU_PREMIUM_UPGRADE.equals(purch.getProducts().get(0))
										&& purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
									ok = true;
									if (!mSp.getBoolean(IAP_COMPLETE, false)) {
										setResult(RESULT_OK);
										mSp.edit().putBoolean(IAP_COMPLETE, true).commit();
									}
									showError(getString(R.string.purchase_verified), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}, false);
								}
							}
						}
						if (!ok) {
							showError(getString(R.string.purchase_verify_failed), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						}
					}
				}
		);

	}

	/**
	 * If the flag is already set, the user only sees purchased_already and the activity closes.
	 * Otherwise a single-product flow is launched, and its outcome arrives later in
	 * onPurchasesUpdated.
	 */
	void launchPurchaseFlow() {
		if (mSp.getBoolean(IAP_COMPLETE, false)) {
			showError(getString(R.string.purchased_already), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			if (!mBillingClient.isReady() || mIapProduct == null) {
				showError(getString(R.string.iap_gen_issue), null);
			} else {
				// show purchase flow
				BillingFlowParams.ProductDetailsParams productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(mIapProduct)
						.build();
				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList2 = new ArrayList<BillingFlowParams.ProductDetailsParams>();
				productDetailsParamsList2.add(productDetailsParamsList);

				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList2)
						.build();
				mBillingClient.launchBillingFlow(this, billingFlowParams);
			}
		}
	}

	/**
	 * Requests details for the one premium product. In the callback the first detail with a
	 * matching id becomes mIapProduct and its formatted one-time price is shown. If nothing
	 * matched, a try_later toast appears and buying stays blocked.
	 */
	void queryItems() {
		Utils.log("queryItemsNew");
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		products.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(SKU_PREMIUM_UPGRADE)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());

		QueryProductDetailsParams.Builder queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(products);

		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
				new ProductDetailsResponseListener() {
					public void onProductDetailsResponse(BillingResult billingResult,
														 List<ProductDetails> productDetailsList) {
						Utils.log("Query items result");
						for (ProductDetails detail : productDetailsList) {
							Utils.log("Product detail : " + detail.toString());
							if (SKU_PREMIUM_UPGRADE.equals(detail.getProductId())) {
								mIapProduct = detail;
								ProductDetails.OneTimePurchaseOfferDetails offerDetails = detail.getOneTimePurchaseOfferDetails();
								if (offerDetails != null) {
									updatePrice(offerDetails.getFormattedPrice()); // update price
								}
								break;
							}
						}
						if (mIapProduct == null) {
							Toast.makeText(IAPActivity.this, getString(R.string.try_later),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
		);
	}


	/**
	 * Posts to the UI thread so the billing callback can call it; the price fills the %s-style
	 * slot of the iap_price string.
	 */
	void updatePrice(final String priceStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.price)).setText(String.format(getString(R.string.iap_price), priceStr));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the billing connection before the base class tears the activity down.
		mBillingClient.endConnection();
		super.onDestroy();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		Utils.log("onPurchasesUpdated");

		boolean ok = false;

		if (list != null) {
			Utils.log("purchases : " + list.size());
			for (Purchase purch : list) {
				if (purch.getSkus().contains(SKU_PREMIUM_UPGRADE)
						&& purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (!purch.isAcknowledged()) {
						acknowledgePurchase(purch);
					}
					ok = true;
					mSp.edit().putBoolean(IAP_COMPLETE, true).commit();
				}
			}
			mSp.edit().putBoolean(IAP_COMPLETE, ok).commit();
		} else {
			Utils.log("purchase list is null");
		}

		if (ok) {
			Utils.log("showing ok dialog...");
			// Clears the inherited mDestroyed field before the completion message is posted.
			mDestroyed = false;
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Re-checks state and acknowledgement so that a second call for the same purchase sends
	 * nothing. Google Play refunds purchases that stay unacknowledged. The response is only
	 * logged.
	 */
	void acknowledgePurchase(Purchase purch) {
		if ((purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && !purch.isAcknowledged()) {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purch.getPurchaseToken())
							.build();
			mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							Utils.cLog("Ack result : " + billingResult.getResponseCode());
						}
					}
			);
		}
	}

	/**
	 * Consumes every owned purchase whose first product is the premium id, whatever its state, so
	 * the item can be bought again. The stored iap_complete flag is not cleared here.
	 */
	void consumeAsync() {
		QueryPurchasesParams purchasesQueryParams =
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		mBillingClient.queryPurchasesAsync(
				purchasesQueryParams,
				new PurchasesResponseListener() {
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						if (purchases != null) {
							for (Purchase purch : purchases) {
								if (SKU_PREMIUM_UPGRADE.equals(purch.getProducts().get(0))) {
									// consume
									ConsumeParams consumeParams =
											ConsumeParams.newBuilder()
													.setPurchaseToken(purch.getPurchaseToken())
													.build();
									mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
										@Override
										public void onConsumeResponse(BillingResult billingResult, String s) {
											Utils.log("Item consume response : " + billingResult.getResponseCode());
										}
									});
								}
							}
						}
					}
				}
		);
	}
}
//-------------------------------------------------------------------------------------------
// END OF FILE
//-------------------------------------------------------------------------------------------
