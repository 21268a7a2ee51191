/*
 * Checks that Vector3 treats 0.0 and -0.0 components as equal, in both equals and hashCode.
 */
package jp.torrerix.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class Vector3Test {
    @Test
    public void zeroAndNegativeZeroAreEqualAndHashAlike() {
        Vector3 a = new Vector3(0.0, -0.0, 1), b = new Vector3(-0.0, 0.0, 1);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A set size of 1 also needs the hash codes to match, since HashSet buckets by hash first.
        assertEquals(1, new HashSet<>(List.of(a, b)).size());
        assertNotEquals(a, new Vector3(0, 0, -1));
    }
}
