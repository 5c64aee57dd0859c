package com.torrenex.data.user;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.xmlstore.XmlBeanStore;

import java.util.List;

import javax.security.auth.login.CredentialException;

/**
 * The users, stored as XML beans in the config database.
 */
@Singleton
public class UserManager {

	@Inject
	private XmlBeanStore beanStore;

	public List<User> getAllUsers() {
		return beanStore.findAll(User.class);
	}

	/**
	 * Returns null when no user has this login name.
	 */
	public User getByLoginName(String loginName) {
		for (User user : getAllUsers()) {
			if (loginName.equals(user.getLoginName())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Stores a new user or the changes of a stored one. A login name that another user has is refused.
	 */
	public synchronized void store(User user) throws CredentialException {
		User other = getByLoginName(user.getLoginName());
		if (other != null && !other.getId().equals(user.getId())) {
			throw new CredentialException("The login name " + user.getLoginName() + " is already taken.");
		}
		beanStore.save(User.class, user);
	}
}
