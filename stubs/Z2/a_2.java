// Stand-in for a datatransport Provider, under the name the code uses: get() gives the value.
package Z2;

public interface a_2 {
  Object get();
}
