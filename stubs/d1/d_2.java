// Stand-in for datatransport's WorkScheduler, under the name the code uses: a type only.
package d1;

public interface d_2 {}
