package com.torrenex.common.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.common.util.ConfigQuery;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.xmlstore.XmlBeanStore;

import java.util.List;

/**
 * The server's configuration beans in the config database: the one global configuration and the
 * configurations of the groups.
 */
@Singleton
public class ConfigStore {

	@Inject
	private XmlBeanStore beanStore;

	private GlobalConfig config;

	/**
	 * The global configuration, read from the database the first time or when reload is set; each change of
	 * one of its properties is stored at once.
	 */
	public synchronized GlobalConfig getConfig(boolean reload) {
		if (config == null || reload) {
			List<GlobalConfig> stored = beanStore.findAll(GlobalConfig.class);
			GlobalConfig current = stored.isEmpty() ? new GlobalConfig() : stored.get(0);
			current.addPropertyChangeListener(event -> beanStore.save(GlobalConfig.class, current));
			config = current;
		}
		return config;
	}

	/**
	 * The stored configuration of the group, else a new one for it that is stored by save.
	 */
	public GroupConfig getGroupConfig(VmIdentifier group) {
		for (GroupConfig groupConfig : beanStore.findAll(GroupConfig.class)) {
			if (group.getName().equals(groupConfig.getName())) {
				return groupConfig;
			}
		}
		GroupConfig groupConfig = new GroupConfig();
		groupConfig.setName(group.getName());
		return groupConfig;
	}

	/**
	 * Stores the beans of the query, new ones with a new id. The access level and group names of the caller
	 * are not checked here.
	 */
	public <T extends AbstractXmlBean> void save(ConfigQuery<T> query, AccessLevel accessLevel, List<String> groupNames) {
		for (T bean : query.getBeans()) {
			beanStore.save(query.getType(), bean);
		}
	}
}
