/*
 * Records wall-clock milliseconds at start and stop. Both times stay 0 until set.
 */
package dravetra.util;

public class StopWatch {

    private long startTime = 0;
    private long stopTime  = 0;

    public void start()
    {
        this.startTime = System.currentTimeMillis();
    }

    public void stop()
    {
        this.stopTime = System.currentTimeMillis();
    }
}
