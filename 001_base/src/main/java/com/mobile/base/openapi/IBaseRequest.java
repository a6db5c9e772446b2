/*
 * Request contract: an action string plus a Bundle of parameters.
 */
package com.mobile.base.openapi;

import android.os.Bundle;

public interface IBaseRequest {
    String getAction();

    Bundle getParams();
}
