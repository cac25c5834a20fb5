/*
 * Times flows with wall-clock marks: recordData stores the current time under a key, and flushData
 * logs the marks and clears them so the same data can be reused.
 */
package net.talveren.asdk.core.analytics.performance;

import net.talveren.asdk.core.GLog;

/**
 * Records marks with their times; a flush writes them to the log and starts afresh.
 */
public class PerformanceManager implements IPerformanceManager {
    private static final String TAG = "Performance";

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex index) {
        return createData(index, 0);
    }

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex index, int subIndex) {
        return new PerformanceData(index, subIndex);
    }

    @Override
    public void recordData(PerformanceData data, String key) {
        // Recording the same key again replaces its time but keeps the key's first position.
        data.mMarks.put(key, System.currentTimeMillis());
    }

    @Override
    public void flushData(PerformanceData data) {
        GLog.i(TAG, data.mIndex + "/" + data.mSubIndex + " " + data.mMarks);
        data.mMarks.clear();
    }
}
