// Stand-in for the call that stands where each banner's load was. It does nothing.
package com;

public class PinkiePie {
    public static void DianePie() {
    }
}
