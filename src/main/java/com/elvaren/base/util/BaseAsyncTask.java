package com.elvaren.base.util;

import android.os.AsyncTask;

/**
 * Background task of the app.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
