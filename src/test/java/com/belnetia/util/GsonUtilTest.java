/*
 * Checks that GsonUtil.GsonToList turns the value SPUtils returns for a never-stored key into an
 * empty list of PlayList.
 */
package com.belnetia.util;

import static org.junit.Assert.assertTrue;

import com.belnetia.model.PlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilTest {

    @Test
    public void missingListTextGivesEmptyList() {
        // as VideoManager loads its lists on a first start
        List<PlayList> listList = new ArrayList<>();
        // addAll throws NullPointerException on a null collection, so reaching the assertion also
        // shows the result is not null.
        listList.addAll(GsonUtil.GsonToList(SPUtils.getInstance("belneTiaSP").getString("playList"), PlayList.class));
        assertTrue(listList.isEmpty());
    }
}
