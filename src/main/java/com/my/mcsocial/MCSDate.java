package com.my.mcsocial;

import java.util.Calendar;
import java.util.Date;

/**
 * Дата рождения: день, месяц (1..12) и год; год может быть неизвестен (0).
 */
public class MCSDate {
    private final int mDay;
    private final int mMonth;
    private final int mYear;

    public MCSDate(int day, int month) {
        this(day, month, 0);
    }

    public MCSDate(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    public int day() {
        return mDay;
    }

    public int month() {
        return mMonth;
    }

    public int year() {
        return mYear;
    }

    /** True when day, month and year are all known. */
    public boolean isComplete() {
        // A 0 means unknown, as for a year left out.
        return mDay > 0 && mMonth > 0 && mYear > 0;
    }

    public Date toDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time, so the Date is local midnight.
        calendar.clear();
        // Calendar months start at 0, so July (7) is passed as 6.
        calendar.set(mYear, mMonth - 1, mDay);
        return calendar.getTime();
    }
}
