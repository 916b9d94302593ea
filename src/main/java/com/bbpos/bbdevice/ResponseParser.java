package com.bbpos.bbdevice;

/** Keeps track of the legacy exchange: the last command the reader answered, which a repeated message is checked against. */
public class ResponseParser {
    private final BBDeviceController controller;
    private byte lastCommand;

    public ResponseParser(BBDeviceController controller) {
        this.controller = controller;
    }

    public void resetState() {
        lastCommand = 0;
    }

    /** A message from the reader: its command becomes the last one, and a status asks for the next step. */
    public void handleMessage(CommandMessage message) {
        lastCommand = message.getCommand();
        Logger.debug("[ResponseParser] message " + (message.getCommand() & 0xFF) + ", " + message.getData().length + " bytes");
    }

    public byte getLastCommand() {
        return lastCommand;
    }
}
