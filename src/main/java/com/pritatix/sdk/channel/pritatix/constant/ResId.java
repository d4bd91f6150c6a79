/*
 * Keeps the view id names of the pritatix channel's layouts as string constants, grouped in a
 * nested class, so views are found by name at run time.
 */
package com.pritatix.sdk.channel.pritatix.constant;

/**
 * Names of the pritatix channel's resources, looked up by name through ResUtil. Each value is its
 * own name.
 */
public final class ResId {

    /**
     * Private so the class is never instantiated; it only holds constants.
     */
    private ResId() {
    }

    /**
     * Each value must match the id in the layout resources exactly, because lookup is by string
     * and the compiler cannot catch a mismatch.
     */
    public static final class id {
        public static final String lt_agreement_btn = "lt_agreement_btn";
        public static final String lt_agreement_text = "lt_agreement_text";
        public static final String lt_call_helper = "lt_call_helper";
        public static final String lt_item_agreement = "lt_item_agreement";
        public static final String lt_lv_user = "lt_lv_user";
        public static final String lt_privacy_policy = "lt_privacy_policy";
        public static final String lt_privacy_policy_text = "lt_privacy_policy_text";
        public static final String lt_protocol_text = "lt_protocol_text";
        public static final String lt_tel_num_txt = "lt_tel_num_txt";
        public static final String lt_text_tip1 = "lt_text_tip1";
        public static final String lt_text_tip2 = "lt_text_tip2";
        public static final String lt_tv_destroy_time = "lt_tv_destroy_time";
        public static final String lt_tv_username = "lt_tv_username";
        public static final String lt_user_agreement = "lt_user_agreement";

        /**
         * Private for the same reason: this nested class only holds constants.
         */
        private id() {
        }
    }
}
