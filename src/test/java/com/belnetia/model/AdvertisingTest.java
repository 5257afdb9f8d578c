/*
 * Checks that Advertising objects parsed by GsonUtil sort highest priority first, and that an ad
 * without a priority in the JSON reads as -1.
 */
package com.belnetia.model;

import static org.junit.Assert.assertEquals;

import com.belnetia.util.GsonUtil;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class AdvertisingTest {

    @Test
    public void higherPriorityFirstAndMissingPriorityIsNone() {
        List<Advertising> ads = GsonUtil.GsonToList(
                "[{\"id\":1,\"priority\":1},{\"id\":2,\"priority\":3},{\"id\":3,\"priority\":2},{\"id\":4}]",
                Advertising.class);
        // Ad 4 is removed before sorting, leaving priorities 3, 2 and 1, so the order comes out as
        // ids 2, 3, 1.
        assertEquals(-1, ads.remove(3).getPriority());
        Collections.sort(ads);
        assertEquals(2, ads.get(0).getId());
        assertEquals(3, ads.get(1).getId());
        assertEquals(1, ads.get(2).getId());
    }
}
