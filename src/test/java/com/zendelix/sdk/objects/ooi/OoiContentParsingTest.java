/*
 * Reads a JSON array of five contents with the shared validating mapper into a list of
 * OoiDetailed. It then checks that each entry became the class its "type" names, that nested parts
 * and extra properties survive, and that an entry without an id or with an unknown type became
 * null without failing the whole read. The second test adds a label to the parsed tour through its
 * builder and writes it out with the plain shared mapper. It reads that JSON back both as
 * OoiDetailed and as OoiSnippet, so one written form serves both hierarchies.
 */
package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.Test;

import java.util.List;

/**
 * Contents are read the way the transport reads them: with the validating mapper, each object
 * typed by its "type" property, and invalid or unknown ones read as null (which the answer then
 * drops).
 */
public class OoiContentParsingTest {

    /**
     * The entry at index 3 (a tour without id) and the one at index 4 (a type no class maps) are
     * the invalid ones. The first three carry the fields the assertions read back, such as
     * localId, which the tests reach through the generic get.
     */
    private static final String CONTENTS = "["
            + "{\"id\":\"1\",\"type\":\"tour\",\"title\":\"Gamskarl\",\"labels\":[\"premium\"],\"localId\":\"l1\","
            + "\"metrics\":{\"length\":12400,\"elevation\":{\"ascent\":980}},\"texts\":{\"long\":\"Up the ridge\"},"
            + "\"images\":[{\"id\":\"9\",\"type\":\"image\",\"relations\":[\"isPrimary\"]}]},"
            + "{\"id\":\"2\",\"type\":\"poi\",\"title\":\"Wasserfall\",\"openState\":\"closed\"},"
            + "{\"id\":\"3\",\"type\":\"hut\",\"title\":\"Hochalm\",\"bedCount\":24},"
            + "{\"type\":\"tour\",\"title\":\"no id\"},"
            + "{\"id\":\"5\",\"type\":\"unknownType\",\"title\":\"?\"}]";

    /**
     * The anonymous TypeReference keeps the element type List<OoiDetailed> at runtime, so Jackson
     * resolves each element through OoiDetailed's type handling and does not read plain maps.
     */
    private static List<OoiDetailed> read(String json) throws Exception {
        return ObjectMappers.getSharedValidatingMapper().readValue(json, new TypeReference<List<OoiDetailed>>() {});
    }

    @Test
    public void contentsPickTheirClassByTypeAndInvalidOnesAreRejected() throws Exception {
        List<OoiDetailed> contents = read(CONTENTS);

        // The size stays 5 because invalid entries remain as null slots, so the list indexes still
        // match the JSON array.
        assertEquals(5, contents.size());
        assertNull(contents.get(3));
        assertNull(contents.get(4));
        Tour tour = (Tour) contents.get(0);
        assertTrue(tour.hasLabel(Label.PREMIUM));
        assertEquals(Integer.valueOf(980), tour.getMetrics().getElevation().getAscent());
        assertEquals("Up the ridge", tour.getTexts().getLong());
        assertEquals("l1", tour.get("localId"));
        assertTrue(tour.getImages().get(0).hasRelation(ImageSnippet.Relation.IS_PRIMARY));
        assertEquals(OpenState.CLOSED, ((Poi) contents.get(1)).getOpenState());
        assertEquals(24, ((Hut) contents.get(2)).getBedCount());
    }

    @Test
    public void aTourWrittenOutReadsBackAsTourOrAsItsSnippet() throws Exception {
        Tour tour = (Tour) read(CONTENTS).get(0);
        ObjectMapper mapper = ObjectMappers.getSharedMapper();

        // The label is added on a copy made by newBuilder. The assertions below need both PLAN and
        // the PREMIUM the source had, so the builder keeps the labels already present.
        String json = mapper.writeValueAsString(tour.newBuilder().addLabel(Label.PLAN).build());
        Tour again = (Tour) mapper.readValue(json, OoiDetailed.class);
        OoiSnippet snippet = mapper.readValue(json, OoiSnippet.class);

        assertEquals(OoiType.TOUR, again.getType());
        assertTrue(again.hasLabel(Label.PLAN) && again.hasLabel(Label.PREMIUM));
        assertEquals(Integer.valueOf(12400), again.getMetrics().getLength());
        assertEquals("l1", again.get("localId"));
        // The same JSON read as OoiSnippet yields TourSnippet, the class asSnippet returns for the
        // parsed tour.
        assertSame(TourSnippet.class, snippet.getClass());
        assertSame(TourSnippet.class, tour.asSnippet().getClass());
    }
}
