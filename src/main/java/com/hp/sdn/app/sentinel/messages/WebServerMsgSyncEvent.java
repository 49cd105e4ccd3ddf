package com.hp.sdn.app.sentinel.messages;

/**
 * Posted to the team when the web server message changes, so every member shows the same one.
 */
public class WebServerMsgSyncEvent {

    /** What is synchronised. */
    public enum Type {
        WEBSERVER_MSG_SYNC
    }

    public final Type type;
    public final String message;

    public WebServerMsgSyncEvent(Type type, String message) {
        this.type = type;
        this.message = message;
    }
}
