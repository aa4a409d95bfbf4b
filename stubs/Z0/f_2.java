// Stand-in for datatransport's BackendRegistry, under the name the code uses: a type only.
package Z0;

public interface f_2 {}
