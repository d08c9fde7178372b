// Stand-in for Google Play services (not to be had here): the people a load found.
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
    private final List<Person> mPeople;

    public PersonBuffer(List<Person> people) {
        mPeople = people;
    }

    public int getCount() {
        return mPeople.size();
    }

    public Person get(int i) {
        return mPeople.get(i);
    }

    /**
     * Empty here; in Play services, close releases the buffer's data.
     */
    public void close() {
    }
}
