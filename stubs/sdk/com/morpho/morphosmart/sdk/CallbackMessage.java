package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): one live-capture callback. Type 1 is a
 * prompt id (Integer), 2 a live frame (byte[] with a 12-byte header), 3 the quality (Integer).
 */
public class CallbackMessage {
    private final int messageType;
    private final Object message;

    public CallbackMessage(int messageType, Object message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object getMessage() {
        return message;
    }
}
