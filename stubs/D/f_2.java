// Stand-in for the secure-storage plugin's migration callback, under the name the code uses.
package D;

public interface f_2 extends r2.j_2 {}
