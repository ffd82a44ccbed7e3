/*
 * Forwards limit changes to the shared FileDownloadServiceProxy instance, so setting or clearing
 * here affects every running download at once.
 */
package me.vd.lib.download.utils.filedownloader;

/**
 * Facade of the download write control; the limit itself lives in FileDownloadServiceProxy.
 */
public final class FileDownloader {

    private static final FileDownloader INSTANCE = new FileDownloader();

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    private FileDownloader() {
    }

    public void setWriteControl(long bytesPerSec) {
        FileDownloadServiceProxy.getImpl().setWriteControl(bytesPerSec);
    }

    public void clearWriteControl() {
        FileDownloadServiceProxy.getImpl().clearWriteControl();
    }
}
