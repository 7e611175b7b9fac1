/*
 * Four process stages with integer codes 0 to 3; fromCode turns a code back into its constant.
 */
package com.torvonix.softcontroller.status;

public enum ProcessState {

    STATE_INITIATE(0),
    STATE_PROCESSING(1),
    STATE_COMPLETED(2),
    STATE_FAILED(3);
    public int code;

    ProcessState(int i) {
        this.code = i;
    }

    /**
     * Linear search over values(); any code outside 0 to 3, e.g. 5, returns null.
     */
    public static ProcessState fromCode(int code) {
        for (ProcessState state : ProcessState.values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
