/*
 * Mutable record of a terminal: id, store and model integers, mac, token, series and message
 * strings, table and position integers, and an active flag. Every field except id and is_active
 * has a setter, so those two are only read here.
 */
package com.galtarex.video.clarooh.models;

public class Terminal {

    private int id;
    private int store;
    private int model;
    private String mac;
    private String token;
    private String series;
    private String message;
    private int table;
    private int position;
    /**
     * A boxed Boolean, so it is null when never filled, unlike the int fields that default to 0;
     * code that unboxes getIs_active must allow for null.
     */
    private Boolean is_active;

    public int getId() {
        return id;
    }

    public int getStore() {
        return store;
    }

    public void setStore(int store) {
        this.store = store;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTable() {
        return table;
    }

    public void setTable(int table) {
        this.table = table;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Boolean getIs_active() {
        return is_active;
    }
}
