/*
 * Single-method callback handed a PurchaseStartData object; the interface is marked deprecated.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

// Deprecated
@Deprecated
public interface OnStartPurchaseListener
{
	void onStartPurchase(PurchaseStartData purchaseStartData);
	
}
