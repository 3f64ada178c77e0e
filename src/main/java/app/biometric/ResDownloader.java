/*
 * Starts a resource download. download makes sure the save directory exists, builds a request with
 * one item taken from the source, and wraps the source and listener in a DownloadTask. It then
 * passes the request and task to the lazily created DownloadDispatcher. The caller gets the task
 * as its handle, or null if the directory could not be made.
 */
package app.biometric;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public final class ResDownloader {
    // Used when no listener is supplied; ignores all callbacks.
    public static final DownloadObserver EMPTY_CALLBACK = new DownloadObserver() {
        @Override
        public final void onError(DownloadEvents errorInfo, int errorCode, String errorMessage) {
        }

        @Override
        public final void onEvent(DownloadEvents event) {
        }

        @Override
        public final void onStart() {
        }
    };

    public final DownloadTask download(DownloadSource request, DownloadListener listener) {
        File file = new File(request.getSavePath());
        // Goes on if the path is already a directory or mkdirs creates it, so an existing plain
        // file at that path, or a failed mkdirs, returns null and builds no request.
        if (file.isDirectory() || file.mkdirs()) {
            DownloadRequest downloadRequest = new DownloadRequest();
            DownloadParam param = downloadRequest.param;
            param.name = "BioResDownloader";
            param.network = 7;
            param.filePath = request.getSavePath();
            DownloadItem item = new DownloadItem();
            item.id = request.getId();
            item.url = request.getUrl();
            item.fileName = request.getFileName();
            downloadRequest.items.add(item);
            DownloadTask task = new DownloadTask(request, listener);
            // Double-checked creation lets concurrent callers share one dispatcher, and the
            // synchronized block settles a race on the first call.
            if (DownloadDispatcher.instance == null) {
                synchronized (DownloadDispatcher.class) {
                    if (DownloadDispatcher.instance == null) {
                        DownloadDispatcher.instance = new DownloadDispatcher();
                    }
                }
            }
            DownloadDispatcher.dispatch(downloadRequest, task);
            return task;
        } else {
            return null;
        }
    }

    public static final class DownloadTask implements DownloadEvents, DownloadHandle {
        public final DownloadSource request;
        public final DownloadObserver listener;
        public final AtomicInteger refCount = new AtomicInteger(0);

        public DownloadTask(DownloadSource request, DownloadListener listener) {
            this.request = request;
            // A null listener is replaced with EMPTY_CALLBACK, so the listener field is never
            // null.
            this.listener = listener == null ? ResDownloader.EMPTY_CALLBACK : listener;
        }
    }
}
