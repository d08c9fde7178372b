// Stand-in for Google Play services (not to be had here): Google+ people: the signed-in account's own person, the other people,
// and each account's circles, held in memory.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class People {
    private static final Map<String, Person> sPeople = new LinkedHashMap<String, Person>();
    /** The ids of the people in each account's circles. */
    private static final Map<String, List<String>> sCircles = new HashMap<String, List<String>>();

    static {
        sPeople.put("200001", new Person("200001", "Maria", "Silva", Person.Gender.FEMALE, "1991-02-11", "Porto"));
        sPeople.put("200002", new Person("200002", "Ivan", "Petrov", Person.Gender.MALE, null, null));
    }

    public static class LoadPeopleResult implements Result {
        private final PersonBuffer mBuffer;

        LoadPeopleResult(PersonBuffer buffer) {
            mBuffer = buffer;
        }

        /**
         * Always a success status here, whatever the load found; in Play services the status
         * reports how the load went.
         */
        public Status getStatus() {
            return new Status(0, "ok");
        }

        public PersonBuffer getPersonBuffer() {
            return mBuffer;
        }
    }

    /** The account's own person, from what the account gives: an id derived from its name, and that name. */
    public static Person personOf(String accountName) {
        String id = "1" + String.format("%08d", Math.abs(accountName.hashCode()) % 100000000);
        String given = accountName.substring(0, accountName.indexOf('@') < 0 ? accountName.length() : accountName.indexOf('@'));
        return new Person(id, given, null, -1, null, null);
    }

    /** The stand-in's own call: a person by id, or null. */
    public static synchronized Person find(String id) {
        return sPeople.get(id);
    }

    /** The stand-in's own call: the account puts these people in its circles. */
    public static synchronized void addToCircles(String accountName, String... ids) {
        if (!sCircles.containsKey(accountName)) sCircles.put(accountName, new ArrayList<String>());
        sCircles.get(accountName).addAll(Arrays.asList(ids));
    }

    /** The stand-in's own call: the ids of the people the account sees. */
    public static synchronized List<String> visibleIds(String accountName) {
        List<String> ids = sCircles.get(accountName);
        return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() ? personOf(client.accountName()) : null;
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
        List<Person> found = new ArrayList<Person>();
        Person me = personOf(client.accountName());
        for (String id : personIds) {
            Person person = find(id);
            if (person != null) found.add(person);
            else if (id.equals(me.getId()) || id.equals("me")) found.add(me);
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new PersonBuffer(found)));
    }

}
