// Stand-in for DataStore's Final state, under the name the code uses: a type only.
package n0;

public final class X_2 {}
