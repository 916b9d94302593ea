package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioDeviceManager;

/** What the audio-jack reader reports, passed to the controller's notifiers. */
public class ControllerAdapter implements AudioDeviceManager.Listener {
    private final BBDeviceController controller;

    public ControllerAdapter(BBDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onNoDeviceDetected() {
        controller.notifyNoAudioDeviceDetected();
    }
}
