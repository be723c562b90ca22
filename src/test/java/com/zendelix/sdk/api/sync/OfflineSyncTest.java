/*
 * Runs the offline repositories of RepositoryManager and their sync end to end against
 * StandInServer, which the SDK's manifest configuration reaches on localhost:8443 under project
 * hohetauern. Most tests log in through a new OAX, since the session is what the repositories'
 * sync uses, then create or change objects in a repository taken from the manager. Results are
 * checked twice: through the repository's sync engine and local loads, and through call(), which
 * reads or writes the server as a separate client with its own token. A @Before step clears the
 * manager singleton so each test's repositories belong to its own Application.
 */
package com.zendelix.sdk.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.legacy.LegacyImporter;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The offline repositories and their sync, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    /**
     * Used both for the raw JSON of call() and to write the legacy tour file.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * call() appends a relative path and the key parameter to this base.
     */
    private static final String API = "https://localhost:8443/api/v2/project/hohetauern/";

    /**
     * Gives a track a two-point line path and sets a length of 1500 in both the path summary and
     * the metrics.
     */
    private static Track withPath(Track track) {
        List<ApiLocation> line = Arrays.asList(new ApiLocation(47.07, 12.69), new ApiLocation(47.08, 12.70));
        TourPath path = TourPath.builder()
                .segments(Collections.singletonList(Segment.builder().from(LineString.builder().coordinates(line).build()).build()))
                .meta(TourPath.Meta.builder().summary(TourPathSummary.builder().length(1500).build()).build())
                .build();
        return track.newBuilder().path(path).metrics(Metrics.builder().length(1500).build()).build();
    }

    /** Another client of the same user: GET, PUT or DELETE on the stand-in. */
    private static JsonNode call(String method, String path, JsonNode body) throws Exception {
        // Each call logs in again as the same user to obtain its own token, independent of the
        // SDK's session.
        HttpURLConnection login = (HttpURLConnection) new URL(API + "community/login?key=standin-api-key").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("{\"username\":\"anna@example.org\",\"password\":\"glockner\"}".getBytes(StandardCharsets.UTF_8));
        }
        String token;
        try (InputStream in = login.getInputStream()) {
            token = MAPPER.readTree(in).path("data").path("token").asText();
        }
        // The key is joined with & when the path already has a query, so
        // sync/user/content?type=track becomes ...?type=track&key=standin-api-key.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path + (path.contains("?") ? "&" : "?") + "key=standin-api-key").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Only PUT passes a body; GET and DELETE pass null and send none.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(MAPPER.writeValueAsBytes(body));
            }
        }
        // getInputStream throws on an HTTP error status, so a failed server call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return MAPPER.readTree(in);
        }
    }

    /** RepositoryManager is a process-wide singleton, while every Robolectric test has a new Application. */
    @Before
    public void freshRepositoryManager() throws Exception {
        // Clearing the private static field makes RepositoryManager.instance build a new manager
        // for this test's Application instead of reusing the previous test's.
        Field unique = RepositoryManager.class.getDeclaredField("unique");
        unique.setAccessible(true);
        unique.set(null, null);
    }

    @Test
    public void trackIsCreatedOfflineSyncedUpChangedOnTheServerSyncedDownAndDeleted() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The login stores the session that the repository sync below relies on.
        assertTrue(new OAX(context).communityX().user().login("anna@example.org", "glockner").sync().isSuccess());
        RepositoryManager manager = RepositoryManager.instance(context);
        TracksRepository tracks = manager.getTracks();

        Bundle args = new Bundle();
        args.putString(TracksRepository.ARG_TITLE, "Morning walk");
        // newItem seeds the title from the bundle; the path is added before create because the
        // track is stored as given.
        Track track = tracks.create(withPath(tracks.newItem(args))).sync();
        String localId = SyncUtils.getLocalId(track);
        // A track that was only created locally is the one unsynced object.
        assertEquals(Collections.singletonList(localId), tracks.getSyncEngine().loadUnsyncedObjectIds());

        // up: the server gives the track its id
        assertNull(tracks.sync(SyncTrigger.USER, false));
        // After the upload the local id maps to the server id, which must be all digits; the id is
        // the assertion message on failure.
        String backendId = manager.mapLocalIdsToBackendIds(Collections.singletonList(localId)).get(localId);
        assertTrue(backendId, backendId.matches("\\d+"));
        assertTrue(tracks.getSyncEngine().loadUnsyncedObjectIds().isEmpty());

        // changed on the server by another client, then down
        ObjectNode onServer = (ObjectNode) call("GET", "track/" + backendId, null).path("contents").get(0);
        // The whole object is written back with a new title; the next sync must pull that change
        // down under the same local id.
        call("PUT", "track/" + backendId, onServer.put("title", "Evening walk"));
        assertNull(tracks.sync(SyncTrigger.USER, false));
        assertEquals("Evening walk", tracks.load(localId).sync().getTitle());

        // deleted locally, then on the server
        assertEquals(Collections.singletonList(localId), tracks.deleteByIds(Collections.singletonList(localId)).sync());
        // This sync pushes the local deletion to the server.
        assertNull(tracks.sync(SyncTrigger.USER, false));
        // The id is searched with its quotes so that it cannot match as part of a longer id.
        assertFalse(call("GET", "sync/user/content?type=track", null).toString().contains("\"" + backendId + "\""));
        assertTrue(tracks.getSyncEngine().loadUnsyncedObjectIds().isEmpty());

        // logged out: the community sync fails and the new track stays pending
        new OAX(context).communityX().user().logout().sync();
        // Created after logout, so it can only stay pending.
        Track pending = tracks.create(withPath(tracks.newItem(args))).sync();
        Bundle extras = new Bundle();
        // The extras restrict the adapter's run to the tracks repository.
        SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", extras, Repository.Type.TRACKS);
        String authority = SyncAuthority.COMMUNITY.asString(context);
        // onPerformSync is called directly, so the whole run finishes before the status is read;
        // no content provider client is passed.
        new CommunitySyncAdapter(context, true).onPerformSync(new Account("a", "t"), extras, authority, null, new SyncResult());
        SyncStatus status = manager.getSyncStatus(SyncAuthority.COMMUNITY);
        assertEquals(SyncError.NOT_LOGGED_IN, status.getSyncError());
        assertFalse(status.isRunning());
        // The failed run reports the new track's local id as still unsynced for the tracks type.
        assertEquals(Collections.singletonList(SyncUtils.getLocalId(pending)), status.getUnsyncedObjectIds().get(Repository.Type.TRACKS));
    }

    @Test
    public void aFullSyncOfTheAccountCompletes() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(context).communityX().user().login("anna@example.org", "glockner").sync().isSuccess());

        String authority = SyncAuthority.COMMUNITY.asString(context);
        // Empty extras place no restriction on repository types.
        new CommunitySyncAdapter(context, true).onPerformSync(new Account("a", "t"), new Bundle(), authority, null, new SyncResult());
        SyncStatus status = RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY);
        assertNull(status.getSyncError());
        // The timestamp is checked to be set after a run that ended without error.
        assertNotNull(status.getLastCompleteSyncTimestamp());
    }

    @Test
    public void trackUploadsItsPlaceableSegmentsAndItsBackendPrimaryImage() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(context).communityX().user().login("anna@example.org", "glockner").sync().isSuccess());
        RepositoryManager manager = RepositoryManager.instance(context);
        TracksRepository tracks = manager.getTracks();

        // two segments with neither geometry nor point between two placeable ones
        LineString first = LineString.builder().coordinates(Arrays.asList(new ApiLocation(47.07, 12.69), new ApiLocation(47.08, 12.70))).build();
        // Segments b and c get neither geometry nor point, so only a and d can be placed.
        LineString last = LineString.builder().coordinates(Arrays.asList(new ApiLocation(47.08, 12.70), new ApiLocation(47.09, 12.71))).build();
        // This path replaces the one from withPath, while the metrics set there are kept.
        TourPath path = TourPath.builder()
                .segments(Arrays.asList(Segment.builder().id("a").from(first).build(), Segment.builder().id("b").build(),
                        Segment.builder().id("c").build(), Segment.builder().id("d").from(last).build()))
                .build();
        Bundle args = new Bundle();
        args.putString(TracksRepository.ARG_TITLE, "Morning walk");
        Track track = tracks.create(withPath(tracks.newItem(args)).newBuilder().path(path)
                .images(Collections.singletonList(Image.builder().id("4711").build()))
                .primaryImage(IdObject.builder().id("4711").build()).build()).sync();
        String localId = SyncUtils.getLocalId(track);

        assertNull(tracks.sync(SyncTrigger.USER, false));
        String backendId = manager.mapLocalIdsToBackendIds(Collections.singletonList(localId)).get(localId);
        JsonNode onServer = call("GET", "track/" + backendId, null).path("contents").get(0);
        JsonNode segments = onServer.path("path").path("segments");
        // Only the two placeable segments reach the server, still in their original order.
        assertEquals(segments.toString(), 2, segments.size());
        assertEquals("a", segments.get(0).path("id").asText());
        assertEquals("d", segments.get(1).path("id").asText());
        // The image id given at creation is kept as the primary image both on the server and in
        // the local copy after sync.
        assertEquals("4711", onServer.path("primaryImage").path("id").asText());
        assertEquals("4711", tracks.load(localId).sync().getPrimaryImage().getId());
    }

    @Test
    public void tracksAreFoundByASearchTextWithABracket() throws Exception {
        StandInServer.start();
        // No login here: creating and searching tracks work only on the local repository.
        TracksRepository tracks = RepositoryManager.instance(RuntimeEnvironment.getApplication()).getTracks();
        Bundle args = new Bundle();
        args.putString(TracksRepository.ARG_TITLE, "Morning walk (Kaprun)");
        tracks.create(withPath(tracks.newItem(args))).sync();

        // The search text has an unbalanced bracket and must still match the title as plain text.
        List<TrackSnippet> found = tracks.loadTrackSnippets(TracksRepositoryQuery.builder()
                .filterQuery(FilterQueryX.builder().query("(Kaprun").build()).build()).sync();
        assertEquals(1, found.size());
    }

    @Test
    public void foreignToursAndForeignTracksKeepTheirOwnIdCaches() {
        RepositoryManager manager = RepositoryManager.instance(RuntimeEnvironment.getApplication());
        manager.set(RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE, Collections.singleton("t1"));
        manager.set(RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE, Collections.singleton("k1"));
        // The tours cache returns only its own value although the tracks cache was written right
        // after it under the other key.
        assertEquals(Collections.singleton("t1"), manager.get(RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE));
    }

    @Test
    public void aLegacyRoutingTourImportsItsNovember() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Legacy routing tours are read from the Oois folder in the app's files directory; mkdirs
        // returns false if it already exists, which fails the test.
        File oois = new File(context.getFilesDir(), "Oois");
        assertTrue(oois.mkdirs());
        // The legacy format holds flat fields and carries the geometry as a GeoJSON string rather
        // than a nested object.
        ObjectNode legacy = MAPPER.createObjectNode().put("title", "Autumn walk").put("length", 1500)
                .put("latitude", 47.07).put("longitude", 12.69).put("altitude", 1000)
                .put("geoJson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":"
                        + "{\"type\":\"LineString\",\"coordinates\":[[12.69,47.07],[12.70,47.08]]}}]}");
        // Only November is flagged in the legacy season object.
        legacy.putObject("season").put("nov", true);
        Files.write(new File(oois, "routingTour-1").toPath(), MAPPER.writeValueAsBytes(legacy));
        ToursRepository tours = RepositoryManager.instance(context).getTours();

        // The importer reads the legacy files and writes them into the given tours repository as
        // local objects.
        new LegacyImporter(new OAX(context)).importRoutingTours(tours);
        List<String> ids = tours.getSyncEngine().loadLocalIds();
        assertEquals(1, ids.size());
        // The legacy true flag becomes Season.State.YES for November.
        assertEquals(Season.State.YES, tours.load(ids.get(0)).sync().getSeason().getNovember());
    }
}
