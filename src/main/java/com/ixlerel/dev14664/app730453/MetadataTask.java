package com.ixlerel.dev14664.app730453;

import android.os.AsyncTask;

/**
 * A background fetch of track info, kept by the audio screen so that cancelling the progress
 * dialog can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
