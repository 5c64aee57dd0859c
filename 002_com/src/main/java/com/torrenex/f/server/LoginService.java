/*
 * Answers the server's setup and login calls. It reports whether any user exists, the demo flag,
 * the license check and the telemetry types, runs a one-time first setup, and turns a checked
 * login name and password into a client session. Every field is injected, so the class keeps no
 * state beyond what its collaborators hold. First setup creates the first admin user and refuses
 * to run once any user exists, so it has to come before any login can succeed.
 */
package com.torrenex.f.server;

import com.common.util.beans.PropertyUtil;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.common.config.ConfigStore;
import com.torrenex.common.security.PasswordCodec;
import com.torrenex.license.LicenseManager;
import com.torrenex.common.util.ConfigQuery;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.monitoring.telemetry.TelemetryTypeProvider;
import com.torrenex.server.api.ClientSession;
import com.torrenex.server.api.ServerInfo;
import com.torrenex.server.api.ServerLogin;
import com.torrenex.server.api.ServerSessionFactory;
import com.torrenex.server.core.demo.SessionFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

@Singleton
public abstract class LoginService implements ServerInfo, ServerLogin {

    @Inject
    private ServerSessionFactory sessionFactory;

    @Inject
    private SessionFactory demoSessionFactory;

    @Inject
    private LicenseManager licenseManager;

    @Inject
    private ConfigStore configManager;

    @Inject
    private TelemetryTypeProvider telemetryTypeProvider;

    @Inject
    private UserManager userManager;

    /**
     * Bound by the name "demo"; it decides which session factory login uses and what isDemoMode
     * reports.
     */
    @Inject
    @Named("demo")
    private boolean demoMode;

    @Override
    public boolean hasNoUsers() throws RemoteException {
        return userManager.getAllUsers().isEmpty();
    }

    @Override
    public boolean isDemoMode() throws RemoteException {
        return demoMode;
    }

    @Override
    public boolean hasValidLicense() throws RemoteException {
        // Returns the license manager's only-VM-keys result as the validity answer, with no
        // further check.
        return licenseManager.hasOnlyVmKeys();
    }

    @Override
    public void initializeSystem(String loginName, String fullName, String email, String passwordHash,
            List<String> licenseKeys, SmtpConfig smtpConfig, GroupConfig rootGroudConfig) throws RemoteException,
            CredentialException {
        // Any stored user means setup already ran; this check comes before all writes, so a
        // repeated call changes nothing.
        if (!userManager.getAllUsers().isEmpty()) {
            throw new CredentialException("The system has already been initialized.");
        }
        // A null SMTP config leaves the current one untouched.
        if (smtpConfig != null) {
            configManager.getConfig(false).setSmtpConfig(smtpConfig);
        }
        GroupConfig rootGroup = configManager.getGroupConfig(VmIdentifier.ROOT_GROUP_IDENTIFIER);
        // Copies the supplied settings onto the stored root group object rather than replacing it;
        // "id" is passed as the list of properties the copy leaves out.
        PropertyUtil.copyProperties(rootGroudConfig, rootGroup, Arrays.asList("id"));

        ConfigQuery<GroupConfig> query = new ConfigQuery<GroupConfig>(Collections.singletonList(rootGroup),
                                                                      Collections.<String>emptyList(),
                                                                      Collections.<String>emptyList(),
                                                                      GroupConfig.class);
        // Saves only the root group, at admin access level.
        configManager.save(query, AccessLevel.ADMIN, Collections.<String>emptyList());

        User user = new User();
        List<String> rootAdminGroup = Lists.newArrayList();
        rootAdminGroup.add("");
        user.setGroupNames(rootAdminGroup);
        user.setLoginName(loginName);
        user.setFullName(fullName);
        user.setPasswordHash(passwordHash);
        user.setEmail(email);
        user.setAccessLevel(AccessLevel.ADMIN);

        // If storing throws CredentialException it propagates out and the license keys below are
        // left unchanged, while the SMTP and root group changes above stay saved.
        userManager.store(user);

        List<String> keyTexts = new ArrayList<>();
        // Each raw key text is wrapped in a LicenseKey and converted to its string form; an empty
        // key list still passes an empty update.
        for (String licenseKey : licenseKeys) {
            LicenseKey key = new LicenseKey();
            key.setKeyText(licenseKey);
            keyTexts.add(key.toStringForm());
        }
        licenseManager.updateKeys(Collections.<String>emptyList(), keyTexts);
    }

    @Override
    public ClientSession login(String loginName, String password, boolean claim)
            throws RemoteException, FailedLoginException {
        // Empty passwords are rejected before any user lookup.
        if (password.isEmpty()) {
            throw new FailedLoginException("The password cannot be empty.");
        }
        User user = userManager.getByLoginName(loginName);
        // An unknown login name and a wrong password get the same message, so the caller cannot
        // tell which one failed.
        if (user == null || !PasswordCodec.matches(password, user.getPasswordHash())) {
            throw new FailedLoginException("The combination of user and password is incorrect.");
        }
        user.setLastLogin(new Date());
        try {
            // A failure to store the new last-login time is only printed; the login still goes on.
            userManager.store(user);
        } catch (CredentialException e) {
            e.printStackTrace();
        }

        // The server's demo setting selects the demo session factory instead of the regular one.
        if (demoMode) {
            return demoSessionFactory.createSession(user, this);
        } else {
            return sessionFactory.createSession(user, this);
        }
    }

    @Override
    public Map<String, TelemetryType> getTelemetryTypes() throws RemoteException {
        return telemetryTypeProvider.getTypes();
    }

}
