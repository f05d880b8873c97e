/*
 * Carries the outcome of an operation as a status code, a result object and a message, with run
 * left to subclasses. A code of 0, which is also the default, counts as success.
 */
package org.lorratec.impile;

abstract class OperationResult implements Runnable {

    private int code;
    private Object result;
    private String message;

    public final int getCode() {

        return(code);
    }

    public final void setCode(int value) {

        code = value;
    }

    public final void setResult(Object value) {

        result = value;
    }

    public final void setMessage(String value) {

        message = value;
    }

    public final String getMessage() {

        return(message);
    }

    public final Object getResult() {

        return(result);
    }

    public final boolean isSuccess() {

        return(code == 0);
    }
}
