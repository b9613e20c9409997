package com.misadex;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (UrlMetadataTask, AssetInfoTask, StreamInfoTask), so a
 * screen keeps whichever one runs in one field and cancels it. A cancelled task calls no listener:
 * AsyncTask then runs onCancelled, which the tasks leave as it is.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
