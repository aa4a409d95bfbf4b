// Stand-in for datatransport's EventStore, under the name the code uses: a type only.
package e1;

public interface c_2 {}
