package net.talveren.asdk.core.analytics.performance;

/**
 * Times a flow: marks are recorded by key, then flushed together.
 */
public interface IPerformanceManager {

    PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex index);

    PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex index, int subIndex);

    void recordData(PerformanceData data, String key);

    void flushData(PerformanceData data);
}
