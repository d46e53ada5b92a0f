/*
 * Holds one monitoring snapshot for a terminal: a status flag, battery level and temperature, an
 * app version string and a list of log sessions. Every value is set in the constructor and can be
 * changed afterward through setters. Both getBatteryTemp/setBatteryTemp and
 * getBattery_temp/setBattery_temp read and write the same battery_temp field.
 */
package com.galtarex.video.clarooh.models;

import java.util.ArrayList;

public class Monitoring {

    private int terminal;
    private boolean status;
    private int battery;

    private String apk_version;
    private int battery_temp;
    private ArrayList<LogSession> logs;

    public Monitoring(int terminal, boolean status, int battery, String apk_version, int battery_temp, ArrayList<LogSession> logs) {
        this.terminal = terminal;
        this.status = status;
        this.battery = battery;
        this.battery_temp = battery_temp;
        this.apk_version = apk_version;
        // The list reference is stored as given, not copied, so later changes the caller makes to
        // that list show up here.
        this.logs = logs;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getApk_version() {
        return apk_version;
    }

    public void setApk_version(String apk_version) {
        this.apk_version = apk_version;
    }

    public int getBatteryTemp() {
        return battery_temp;
    }

    public void setBatteryTemp(int battery_temp) {
        this.battery_temp = battery_temp;
    }

    public int getBattery_temp() {
        return battery_temp;
    }

    public void setBattery_temp(int battery_temp) {
        this.battery_temp = battery_temp;
    }

    public ArrayList<LogSession> getLogs() {
        return logs;
    }

    public void setLogs(ArrayList<LogSession> logs) {
        this.logs = logs;
    }
}
