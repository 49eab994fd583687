// Stand-in for the old SimMetrics 1.x API (not served here): the Jaro similarity, handed on to the served
// simmetrics-core 4.x (org.simmetrics.metrics.Jaro).
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public class Jaro implements InterfaceStringMetric {

    private final org.simmetrics.metrics.Jaro mJaro = new org.simmetrics.metrics.Jaro();

    public float getSimilarity(String string1, String string2) {
        return mJaro.compare(string1, string2);
    }
}
