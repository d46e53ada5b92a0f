/*
 * Holds one token string with a getter and setter; null until set.
 */
package com.galtarex.video.clarooh.models;

public class TerminalToken {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
