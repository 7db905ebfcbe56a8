package com.mivorio.dev331365.app1001184;

final class Audio561065_ShowTrackInfoRunnable
        implements Runnable {
    private final Audio561065 outer;
    private final AudioItem track;

    Audio561065_ShowTrackInfoRunnable(final Audio561065 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }


    /**
     * Fallback that opens dialog 2 with only the track's title and description. The other
     * track-info fields are blanked so values from an earlier track never carry over.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio561065.DIALOG_GETTING_INFO);
        outer.clearTrackInfoRequest();
        outer.resetTrackInfoScroll();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.clearTrackInfoYear();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio561065.DIALOG_TRACK_INFO);
    }
}
