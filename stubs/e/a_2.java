// Stand-in for AndroidX's ArrayMap: keys and values interleaved in c, d entries.
package e;

public class a_2 {
    public Object[] c = new Object[0];
    public int d;

    /** Removes entry index, moving the later entries down. */
    public void h(int index) {
        System.arraycopy(c, (index + 1) << 1, c, index << 1, (d - index - 1) << 1);
        d--;
        c[d << 1] = null;
        c[(d << 1) + 1] = null;
    }
}
