/*
 * Callback pair passed to the enroll, authenticate and doExport workflows. onSuccess receives an
 * array of byte arrays. onFailure receives an int that FailureCallbackReason.resolve maps to a
 * constant.
 */
package com.drateria.sdk.fourf;

public interface ResponseCallbacks {
    void onSuccess(byte[][] data);

    void onFailure(int reason);

    public enum FailureCallbackReason {
        CANCEL(0),
        TIMEOUT(1),
        LIVENESS(2),
        MISMATCH(3),
        BAD_CONFIG(4),
        EXCEPTION(5);

        private int code;

        FailureCallbackReason(int i) {
            this.code = i;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code outside 0 to 5, so callers should check the result before
         * using toString or toMessage.
         */
        public static FailureCallbackReason resolve(int what) {
            for (FailureCallbackReason s : values()) {
                if (s.code == what) return s;
            }
            return null;
        }

        /**
         * Returns each constant's own name; the empty fallback after the switch is reached only by
         * a constant that has no case.
         */
        @Override
        public String toString() {
            switch (this) {
                case CANCEL:
                    return "CANCEL";
                case TIMEOUT:
                    return "TIMEOUT";
                case LIVENESS:
                    return "LIVENESS";
                case MISMATCH:
                    return "MISMATCH";
                case BAD_CONFIG:
                    return "BAD_CONFIG";
                case EXCEPTION:
                    return "EXCEPTION";
            }
            return "";
        }

        /**
         * Readable text for display; for example, code 1 resolves to TIMEOUT, which gives Capture
         * timed out.
         */
        public String toMessage() {
            switch (this) {
                case CANCEL:
                    return "Cancelled";
                case TIMEOUT:
                    return "Capture timed out";
                case LIVENESS:
                    return "Liveness failed";
                case MISMATCH:
                    return "Internal face mismatch";
                case BAD_CONFIG:
                    return "Platform submitted an unsupported config request";
                case EXCEPTION:
                    return "Library threw an otherwise unhandled exception. (Contact developers)";
            }
            return "";
        }
    }
}
