/*
 * Callbacks for starting a purchase, by ids or without arguments, and removing a basket line.
 */
package com.cytavex.android.worklib;

import com.cytavex.android.worklib.model.OrderBasketLineSmall;

public interface MByingInterface {
	public void startBuy (String product_id,String node_id, String basketLineId);
	public void deleteFromBasket (OrderBasketLineSmall smallline);
	void startBuy();
}
