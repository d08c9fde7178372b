// Stand-in for Google Play services (not to be had here): Google+ people: the signed-in account's own person, and the people in its
// circles, held in memory.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class People {
    private static final Map<String, Person> sCircle = new LinkedHashMap<String, Person>();

    static {
        sCircle.put("200001", new Person("200001", "Maria", "Silva", Person.Gender.FEMALE, "1991-02-11", "Porto"));
        sCircle.put("200002", new Person("200002", "Ivan", "Petrov", Person.Gender.MALE, null, null));
    }

    public static class LoadPeopleResult implements Result {
        private final PersonBuffer mBuffer;

        LoadPeopleResult(PersonBuffer buffer) {
            mBuffer = buffer;
        }

        public Status getStatus() {
            return new Status(0, "ok");
        }

        public PersonBuffer getPersonBuffer() {
            return mBuffer;
        }
    }

    /** The account's own person: its id is derived from the account name. */
    public static Person personOf(String accountName) {
        String id = "1" + String.format("%08d", Math.abs(accountName.hashCode()) % 100000000);
        String given = accountName.substring(0, accountName.indexOf('@') < 0 ? accountName.length() : accountName.indexOf('@'));
        return new Person(id, given, "Player", Person.Gender.OTHER, "1990-04-25", "Lisbon");
    }

    /** The stand-in's own call: the ids of the people the account sees. */
    public static List<String> visibleIds(String accountName) {
        return new ArrayList<String>(sCircle.keySet());
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() ? personOf(client.accountName()) : null;
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
        List<Person> found = new ArrayList<Person>();
        Person me = personOf(client.accountName());
        for (String id : personIds) {
            if (sCircle.containsKey(id)) found.add(sCircle.get(id));
            else if (id.equals(me.getId()) || id.equals("me")) found.add(me);
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new PersonBuffer(found)));
    }

}
