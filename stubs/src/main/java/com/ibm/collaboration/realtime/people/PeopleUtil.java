// Stand-in for the host client's people service: the persons known per community, and each community's local person.
// Host control: addPerson(String communityId, String id, String displayName, int status, String... capabilities): PersonImpl
// (the local person is added by CommunityUtil.createCommunity; getLocalPerson(communityId).setStatus(int) sets its status).
package com.ibm.collaboration.realtime.people;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

public class PeopleUtil {
	private static final Map<String, PersonImpl> persons = new ConcurrentHashMap<>();

	public static PersonImpl addPerson(String communityId, String id, String displayName, int status, String... capabilities) {
		PersonImpl person = new PersonImpl(id, displayName, communityId, status, Set.copyOf(List.of(capabilities)));
		persons.put(communityId + "/" + id, person);
		return person;
	}

	public static PersonImpl getPerson(String personId, String communityId) {
		return persons.get(communityId + "/" + personId);
	}

	public static PersonImpl getLocalPerson(String communityId) {
		return getLocalPerson(CommunityUtil.getCommunity(communityId));
	}

	public static PersonImpl getLocalPerson(CommunityInternal community) {
		return community == null ? null : getPerson(community.getUserId(), community.getId());
	}

	public static boolean isIncludeYourself(Person[] people) {
		for (Person p : people) {
			PersonImpl local = getLocalPerson(p.getCommunityId());
			if (local != null && local.getId().equals(p.getId())) {
				return true;
			}
		}
		return false;
	}
}
