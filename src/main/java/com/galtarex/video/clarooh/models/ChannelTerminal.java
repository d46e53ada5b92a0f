/*
 * Pairs two integers, channel and terminal, each with a getter and setter and 0 until set.
 */
package com.galtarex.video.clarooh.models;

public class ChannelTerminal {

    private int channel;
    private int terminal;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }
}
