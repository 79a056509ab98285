// Stand-in for the application-server platform: the licence server, which always refuses.
package jeus.util;

public class Runner {

    private Runner() {
    }

    /** No licence is granted here: edition 0 supports no licensed service. */
    public static int getLicenseEdition() {
        return 0;
    }
}
