// Stand-in for the host client's communities: the communities, their logins, and the community listeners.
// Host controls (tests/example):
//   createCommunity(String id, String userId, String userName, boolean isDefault): CommunityInternal
//     (also adds the local person, status 1, to PeopleUtil)
//   login(String id) / logout(String id): fire CommunityLoginEvent 1 / 2 to the community listeners (a login then
//     posts the community's cached policies), which
//     are created once, on the first login, from the extension point
//     com.ibm.collaboration.realtime.stubs.communityListener (element listener, attribute class).
package com.ibm.collaboration.realtime.im.community;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.policy.PolicyCache;

public class CommunityUtil {
	private static final Logger logger = Logger.getLogger(CommunityUtil.class.getName());
	public static final String LISTENER_EXTENSION_POINT = "com.ibm.collaboration.realtime.stubs.communityListener";
	private static final Map<String, CommunityInternal> communities = new LinkedHashMap<>();
	private static List<CommunityListener> listeners;

	public static synchronized CommunityInternal createCommunity(String id, String userId, String userName, boolean isDefault) {
		CommunityInternal community = new CommunityInternal(id, userId, isDefault);
		communities.put(id, community);
		PeopleUtil.addPerson(id, userId, userName, 1);
		return community;
	}

	/** After the login event, the community's policies are posted as PolicyChanged events. */
	public static void login(String id) {
		setLoggedIn(id, true);
		PolicyCache.getInstance().postPolicies(id);
	}

	public static void logout(String id) {
		setLoggedIn(id, false);
	}

	private static void setLoggedIn(String id, boolean loggedIn) {
		List<CommunityListener> targets;
		synchronized (CommunityUtil.class) {
			communities.get(id).setLoggedIn(loggedIn);
			if (listeners == null) {
				listeners = createListeners();
			}
			targets = listeners;
		}
		CommunityLoginEvent event = new CommunityLoginEvent(loggedIn ? 1 : 2, id);
		for (CommunityListener l : targets) {
			l.handleCommunityLoginEvent(event);
		}
	}

	private static List<CommunityListener> createListeners() {
		List<CommunityListener> created = new ArrayList<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(LISTENER_EXTENSION_POINT)) {
			try {
				created.add((CommunityListener) e.createExecutableExtension("class"));
			} catch (CoreException ex) {
				logger.log(Level.SEVERE, "Cannot create community listener " + e.getAttribute("class"), ex);
			}
		}
		return created;
	}

	public static synchronized CommunityInternal getCommunity(String id) {
		return communities.get(id);
	}

	public static synchronized List<CommunityInternal> getAllCommunities() {
		return new ArrayList<>(communities.values());
	}

	public static boolean isDefaultCommunity(String id) {
		CommunityInternal community = getCommunity(id);
		return community != null && community.isDefault();
	}

	public static synchronized boolean isAnyCommunityLoggedIn() {
		return communities.values().stream().anyMatch(CommunityInternal::isLoggedIn);
	}

	/** 0: at most one community logged in; 1: two logged in; 2: three or more logged in. */
	public static synchronized int getMultiCommunityStatus() {
		long n = communities.values().stream().filter(CommunityInternal::isLoggedIn).count();
		return (int) Math.max(0, Math.min(2, n - 1));
	}
}
