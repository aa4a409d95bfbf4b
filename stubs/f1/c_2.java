// Stand-in for datatransport's SynchronizationGuard, under the name the code uses: a type only.
package f1;

public interface c_2 {}
