/*
 * Holds a minimum time, maximum time and count; copy and clone return a shallow field copy from
 * Object.clone, or null if cloning throws.
 */
package cn.com.prirarix.mohoosdklite.device;

public class TestResult implements Cloneable {
    long minTime;
    long maxTime;
    int count;

    public TestResult copy() {
        TestResult testResult;
        try {
            testResult = (TestResult) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            testResult = null;
        }
        return testResult;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
