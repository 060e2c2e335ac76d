/*
 * Runnable that shows the track-info dialog without fetched metadata. It dismisses dialog 3 and
 * the progress indicator, fills the owner's track fields from the item's title and description,
 * leaves the other fields blank, and shows dialog 2.
 */
package com.meldetec.doaqunutoffline;

final class Audio160666_ShowTrackInfo implements Runnable {
    final Audio160666 owner;
    final AudioItem audioItem;

    Audio160666_ShowTrackInfo(Audio160666 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.prepareTrackDialog();
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        owner.updateTrackDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
