package com.pritatix.sdk.constant;

/**
 * Names of the SDK's resources, looked up by name through ResUtil. Each value is its own name.
 */
public final class ResId {

    private ResId() {
    }

    public static final class string {
        public static final String lt_cancel_text = "lt_cancel_text";
        public static final String lt_data_format_msg = "lt_data_format_msg";
        public static final String lt_delete_msg = "lt_delete_msg";
        public static final String lt_delete_text = "lt_delete_text";
        public static final String lt_hint_text = "lt_hint_text";

        private string() {
        }
    }
}
