/*
 * Base for request-driven commands: a caller sets the request, then execute checks it before
 * running the subclass's exec.
 */
package com.mobile.base.openapi;

import android.content.Context;
import android.util.Log;

public abstract class BaseCommand {
    private static final String TAG = "OPEN_API";

    public IBaseRequest baseRequest;

    public void setBaseRequest(IBaseRequest req) {
        this.baseRequest = req;
    }

    public abstract boolean checkParams();

    /**
     * Skips exec and only logs when no request is set or checkParams returns false.
     */
    public void execute(Context context) {
        if (this.baseRequest == null) {
            Log.d(TAG, "request is null");
        } else if (!checkParams() ) {
            Log.d(TAG, "open api params is error");
        } else {
            exec(context);
        }
    }

    public abstract void exec(Context context);
}
