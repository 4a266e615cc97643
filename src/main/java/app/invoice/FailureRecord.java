package app.invoice;

/**
 * A sync call the server refused: the api, its arguments, the bill token, the error code and when.
 */
public class FailureRecord {
    private final String api;
    private final String args;
    private final String token;
    private final String errorCode;
    private final String date;

    public FailureRecord(String api, String args, String token, String errorCode, String date) {
        this.api = api;
        this.args = args;
        this.token = token;
        this.errorCode = errorCode;
        this.date = date;
    }

    public String getApi() {
        return api;
    }

    public String getArgs() {
        return args;
    }

    public String getToken() {
        return token;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDate() {
        return date;
    }

    public String getBillToken() {
        return token;
    }
}
