/*
 * Declares one callback that receives an App whose details changed.
 */
package com.cytavex.android.multistore.storeinterface;

import com.cytavex.android.multistore.entity.App;

public interface InteractionFragment {
	
	public void onChangeDetails(App app);
}
