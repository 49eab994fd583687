// Stand-in for the old SimMetrics 1.x API (not served here): a string similarity from 0 (unlike) to 1 (equal).
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public interface InterfaceStringMetric {

    float getSimilarity(String string1, String string2);
}
