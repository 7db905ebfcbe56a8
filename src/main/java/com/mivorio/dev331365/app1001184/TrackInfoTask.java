package com.mivorio.dev331365.app1001184;

/**
 * A running track-info lookup (Downloader, MetadataLoadTask, LocalTrackInfoTask), which a page
 * keeps while its "getting track info" dialog shows and cancels when the dialog or the page goes.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
