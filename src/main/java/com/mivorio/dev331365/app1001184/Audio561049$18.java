package com.mivorio.dev331365.app1001184;

final class Audio561049$18 implements Runnable {
    final AudioItem item;
    final Audio561049 activity;

    Audio561049$18(Audio561049 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description; every other field is
     * left empty.
     */
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
