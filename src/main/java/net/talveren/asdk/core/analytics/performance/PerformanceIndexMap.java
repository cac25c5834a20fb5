package net.talveren.asdk.core.analytics.performance;

public class PerformanceIndexMap {

    /** The flows that are timed. */
    public enum PerformanceFlowIndex {
        OS,
        PAYMENT_DEPOSIT_IAB
    }
}
