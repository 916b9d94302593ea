/*
 * Blocks the caller until another thread changes the shared volatile state through
 * setPermissionState, or until about 30 s have passed.
 */
package com.gardazo.xpos;

public class DevicePermissionWaiter{
    private static final String waitingState = "PERMISSION_WAITING";
    private static final String alreadyState = "PERMISSION_ALREADY";

    private volatile String permissionState;
    private QPOSService service;
    protected DevicePermissionWaiter(QPOSService svs){
        service = svs;
    }

    public void requestPermission(){
        setPermissionState(waitingState);
        service.onRequestDevice();
        int count = 0;
        // count runs from 0 through 1500, so there are at most 1501 sleeps of 20 ms, about 30 s.
        // An interrupt keeps the flag set and stops the wait early.
        while (((getPermissionState().trim().equals(waitingState)) && (count <=1500))) {//30000/20=1500
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            count++;
        }
        // Resets the state to waiting on every exit, so the caller is not told which state ended
        // the wait.
        setPermissionState(waitingState);
    }
    private String getPermissionState() {
        return permissionState;
    }
    public void setPermissionState(String waitDevice) {
        this.permissionState = waitDevice;
    }
}
