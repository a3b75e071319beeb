/*
 * Two modes, EXCLUSIVE and PARALLEL; isExclusive returns true only for EXCLUSIVE.
 */
package bralabex.bpm.def;

public enum ExecutionMode {

    EXCLUSIVE,

    PARALLEL;

    public boolean isExclusive() {
        if (this == EXCLUSIVE) {
            return true;
        }
        else {
            return false;
        }
    }

}
