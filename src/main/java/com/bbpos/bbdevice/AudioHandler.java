package com.bbpos.bbdevice;

/** The legacy exchange over the audio jack: what is sent and which command waits for its answer. */
public class AudioHandler {
    private byte currentCommand;

    public boolean send(Request request) {
        if (request instanceof CommandMessage) currentCommand = ((CommandMessage) request).getCommand();
        return false;
    }

    public void acknowledge(byte command) {
        if (currentCommand == command) currentCommand = 0;
    }

    public byte getCurrentCommand() {
        return currentCommand;
    }

    public void handleResponse(Response response) {
        acknowledge(response.getCommand());
    }

    public void reset() {
        currentCommand = 0;
    }
}
