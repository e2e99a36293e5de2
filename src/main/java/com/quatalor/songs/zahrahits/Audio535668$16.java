package com.quatalor.songs.zahrahits;

/**
 * Track-load callback bound to one item; hands the loaded data and that item back to the activity.
 */
final class Audio535668$16
        implements TrackLoader.TrackLoadListener {
    Audio535668$16(final Audio535668 activity, final AudioItem audioItem) {
        this.item = audioItem;
        this.outer = activity;
    }

    @Override
    public final void onLoaded(final TrackData data) {
        com.quatalor.songs.zahrahits.Audio535668.access$3300(this.outer, this.item, data);
    }

    @Override
    public final void onError(final String message, final int responseCode) {
        // Only response codes -3 and -1 store the message; any other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.outer.loadErrorMessage = message;
        }
    }
    final AudioItem item;
    final Audio535668 outer;
}
