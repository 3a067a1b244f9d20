/*
 * A WorkManager worker that rebuilds an Intent, aimed at GoogleDriveUploadReceiver, from its input
 * data and runs the transfer synchronously on the worker thread. It builds a TransferRequest,
 * reads the saved account from it and passes both to ActionHelper.dispatch. Any exception is
 * turned into a failure report through WorkNotifier, and the worker returns success in every case.
 */
package com.fendatix.timerec.plugin3.gdrive;

import notifier.WorkNotifier;

import transfer.ActionHelper;
import transfer.TransferRequest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.gdrive.ui.ThrowingCallback;

import app.work.WorkSupport;

import java.io.Serializable;

public class BackgroundTransferWorkManagerWorker$TransferWorker extends Worker {

    public final Context context;

    public BackgroundTransferWorkManagerWorker$TransferWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public final Result doWork() {

        Data data = getInputData();

        Intent i = new Intent(context, GoogleDriveUploadReceiver.class);
        // Only Serializable values are copied to the intent; other values in the input data are
        // dropped.
        for(String key : data.getKeyValueMap().keySet()) {
            Object value = data.getKeyValueMap().get(key);
            if (value instanceof Serializable) {
                i.putExtra(key, (Serializable) value);
            }
        }
        // The data URI travels as a string under its own key. It is moved from the extras into the
        // intent's data so that code reading getData() finds it.
        if (data.getKeyValueMap().get("WorkDataHelper.DATA_URI") != null) {
            i.removeExtra("WorkDataHelper.DATA_URI");
            Uri uri = Uri.parse(data.getKeyValueMap().get("WorkDataHelper.DATA_URI").toString());
            i.setData(uri);
        }

        try {
            ThrowingCallback reporter = new ThrowingCallback();
            TransferRequest request = new TransferRequest(context, i, reporter);
            String account = request.savedAccount();
            ActionHelper helper = new ActionHelper(context, request);
            helper.dispatch(i, account);
        }
        catch (Exception e) {
            WorkNotifier.reportFailure(context, i, WorkSupport.buildExceptionReport(context, e), true);
        }
        // Returning success even after a failure means WorkManager never retries; the failure
        // report is the only trace.
        return Result.success();
    }
}
