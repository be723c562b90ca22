/*
 * Parses one gastronomy snippet from JSON with the shared mapper, writes it into a Parcel through
 * its wrapper and reads it back with the wrapper's CREATOR. It then checks fields on each nested
 * object. The second test puts a generic OoiSnippetWrapper and a BoundingBoxWrapper holding null
 * into a Bundle, then parcels the whole Bundle and reads it back. Both the concrete snippet class
 * and the null value must survive the Bundle's own parceling.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Objects are handed from screen to screen through Parcels: a snippet with all its nested parts
 * comes back equal, and a missing value comes back as null.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelableWrapperTest {

    /**
     * The JSON fills the nested objects the assertions check. communityInfo has no conditionCount,
     * which the first test expects back as null.
     */
    private static final String GASTRO = "{\"id\":\"77\",\"type\":\"gastro\",\"title\":\"Alm\",\"localId\":\"l7\","
            + "\"category\":{\"id\":\"5\",\"title\":\"Hut\",\"strokeColor\":\"#ff0000\"},"
            + "\"point\":{\"lat\":47.1,\"lng\":12.7,\"alt\":1800},\"primaryImage\":{\"id\":\"900\",\"copyright\":\"me\"},"
            + "\"primaryRegion\":{\"id\":\"3\",\"title\":\"Tauern\"},\"communityInfo\":{\"rating\":4.5,\"ratingCount\":2},"
            + "\"i18n\":{\"language\":\"de\"},\"properties\":[{\"id\":\"t1\",\"name\":\"dogs\",\"title\":\"Dogs\"}],"
            + "\"openTimes\":{\"text\":\"daily\",\"isOpen\":true},\"teaserText\":\"Good food\"}";

    /**
     * Write, rewind and read must happen in this order. setDataPosition(0) moves the cursor back
     * to the start, and without it createFromParcel would read from the end of the written data.
     * The parcel is recycled only once the value has been read.
     */
    private static <T extends Parcelable> T roundTrip(Parcelable wrapper, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        wrapper.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void snippetComesBackWithItsNestedParts() throws Exception {
        GastronomySnippet gastro = (GastronomySnippet) ObjectMappers.getSharedMapper().readValue(GASTRO, OoiSnippet.class);

        GastronomySnippet read = roundTrip(new GastronomySnippetWrapper(gastro), GastronomySnippetWrapper.CREATOR).value();

        assertEquals("77", read.getId());
        assertEquals("l7", read.get("localId"));
        assertEquals("Hut", read.getCategory().getTitle());
        // The altitude is compared with the floating-point overload of assertEquals, with a
        // tolerance of 0.
        assertEquals(1800, read.getPoint().getAltitude(), 0);
        assertEquals("me", read.getPrimaryImage().get("copyright"));
        assertEquals("Tauern", read.getPrimaryRegion().getTitle());
        assertEquals(Integer.valueOf(2), read.getCommunityInfo().getRatingCount());
        assertNull(read.getCommunityInfo().getConditionCount());
        assertEquals("de", read.getI18n().getLanguage());
        assertEquals("Dogs", read.getProperties().get(0).getTitle());
        assertTrue(read.getOpenTimes().isOpen());
        assertEquals("Good food", read.getTeaserText());
    }

    @Test
    public void bundledSnippetKeepsItsTypeAndMissingValuesStayNull() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ooi_snippet", new OoiSnippetWrapper(ObjectMappers.getSharedMapper().readValue(GASTRO, OoiSnippet.class)));
        bundle.putParcelable("bbox", new BoundingBoxWrapper(null));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader is passed so the wrapper classes stored in the Bundle can be
        // found when its values are unparceled.
        Bundle read = parcel.readBundle(getClass().getClassLoader());

        OoiSnippetWrapper snippet = read.getParcelable("ooi_snippet");
        assertEquals("Alm", ((GastronomySnippet) snippet.value()).getTitle());
        // The bounding box wrapper was built with null, and value() still gives null after the
        // round trip.
        assertNull(((BoundingBoxWrapper) read.getParcelable("bbox")).value());
    }
}
