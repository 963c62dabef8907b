// Stand-in for the marketing SDK's server error; it always carries an ErrorData.
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;

public class MidtierServicesException extends Exception {
    private final ErrorData errorData;

    public MidtierServicesException(ErrorData errorData) {
        super(errorData.getDetailedMessage());
        this.errorData = errorData;
    }

    public MidtierServicesException(Throwable cause) {
        super(cause);
        errorData = new ErrorData(0, String.valueOf(cause));
    }

    public ErrorData getErrorData() {
        return errorData;
    }
}
