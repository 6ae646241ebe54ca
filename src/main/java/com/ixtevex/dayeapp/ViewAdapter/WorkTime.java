package com.ixtevex.dayeapp.ViewAdapter;

/**
 * One day of the working time list, kept as the strings shown, e.g. "Mon:", "8:00", "4 Hours".
 */
public class WorkTime {
    private String dayOfWeek;
    private String startTime;
    private String workHours;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getWorkHours() {
        return workHours;
    }

    public void setWorkHours(String workHours) {
        this.workHours = workHours;
    }
}
