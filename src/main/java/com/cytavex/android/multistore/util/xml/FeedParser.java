/*
 * Contract for turning stored feed data into a list of apps or a store configuration.
 */
package com.cytavex.android.multistore.util.xml;

import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.ConfigMultiStore;

import java.util.List;

public interface FeedParser {
	public List<App> parse();
	public ConfigMultiStore parseConfig();
}
