// Stand-in for the host platform's log: errors go to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(Throwable e) {
        System.err.println(name + ": " + e);
    }
}
