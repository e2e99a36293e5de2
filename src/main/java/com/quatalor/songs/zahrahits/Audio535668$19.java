package com.quatalor.songs.zahrahits;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a Toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio535668$19
        implements Runnable {
    Audio535668$19(final Audio535668 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio535668 outer;
}
