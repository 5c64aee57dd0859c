package com.torrenex.config.transactions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.xmlstore.XmlBeanStore;

import java.util.List;

/**
 * The settings of how transactions are recorded: the filter sets stored in the config database.
 */
@Singleton
public class TransactionConfig {

	@Inject
	private XmlBeanStore beanStore;

	public List<FilterSet> getFilterSets() {
		return beanStore.findAll(FilterSet.class);
	}
}
