/*
 * Vibrates the device once for 100 ms from the AsyncTask background thread when executed; the
 * result is null and onPostExecute only defers to the superclass.
 */
package com.zaltero.wqzsClient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

public class ConnectingTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public ConnectingTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... v) {
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        return null;
    }

    @Override
    protected void onPostExecute (Void v) {
        super.onPostExecute(v);
    }
}
