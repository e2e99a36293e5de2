package com.quatalor.songs.zahrahits;

/**
 * Fills the activity's info fields from a TrackInfo and shows dialog 2.
 */
final class Audio535668$17
        implements TrackInfoListener {
    Audio535668$17(final Audio535668 activity, final AudioItem audioItem) {
        this.item = audioItem;
        this.outer = activity;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.outer.removeDialog(3);
        com.quatalor.songs.zahrahits.Audio535668.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre empty. Title and location always come
        // from the item.
        if (ti != null) {
            this.outer.infoArtist = ti.artist;
            this.outer.infoAlbum = ti.album;
            this.outer.infoGenre = ti.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        com.quatalor.songs.zahrahits.Audio535668.access$5100(this.outer);
        // Set only after every info field is filled, just before dialog 2 is shown.
        this.outer.infoReady = true;
        com.quatalor.songs.zahrahits.Audio535668.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    final AudioItem item;
    final Audio535668 outer;
}
