/*
 * Callback run once track metadata loads. It dismisses dialog 3 and the progress indicator, copies
 * artist, album and year into the owner's track fields, adds the item's title and description, and
 * shows dialog 2.
 */
package com.meldetec.doaqunutoffline;

final class Audio160666_TrackInfoCallback implements TrackInfoCallback {
    final Audio160666 owner;
    final AudioItem audioItem;

    Audio160666_TrackInfoCallback(Audio160666 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.trackTitle = audioItem.title;
        // A null result is not treated as an error: the metadata fields are blanked and the dialog
        // still opens.
        if(trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        owner.updateTrackDisplay();
        owner.showingTrackInfo = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }
}
