package app.network;

import java.util.Date;

/**
 * Lookups in the phone's call log: the listener and what it is told.
 */
public class CallLog {

    public enum Status {
        noPermission,
        failed
    }

    public static class Query {
        public String number;
    }

    public static class Call {
        public String name;
        public String number;
        public Date date;
    }

    public interface CallLogListener {
        void onCallLogFailed(Status status, int code);

        void onCallLogResolved(Query query, Call[] calls);
    }
}
