/*
 * Reads and writes JSON of the SDK's data model through ObjectMappers.getSharedValidatingMapper,
 * the mapper the transport uses, to check type selection, the rejection of invalid entries and
 * round trips. Each test parses a literal JSON string, inspects the typed objects and, where a
 * round trip is checked, writes them back and parses the result again to compare key values.
 */
package com.zendelix.sdk.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;

import org.junit.Test;

import java.util.List;

/**
 * The data model read and written through the SDK's own mappers, as the transport does.
 */
public class DataModelJsonTest {

    /**
     * The validating mapper drops invalid entries while reading instead of failing the whole read.
     */
    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void categoryTreesParseRoundTripAndDropInvalidEntries() throws Exception {
        String json = "{\"contents\": ["
            + "{\"id\": \"8982342\", \"title\": \"Hiking\", \"ooiType\": \"tour\", \"icon\": {\"id\": \"hiking\", \"color\": \"#cc3300\"},"
            + " \"routing\": {\"categoryName\": \"hiking\", \"speed\": {\"default\": 4.0}},"
            + " \"categories\": [{\"id\": \"8982343\", \"title\": \"Hiking trail\"}, {\"id\": \"8982344\"}]},"
            + "{\"title\": \"no id\"}]}";

        // The type reference wraps the list in the transport's Response and ContentsAnswer
        // envelope; get() unwraps the contents list.
        List<CategoryTree> trees = mapper.readValue(json,
            new TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {}).get();

        // The tree without an id is dropped, and so is the sub-category without a title.
        assertEquals(1, trees.size());
        CategoryTree hiking = trees.get(0);
        assertEquals("#cc3300", hiking.getIcon().getColor());
        assertEquals(4.0, hiking.getRouting().getSpeed().getDefault(), 0);
        // Of the two sub-categories only the one with a title remains.
        assertEquals(1, hiking.getCategories().size());
        assertEquals("Hiking trail", hiking.getCategories().get(0).getTitle());

        // Writing the parsed tree and reading it again must keep the id, routing and sub-category
        // ids.
        CategoryTree again = mapper.readValue(mapper.writeValueAsString(hiking), CategoryTree.class);
        assertEquals(hiking.getId(), again.getId());
        assertEquals("hiking", again.getRouting().getCategoryName());
        assertEquals("8982343", again.getCategories().get(0).getId());
    }

    @Test
    public void geoJsonPicksItsClassFromTheTypeAndKeepsPositionsAndProperties() throws Exception {
        String json = "{\"type\": \"FeatureCollection\", \"meta\": {\"length\": 1234}, \"features\": ["
            + "{\"type\": \"Feature\", \"properties\": {\"type\": \"segment\", \"from\": 0, \"to\": 1},"
            + " \"geometry\": {\"type\": \"LineString\", \"coordinates\": [[12.0, 47.0, 800], [12.0, 47.01, 850]]}},"
            + "{\"type\": \"Feature\", \"properties\": {\"type\": \"crossing\"},"
            + " \"geometry\": {\"type\": \"Point\", \"coordinates\": [12.0, 47.005]}}]}";

        // The type field picks the GeoJson subclass, here the feature collection.
        GeoJson geoJson = mapper.readValue(json, GeoJson.class);

        assertTrue(geoJson instanceof GeoJsonFeatureCollection);
        GeoJsonFeatureCollection collection = (GeoJsonFeatureCollection) geoJson;
        assertTrue(collection.getFeatures().get(0).getGeometry() instanceof LineString);
        // Only the line counts for the joined positions; positions are [lng, lat, alt].
        List<ApiLocation> line = collection.joinedCoordinates();
        // Only the LineString feature contributes to the joined positions, so the Point is left
        // out and two remain.
        assertEquals(2, line.size());
        assertEquals(47.01, line.get(1).getLatitude(), 0);
        assertEquals(850, line.get(1).getAltitude(), 0);
        // The two positions differ by 0.01 degree of latitude, about 1112 metres at about 111.2 km
        // per degree; the tolerance is one metre.
        assertEquals(1112, GeoJsonUtils.length(collection), 1);
        assertEquals("crossing", collection.getFeatures().get(1).getProperties().path("type").asText());

        // asJson writes the collection back; the foreign meta member survives and comes back as a
        // map through get.
        GeoJson again = mapper.readValue(collection.asJson().toString(), GeoJson.class);
        assertEquals(line, again.joinedCoordinates());
        assertEquals(1234, ((java.util.Map<?, ?>) again.get("meta")).get("length"));
    }

    @Test
    public void suggestionsPickTheirClassAndInvalidOnesAreRejected() throws Exception {
        String json = "[{\"type\": \"tour\", \"id\": \"1\", \"title\": \"Around the lake\"},"
            + " {\"type\": \"location\", \"title\": \"Lienz\", \"point\": {\"lat\": 46.83, \"lng\": 12.77}},"
            + " {\"type\": \"location\", \"title\": \"no point\"},"
            + " {\"type\": \"poi\", \"title\": \"no id\"}]";

        // Each element's type field selects the Suggestion subclass, tour giving OoiSuggestion and
        // location giving LocationSuggestion.
        List<Suggestion> suggestions = mapper.readValue(json, new TypeReference<List<Suggestion>>() {});

        assertTrue(suggestions.get(0) instanceof OoiSuggestion);
        assertEquals(Suggestion.Type.TOUR, suggestions.get(0).getType());
        assertTrue(suggestions.get(1) instanceof LocationSuggestion);
        assertEquals(12.77, ((LocationSuggestion) suggestions.get(1)).getPoint().getLongitude(), 0);
        // Invalid suggestions become null elements rather than being removed, so the list keeps
        // all four positions.
        assertNull(suggestions.get(2));
        assertNull(suggestions.get(3));
        // A box built from these four values fails isValid.
        assertFalse(new BoundingBox(47.1, 12.0, 47.0, 12.1).isValid());
    }
}
