// Stand-in for the secure-storage plugin's EncryptedSharedPreferences holder, under the name the code uses: a type only.
package s2;

public class e_2 {}
