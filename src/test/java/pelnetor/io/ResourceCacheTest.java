/*
 * Checks that loading an absent resource yields null and adds no entry for its path to the shared
 * static cache.
 */
package pelnetor.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceCacheTest {

    @Test
    public void aMissingResourceIsNullAndNotCached() {
        assertNull(ResourceCache.loadResource("/missing.cfg", true));
        assertFalse(ResourceCache.cache.containsKey("/missing.cfg"));
    }
}
