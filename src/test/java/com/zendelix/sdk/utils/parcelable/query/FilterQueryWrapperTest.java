package com.zendelix.sdk.utils.parcelable.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.HutFilterQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The list and map screens hand their filter on in a Parcel: it comes back as the same kind of
 * filter with its parameters and the parameters the user removed.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterQueryWrapperTest {

    @Test
    public void filterComesBackAsItsKindWithItsParameters() {
        FilterQuery filter = HutFilterQuery.builder().query("glockner").category("12").count(20)
                .removedParameters(Collections.singleton("regions")).build();

        Parcel parcel = Parcel.obtain();
        new FilterQueryWrapper(filter).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FilterQuery read = FilterQueryWrapper.CREATOR.createFromParcel(parcel).value();
        parcel.recycle();

        assertTrue(read instanceof HutFilterQuery);
        assertEquals("glockner", read.getQuery());
        assertEquals(Collections.singleton("12"), read.getCategories());
        assertEquals(20, read.getCount());
        assertEquals(Collections.singleton("regions"), read.getRemovedParameters());
    }
}
