// Stand-in for a datatransport Provider, under the name the code uses: get() builds the value.
package a1;

public interface b_2 {
  Object get();
}
