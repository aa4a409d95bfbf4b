// Stand-in for the secure-storage plugin's migration state, under the name the code uses: a type only.
package n1;

public class n_2 {}
