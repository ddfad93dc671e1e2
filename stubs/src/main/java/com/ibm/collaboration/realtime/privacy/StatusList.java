// Stand-in for the host client's status list: persons (by community and id) a status applies to selectively.
// Host controls: add(Person), remove(Person).
package com.ibm.collaboration.realtime.privacy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.collaboration.realtime.people.Person;

public class StatusList {
	private final Set<String> members = ConcurrentHashMap.newKeySet();

	private static String key(Person person) {
		return person.getCommunityId() + "/" + person.getId();
	}

	public void add(Person person) {
		members.add(key(person));
	}

	public void remove(Person person) {
		members.remove(key(person));
	}

	public boolean contains(Person person) {
		return members.contains(key(person));
	}
}
