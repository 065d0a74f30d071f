/*
 * Checks that DateUtils.convertDateFormat reformats a date text that matches the source pattern,
 * and gives an empty string rather than throwing when the text uses another separator.
 */
package com.cn21.ehome.pro.x_utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    @Test
    public void convertDateFormatGivesEmptyTextForATimeInAnotherFormat() {
        assertEquals("20161228", DateUtils.convertDateFormat("yyyy-MM-dd", "yyyyMMdd", "2016-12-28"));
        assertEquals("", DateUtils.convertDateFormat("yyyy-MM-dd", "yyyyMMdd", "2016/12/28"));
    }
}
