package net.talveren.asdk.core.analytics.performance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The marks of one timed flow: key to time in milliseconds, in recording order.
 */
public class PerformanceData {
    final PerformanceIndexMap.PerformanceFlowIndex mIndex;
    final int mSubIndex;
    final Map<String, Long> mMarks = new LinkedHashMap<String, Long>();

    PerformanceData(PerformanceIndexMap.PerformanceFlowIndex index, int subIndex) {
        mIndex = index;
        mSubIndex = subIndex;
    }
}
