package com.quanolor.event.tw;

import java.io.Serializable;

/**
 * What to tweet for a cross-posted post; travels in the sharing broadcast.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String text;

    public Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
