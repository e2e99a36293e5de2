package com.quatalor.songs.zahrahits;

/**
 * Runnable that fills the info fields when no track info is available. Only the title and location
 * are kept; every other field is empty.
 */
final class Audio535668$18
        implements Runnable {
    Audio535668$18(final Audio535668 activity, final AudioItem audioItem) {
        this.item = audioItem;
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        com.quatalor.songs.zahrahits.Audio535668.access$5300(this.outer);
        com.quatalor.songs.zahrahits.Audio535668.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        final String s = "";
        this.outer.infoArtist = s;
        this.outer.infoAlbum = s;
        final String s2 = "";
        this.outer.infoGenre = s2;
        this.outer.infoComment = s2;
        this.outer.infoLocation = this.item.location;
        com.quatalor.songs.zahrahits.Audio535668.access$5100(this.outer);
        // Set after all fields are assigned, before dialog 2 is shown.
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }

    final AudioItem item;
    final Audio535668 outer;
}
