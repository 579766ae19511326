package com.brivovio.qandroidapp.utils;

/**
 * A Gregorian date and the same day in the Iranian (Jalali) calendar, both as "y/m/d".
 */
public class CalendarTool {

    /**
     * Days before each month in a common year; the leap day is counted through leapYear.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final int gregorianYear, gregorianMonth, gregorianDay;
    private final int iranianYear, iranianMonth, iranianDay;

    /**
     * @param month 1 to 12
     */
    public CalendarTool(int year, int month, int day) {
        gregorianYear = year;
        gregorianMonth = month;
        gregorianDay = day;

        // Days counted from a fixed point, then split into 33-year, 4-year and 1-year cycles of the
        // Iranian calendar.
        int leapYear = month > 2 ? year + 1 : year;
        int days = 355666 + 365 * year + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + day + DAYS_BEFORE_MONTH[month - 1];
        // 12053 days make 33 years (33 × 365 + 8), and 1461 make 4 (4 × 365 + 1).
        int y = -1595 + 33 * (days / 12053);
        days %= 12053;
        y += 4 * (days / 1461);
        days %= 1461;
        // After the first 366-day year of a 4-year cycle, the remaining years have 365 days.
        if (days > 365) {
            y += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        iranianYear = y;
        // The first six months have 31 days (186 = 6 × 31) and the rest 30, so day 0 is 1/1 and
        // day 186 is 7/1.
        iranianMonth = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        iranianDay = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
    }

    public String getIranianDate() {
        return iranianYear + "/" + iranianMonth + "/" + iranianDay;
    }

    public String getGregorianDate() {
        return gregorianYear + "/" + gregorianMonth + "/" + gregorianDay;
    }
}
