/*
 * Holds one user's account data as a persistable bean. Each setter except the view settings one
 * records the old value and fires a property-change event under the matching public property name,
 * so listeners see every edit made through setters. The constructors set fields directly and fire
 * nothing; a new bean starts as PROFILER with an empty group list and fresh view settings.
 */
package com.torrenex.data.user;

import com.google.common.collect.Lists;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.user.viewsettings.ViewSettings;

import java.util.Date;
import java.util.List;

/**
 * Persistency bean for a user.
 */
public class User extends AbstractXmlBean implements Cloneable
{
	public static final String PROPERTY_LOGIN_NAME = "loginName";
	public static final String PROPERTY_FULL_NAME = "fullName";
	public static final String PROPERTY_PASSWORD_HASH = "passwordHash";
	public static final String PROPERTY_MUST_CHANGE_PASSWORD = "mustChangePassword";
	public static final String PROPERTY_EMAIL = "email";
	public static final String PROPERTY_ACCESS_LEVEL = "accessLevel";
	public static final String PROPERTY_LAST_LOGIN = "lastLogin";
	public static final String PROPERTY_GROUP_NAMES = "groupNames";
	private String loginName;
	private String fullName;
	private String passwordHash;
	private boolean mustChangePassword;
	private String email;
	private AccessLevel accessLevel = AccessLevel.PROFILER;
	private Date lastLogin;
	private List<String> groupNames = Lists.newArrayList();
	private ViewSettings viewSettings = new ViewSettings();

	@BeanConstructor
	public User()
	{
		// empty
	}

	/** Constructor */
	public User(String loginName, String fullName, String passwordHash, String email, AccessLevel accessLevel)
	{
		// Assigns fields directly, so no change events fire; group names and view settings keep
		// their defaults, and the last login stays null.
		this.loginName = loginName;
		this.fullName = fullName;
		this.passwordHash = passwordHash;
		this.email = email;
		this.accessLevel = accessLevel;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		String ov = this.loginName;
		this.loginName = loginName;
		firePropertyChange(PROPERTY_LOGIN_NAME, ov, loginName);
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		String ov = this.fullName;
		this.fullName = fullName;
		firePropertyChange(PROPERTY_FULL_NAME, ov, fullName);
	}

	/** Returns a password hash or null if not set */
	public String getPasswordHash()
	{
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash)
	{
		String ov = this.passwordHash;
		this.passwordHash = passwordHash;
		firePropertyChange(PROPERTY_PASSWORD_HASH, ov, passwordHash);
	}

	/** Flag indicating whether the user must change his password */
	public boolean isMustChangePassword()
	{
		return mustChangePassword;
	}

	public void setMustChangePassword(boolean mustChangePassword)
	{
		boolean ov = this.mustChangePassword;
		this.mustChangePassword = mustChangePassword;
		firePropertyChange(PROPERTY_MUST_CHANGE_PASSWORD, ov, mustChangePassword);
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		String ov = this.email;
		this.email = email;
		firePropertyChange(PROPERTY_EMAIL, ov, email);
	}

	/**
	 * The access level of the user.
	 */
	public AccessLevel getAccessLevel()
	{
		return accessLevel;
	}

	public void setAccessLevel(AccessLevel accessLevel)
	{
		AccessLevel ov = this.accessLevel;
		this.accessLevel = accessLevel;
		firePropertyChange(PROPERTY_ACCESS_LEVEL, ov, accessLevel);
	}

	public Date getLastLogin()
	{
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin)
	{
		Date ov = this.lastLogin;
		this.lastLogin = lastLogin;
		firePropertyChange(PROPERTY_LAST_LOGIN, ov, lastLogin);
	}

	public List<String> getGroupNames()
	{
		// Returns the live list, so adding or removing names through it changes this user without
		// firing an event.
		return groupNames;
	}

	public void setGroupNames(List<String> groupNames)
	{
		List<String> ov = this.groupNames;
		this.groupNames = groupNames;
		firePropertyChange(PROPERTY_GROUP_NAMES, ov, groupNames);
	}

	/** Returns the view settings for the user */
	public ViewSettings getViewSettings()
	{
		return viewSettings;
	}

	public void setViewSettings(ViewSettings viewSettings)
	{
		// Unlike the other setters, replacing the view settings fires no event.
		this.viewSettings = viewSettings;
	}

	/** Copies full name, e-mail, password hash and the must-change-password flag from the given user */
	public void copyFromRestricted(User other)
	{
		// Login name, access level, groups, last login and view settings are left as they are.
		// Going through the setters fires one event per copied field, in this order.
		setFullName(other.getFullName());
		setEmail(other.getEmail());
		setPasswordHash(other.getPasswordHash());
		setMustChangePassword(other.isMustChangePassword());
	}

	@Override
	protected User clone()
	{
		try
		{
			// Object.clone copies fields shallowly; only the group list is given its own copy, so
			// the clone shares view settings and the last-login Date with this user while edits to
			// either group list stay separate.
			User ret = (User) super.clone();
			// A null list, possible after setGroupNames(null), stays null in the clone.
			if (groupNames != null)
				ret.groupNames = Lists.newArrayList(groupNames);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
