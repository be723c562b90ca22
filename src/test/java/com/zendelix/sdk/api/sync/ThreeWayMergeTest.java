package com.zendelix.sdk.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.diff.JsonDiffTool;
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp;
import com.zendelix.sdk.api.sync.diff.MergeResult;

import org.junit.Test;

import java.util.Collections;

/**
 * The three-way merge of the offline sync: an object changed locally and on the server.
 */
public class ThreeWayMergeTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonWithTimestamp json(String json, String timestamp) throws Exception {
        return new JsonWithTimestamp((ObjectNode) MAPPER.readTree(json.replace('\'', '"')), timestamp);
    }

    @Test
    public void threeWayMergeKeepsOneSidedChangesAndLetsTheNewerSideWinConflicts() throws Exception {
        JsonWithTimestamp base = json("{'title':'A','meta':{'a':1,'b':1},'path':'p0','x':1}", "2026-01-01T10:00:00Z");
        JsonWithTimestamp local = json("{'title':'Local','meta':{'a':2,'b':1},'path':'p1','x':1}", "2026-01-02T10:00:00Z");
        JsonWithTimestamp server = json("{'title':'Server','meta':{'a':1,'b':3},'path':'p2','x':5}", "2026-01-03T10:00:00Z");

        MergeResult merged = JsonDiffTool.threeWayMerge(local, base, server, Collections.singleton("path"));

        // title changed on both sides: the newer server wins; x only on the server; nested keys merge per side
        assertEquals("Server", merged.getJson().path("title").asText());
        assertEquals(5, merged.getJson().path("x").asInt());
        assertEquals(2, merged.getJson().path("meta").path("a").asInt());
        assertEquals(3, merged.getJson().path("meta").path("b").asInt());
        // a blacklisted key keeps the local value without a patch
        assertEquals("p1", merged.getJson().path("path").asText());
        assertEquals(1, merged.getPatches().size());
        assertEquals("/meta/a", merged.getPatches().get(0).getPath());
        assertEquals("2026-01-03T10:00:00Z", merged.getTimestamp());

        // the newer local side wins a conflict and is sent as a patch
        MergeResult localWins = JsonDiffTool.threeWayMerge(json("{'title':'Local'}", "2026-02-01T10:00:00Z"),
                json("{'title':'A'}", "2026-01-01T10:00:00Z"), json("{'title':'Server'}", "2026-01-05T10:00:00Z"), null);
        assertEquals("Local", localWins.getJson().path("title").asText());
        assertFalse(localWins.getPatches().isEmpty());
    }
}
