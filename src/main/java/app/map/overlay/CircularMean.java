/*
 * Holds the last N angles, in radians, in a ring and keeps their circular mean, recomputed on
 * every add from summed sines and cosines so that angles near ±π average correctly: 3.1 and -3.1
 * give π, not 0.
 */
package app.map.overlay;

public class CircularMean {
    private int capacity;
    private double[] samples;
    private int index;
    private boolean filled;
    /**
     * NaN until the first add.
     */
    private double mean = Double.NaN;

    public CircularMean(int numberOfSamples) {
        capacity = numberOfSamples;
        index = 0;
        samples = new double[capacity];
    }

    // Mean of the angles (radians) from the summed sines and cosines
    private void updateMean() {
        // Before the ring first wraps, only slots 0 to index-1 hold samples.
        int numberOfSamples = (filled) ? capacity : index;
        if (numberOfSamples == 1) {
            mean = samples[0];
            return;
        }
        double sumSin = 0d;
        double sumCos = 0d;

        for (int i = 0; i < numberOfSamples; i++) {
            sumSin = sumSin + Math.sin(samples[i]);
            sumCos = sumCos + Math.cos(samples[i]);
        }
        mean = Math.atan2(sumSin, sumCos);
    }

    public void add(double value) {
        samples[index] = value;
        if (index == capacity - 1) {
            filled = true;
            index = 0;
        } else {
            index++;
        }
        updateMean();
    }

    public double getMean() {
        return mean;
    }
}
