// Part of the stand-in for the hiptop: a date, by the real clock when made with no arguments.
package danger.internal;

import java.time.LocalDate;

public class Date
{
    final LocalDate date;

    public Date() { date = LocalDate.now(); }

    /** month counts from 1 for January. */
    public Date(int year, int month, int day) { date = LocalDate.of(year, month, day); }

    public int compareTo(Date other) { return Integer.signum(date.compareTo(other.date)); }
}
