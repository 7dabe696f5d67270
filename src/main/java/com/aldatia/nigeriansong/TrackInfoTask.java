package com.aldatia.nigeriansong;

import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's info. (Skeleton: completed with the track info issue.)
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
