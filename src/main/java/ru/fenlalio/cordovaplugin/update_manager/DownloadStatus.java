/*
 * One progress snapshot from UpdateManager's download, passed through getDownloadProgress to
 * listeners.
 */
package ru.fenlalio.cordovaplugin.update_manager;

public class DownloadStatus {
    /**
     * Average speed since the download started; it is 0 in the final status.
     */
    private double bytesPerSecond;
    /**
     * Ranges from 0 to 100, and stays 0 while the total size is unknown.
     */
    private double percent;
    /**
     * Content length in bytes, or -1 when the server gives none; the final status sets it to
     * transferred.
     */
    private long total;
    private long transferred;

    public DownloadStatus(double bytesPerSecond, double percent, long total, long transferred) {
        this.bytesPerSecond = bytesPerSecond;
        this.percent = percent;
        this.total = total;
        this.transferred = transferred;
    }

    public double getBytesPerSecond() {
        return bytesPerSecond;
    }

    public void setBytesPerSecond(double bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }
}
