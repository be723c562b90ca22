/*
 * Migrates data left behind by an older on-device storage layout into the current repositories,
 * and clears the old cache files. LegacyImporter reads JSON files from the app's files directory.
 * It turns three fixed favourite files into basket items, and each "routingTour-" file in the Oois
 * folder into a Tour with its images. Files that have been handled are recorded by name in a
 * private SharedPreferences set, so they are skipped on later runs. Because deleteLegacyCache also
 * removes Oois files whose name suffix after the last '-' does not start with "x", a routingTour
 * file such as "routingTour-42" is deleted by it, so importRoutingTours has to run first for such
 * files.
 */
package com.zendelix.sdk.api.sync.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.ToursRepository;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.edit.EditGeoJsonConverter;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state besides the SDK handle and the preferences used for bookkeeping. Each public
 * method is self-contained and reads the imported-name sets fresh, so the methods can be called
 * repeatedly; already-imported files are skipped.
 */
public class LegacyImporter {

    /**
     * Name of the private preferences file; it stores two string sets of file names, one per
     * import kind.
     */
    private static final String PREFERENCES_KEY = "legacy_importer_preferences";
    private static final String KEY_IMPORTED_BASKETS = "imported_baskets";
    private static final String KEY_IMPORTED_ROUTING_TOURS = "imported_routing_tours";

    /**
     * Supplies the Android Context for file and preference access, and the platform data used for
     * category lookup.
     */
    private final OAX mOA;
    private final SharedPreferences mSharedPreferences;

    /**
     * Opens the preferences once here, so every method shares the same SharedPreferences instance.
     */
    public LegacyImporter(OAX oa)
    {
        mOA = oa;

        mSharedPreferences = oa.getContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Deletes two groups of files: top-level cache files chosen by name prefix, and Oois files
     * chosen by their revision suffix. It does not touch the imported-name preferences.
     */
    public void deleteLegacyCache()
    {
        // Legacy cache files in the files directory
        File[] legacyFiles = mOA.getContext().getFilesDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                // Matches only by prefix, so for example "oids-123" and "routingtree-abc" are
                // removed, while "fav-default" is kept because it matches no prefix. The basket
                // files therefore survive this cleanup.
                return pathname != null &&
                        (pathname.getName().startsWith("oids-") ||
                                pathname.getName().startsWith("tourtree-full") ||
                                pathname.getName().startsWith("toptiptree-full") ||
                                pathname.getName().startsWith("poitree-full") ||
                                pathname.getName().startsWith("hutstree-full") ||
                                pathname.getName().startsWith("eventstree-full") ||
                                pathname.getName().startsWith("skiresortstree-full") ||
                                pathname.getName().startsWith("activitiestree-") ||
                                pathname.getName().startsWith("routingtree-") ||
                                pathname.getName().startsWith("community-") ||
                                pathname.getName().startsWith("geogames-") ||
                                pathname.getName().startsWith("dynamicmenus-") ||
                                pathname.getName().startsWith("imageLicenses-") ||
                                pathname.getName().startsWith("lastmodified-") ||
                                pathname.getName().startsWith("updateset-") ||
                                pathname.getName().startsWith("offerstree-full"));
            }
        });
        // listFiles returns null when the directory cannot be listed, so the null check avoids a
        // crash on a missing or unreadable directory. Failures reported by delete() are ignored.
        if (legacyFiles != null && legacyFiles.length > 0) {
            for (File legacyFile : legacyFiles) {
                legacyFile.delete();
            }
        }

        // OOI files whose suffix after the last '-' is not empty and doesn't start with "x"
        final File ooisDir = new File(mOA.getContext().getFilesDir(), "Oois");
        // Matching files are collected first and deleted after the scan, so the listing is never
        // changed while it is being walked.
        List<File> ooiFilesToDelete = new ArrayList<>();
        File[] ooisFiles = ooisDir.listFiles();
        if (ooisFiles != null && ooisFiles.length > 0) {
            for (File ooisFile : ooisFiles) {
                if (ooisFile != null && ooisFile.isFile()) {
                    final String filename = ooisFile.getName();
                    // Takes the last '-', so for "tour-123-7" the suffix is "7" and the file is
                    // deleted. "tour-123-x7" yields "x7" and is kept, "tour-" yields an empty
                    // suffix and is kept, and a name with no '-' is skipped entirely.
                    int secondMinusIndex = filename.lastIndexOf("-");
                    if (secondMinusIndex != -1 && secondMinusIndex < filename.length()) {
                        final String tagRevision = filename.substring(secondMinusIndex + 1);
                        // The "x" prefix marks files to keep. Note that "routingTour-abc" has
                        // suffix "abc" and is therefore deleted here.
                        if (!tagRevision.isEmpty() && !tagRevision.startsWith("x")) {
                            ooiFilesToDelete.add(ooisFile);
                        }
                    }
                }
            }
        }
        // Each file is deleted on its own; one failure does not stop the rest.
        for (File file : ooiFilesToDelete) {
            file.delete();
        }
    }

    /**
     * Adds the items of the legacy favorite files to the baskets of the given repository.
     * Imported files are remembered in the preferences and skipped afterwards.
     *
     * @param basketsRepository Where to store the items
     */
    public void importBaskets(BasketsRepository basketsRepository)
    {
        // Returns early when every favourite file is missing or already recorded, so preferences
        // are not touched in that case.
        Map<BasketsRepository.BasketId, File> basketsToImport = findBasketsToImport();
        if (basketsToImport.isEmpty()) {
            return;
        }

        // Copied into a new HashSet so the set returned by SharedPreferences is not mutated. A new
        // instance is handed back to putStringSet on each write.
        Set<String> oldImportedBaskets = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<String>()));

        for (Map.Entry<BasketsRepository.BasketId, File> entry : basketsToImport.entrySet()) {
            JsonNode basket;
            try {
                // The stream is closed in finally even if parsing throws. A read or parse
                // IOException skips to the catch, so that file is not marked and is retried on the
                // next call.
                FileInputStream stream = new FileInputStream(entry.getValue());
                try {
                    basket = ObjectMappers.getSharedMapper().readTree(stream);
                } finally {
                    stream.close();
                }

                // Only a JSON array counts as a valid favourites file. Any other shape is left
                // unmarked and will be found again next time.
                if (basket != null && basket.isArray()) {
                    List<String> itemIds = new ArrayList<>();
                    for (JsonNode item : basket) {
                        // Entries without a textual "id" are dropped, e.g. [{"id":"a"},{"x":1}]
                        // yields only "a".
                        String id = item.path("id").asText(null);
                        if (id != null) {
                            itemIds.add(id);
                        }
                    }
                    // The ADD request is run with sync() before the file is marked, so marking
                    // follows the update. An array with no ids skips the update but is still
                    // marked as imported below.
                    if (!itemIds.isEmpty()) {
                        basketsRepository
                                .updateItems(entry.getKey().getLocalId(), BasketsRepository.Utils.BasketOp.ADD, itemIds.toArray(new String[itemIds.size()]))
                                .sync();
                    }

                    // Mark as imported
                    oldImportedBaskets.add(entry.getValue().getName());
                    // Persisted after every file rather than once at the end, so files handled
                    // before a later failure stay recorded.
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_BASKETS, oldImportedBaskets)
                            .apply();
                }
            }
            catch (IOException e) {
                // Only IOException is caught here; the loop continues with the next basket and the
                // failed file stays unmarked.
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each of the three fixed favourite files to its basket id when the file exists and its
     * name is not yet in the imported set. The file name itself is the key stored as imported,
     * e.g. "fav-planned". HashMap order is unspecified, so baskets may be imported in any order.
     */
    private Map<BasketsRepository.BasketId, File> findBasketsToImport()
    {
        Set<String> importedBaskets = mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<String>());

        Map<BasketsRepository.BasketId, File> basketsToImport = new HashMap<>();

        if (!importedBaskets.contains("fav-default")) {
            File basket = new File(mOA.getContext().getFilesDir(), "fav-default");
            if (basket.exists()) {
                basketsToImport.put(BasketsRepository.BasketId.DEFAULT, basket);
            }
        }

        if (!importedBaskets.contains("fav-planned")) {
            File basket = new File(mOA.getContext().getFilesDir(), "fav-planned");
            if (basket.exists()) {
                basketsToImport.put(BasketsRepository.BasketId.PLANNED, basket);
            }
        }

        if (!importedBaskets.contains("fav-done")) {
            File basket = new File(mOA.getContext().getFilesDir(), "fav-done");
            if (basket.exists()) {
                basketsToImport.put(BasketsRepository.BasketId.DONE, basket);
            }
        }

        // May be empty, which importBaskets treats as nothing to do.
        return basketsToImport;
    }

    /**
     * Builds one Tour per pending routing-tour file and creates it, with its local images, through
     * the repositories. Each file ends marked as imported once it is skipped as unusable, created,
     * or fails with an IOException. It stays unmarked, and is retried next time, only when the
     * create request's sync() yields null.
     */
    public void importRoutingTours(ToursRepository toursRepository)
    {
        List<File> routingToursToImport = findRoutingToursToImport();
        if (routingToursToImport.isEmpty()) {
            return;
        }

        // A mutable copy of the recorded names, added to and written back after each file.
        Set<String> oldImportedRoutingTours = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<String>()));

        // Loaded once, before the loop, and reused by findCategory for every file; a null result
        // simply makes every lookup miss.
        List<CategoryTree> favoredCategories = mOA.platformData().loadFavoredSports().sync();

        // One-based counter over the pending list, used only for the fallback title. It also
        // advances for files skipped later, so the third file gets "Tour 3" whether or not the
        // first two were imported.
        int i = 0;
        for (File file : routingToursToImport) {
            i++;

            JsonNode routingTour;
            try {
                FileInputStream stream = new FileInputStream(file);
                try {
                    routingTour = ObjectMappers.getSharedMapper().readTree(stream);
                } finally {
                    stream.close();
                }

                // Location
                final String title = routingTour.path("title").asText(String.format(Locale.ENGLISH, "Tour %d", i));
                // Missing or non-numeric coordinates become NaN rather than 0, so an absent
                // position is not mistaken for a real point at 0,0.
                final double latitude = routingTour.path("latitude").asDouble(Double.NaN);
                final double longitude = routingTour.path("longitude").asDouble(Double.NaN);
                final double altitude = routingTour.path("altitude").asDouble(Double.NaN);
                final ApiLocation location = ApiLocation.builder()
                        .latitude(latitude)
                        .longitude(longitude)
                        .altitude(altitude)
                        .build();

                // Path
                final String geoJsonString = routingTour.path("geoJson").asText(null);
                // A tour without a path cannot be built, so the file is marked as imported and
                // skipped for good rather than retried.
                if (geoJsonString == null) {
                    oldImportedRoutingTours.add(file.getName());
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                            .apply();
                    continue;
                }
                // The "geoJson" field holds GeoJSON as a string and is parsed a second time;
                // malformed text throws IOException and reaches the catch below, which also marks
                // the file.
                JsonNode geoJson = ObjectMappers.getSharedMapper().readTree(geoJsonString);
                if (!geoJson.isObject()) {
                    oldImportedRoutingTours.add(file.getName());
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                            .apply();
                    continue;
                }
                // The cast is safe because isObject was checked just above. A null path means the
                // GeoJSON could not be converted, and the file is marked and skipped.
                final TourPath path = EditGeoJsonConverter.asPath((ObjectNode) geoJson);
                if (path == null) {
                    oldImportedRoutingTours.add(file.getName());
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                            .apply();
                    continue;
                }

                // Category
                final String categoryId = routingTour.path("activityId").asText(null);
                // A favoured category with this id is preferred. Only when none matches and an id
                // exists is a TOUR category built from the id, with the title taken from
                // "iconName", else the GeoJSON "datatype_name", else an empty string. With no
                // "activityId" the category stays null.
                Category category = findCategory(categoryId, favoredCategories);
                if (category == null && categoryId != null) {
                    String categoryName = routingTour.path("iconName").asText(null);
                    if (categoryName == null) {
                        categoryName = geoJson.path("datatype_name").asText("");
                    }
                    // Not among the favored sports, so build a category from the id and name
                    category = Category.builder()
                            .ooiType(OoiType.TOUR)
                            .id(categoryId)
                            .title(categoryName)
                            .build();
                }

                // Texts
                final String shortText = routingTour.path("shortText").asText(null);
                final String longText = routingTour.path("longText").asText(null);
                final String startingPointDescr = routingTour.path("startingPointDescr").asText(null);
                final String parking = routingTour.path("parking").asText(null);
                final String publicTransit = routingTour.path("publicTransit").asText(null);
                final Texts texts = Texts.builder()
                        .shortText(shortText)
                        .longText(longText)
                        .startingPoint(startingPointDescr)
                        .parking(parking)
                        .publicTransit(publicTransit)
                        .build();

                // Tags
                List<Tag> tags = new ArrayList<>();
                // Only entries with both "text" and "name" become tags. The icon URL is optional
                // and may stay null.
                JsonNode properties = routingTour.path("properties");
                if (properties.isArray()) {
                    for (JsonNode property : properties) {
                        final String tagTitle = property.path("text").asText(null);
                        final String tagName = property.path("name").asText(null);
                        final String tagIconUrl = property.path("iconURL").asText(null);
                        if (tagTitle != null && tagName != null) {
                            tags.add(
                                    Tag.builder()
                                            .title(tagTitle)
                                            .name(tagName)
                                            .iconUrl(tagIconUrl)
                                            .build()
                            );
                        }
                    }
                }

                // Metrics
                final int minimalDuration = routingTour.path("time").asInt(0);
                // Missing metric fields default to 0, which cannot be told apart from a real zero
                // once stored.
                final int ascent = routingTour.path("ascent").asInt(0);
                final int descent = routingTour.path("descent").asInt(0);
                final int minAltitude = routingTour.path("minAltitude").asInt(0);
                final int maxAltitude = routingTour.path("maxAltitude").asInt(0);
                // Length arrives as a decimal and is rounded to the nearest whole number, e.g.
                // 1234.6 becomes 1235 and 1234.4 becomes 1234.
                final int length = (int) Math.round(routingTour.path("length").asDouble(0));
                final Metrics metrics = Metrics.builder()
                        .length(length)
                        .elevation(
                                Elevation.builder()
                                        .ascent(ascent)
                                        .descent(descent)
                                        .maxAltitude(maxAltitude)
                                        .minAltitude(minAltitude)
                                        .build()
                        )
                        .duration(
                                Duration.builder()
                                        .minimal(minimalDuration)
                                        .build()
                        )
                        .build();

                // Rating
                final int stamina = routingTour.path("condition").asInt(0);
                // The legacy "condition" value becomes the stamina rating and
                // "qualityOfExperience" becomes experience. Missing ratings are 0.
                final int difficulty = routingTour.path("difficulty").asInt(0);
                final int qualityOfExperience = routingTour.path("qualityOfExperience").asInt(0);
                final int landscape = routingTour.path("landscape").asInt(0);
                final int technique = routingTour.path("technique").asInt(0);
                final RatingInfo ratingInfo = RatingInfo.builder()
                        .stamina(stamina)
                        .difficulty(difficulty)
                        .experience(qualityOfExperience)
                        .landscape(landscape)
                        .technique(technique)
                        .build();

                // Season
                final Season season;
                JsonNode seasonNode = routingTour.path("season");
                // A season is set only when the "season" field is an object. When it is, each
                // missing or false month becomes NO, so {"jun":true} gives June YES and the other
                // eleven months NO.
                if (seasonNode.isObject()) {
                    Season.Builder builder = Season.builder();
                    builder = builder.january(seasonNode.path("jan").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.february(seasonNode.path("feb").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.march(seasonNode.path("mar").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.april(seasonNode.path("apr").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.may(seasonNode.path("may").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.june(seasonNode.path("jun").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.july(seasonNode.path("jul").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.august(seasonNode.path("aug").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.september(seasonNode.path("sep").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.october(seasonNode.path("oct").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.november(seasonNode.path("nov").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    builder = builder.december(seasonNode.path("dec").asBoolean(false) ? Season.State.YES : Season.State.NO);
                    season = builder.build();
                } else {
                    // No season object leaves the tour's season unset instead of all months NO.
                    season = null;
                }

                // Finally create the Tour
                final Tour.Builder builder = toursRepository.newItem(null)
                        .newBuilder()
                        .title(title)
                        .point(location)
                        .path(path)
                        .bbox(path.getBbox())
                        .category(category)
                        .texts(texts)
                        .properties(tags)
                        .metrics(metrics)
                        .ratingInfo(ratingInfo)
                        .season(season)
                        .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build());

                // The tour is built from a new repository item, so it carries an id that
                // extractImages later uses to link images, and its workflow state is NEW.
                Tour tour = builder
                        .build();

                // Skip the tour if not all required data was supplied
                if (!tour.isValid()) {
                    // An invalid tour is marked and skipped for good; since the file is unchanged,
                    // retrying it would fail the same way.
                    oldImportedRoutingTours.add(file.getName());
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                            .apply();
                    continue;
                }

                // Images are created before the tour itself, and the tour is then rebuilt to
                // reference them; see extractImages.
                tour = extractImages(routingTour, tour, toursRepository);
                // A null request means the repository did not accept the create, and the file is
                // marked imported anyway in the else branch.
                BaseRequest<Tour> tourRequest = toursRepository.create(tour);

                if (tourRequest != null) {
                    tour = tourRequest.sync();
                    // Only a non-null result from sync() marks the file. A null result leaves it
                    // unmarked, so it is picked up again on the next call.
                    if (tour != null) {
                        // Mark as imported
                        oldImportedRoutingTours.add(file.getName());
                        mSharedPreferences.edit()
                                .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                                .apply();
                    }
                } else {
                    // Mark as imported
                    oldImportedRoutingTours.add(file.getName());
                    mSharedPreferences.edit()
                            .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                            .apply();
                }
            }
            catch (IOException e) {
                // Any read or parse IOException after the list was built marks the file too, so a
                // broken file is not retried forever.
                e.printStackTrace();
                // Mark as imported even on error
                oldImportedRoutingTours.add(file.getName());
                mSharedPreferences.edit()
                        .putStringSet(KEY_IMPORTED_ROUTING_TOURS, oldImportedRoutingTours)
                        .apply();
            }
        }
    }

    /**
     * Lists Oois files named "routingTour-…" that are not yet recorded as imported. Returns an
     * empty list when the folder is absent, which makes importRoutingTours return early.
     */
    private List<File> findRoutingToursToImport()
    {
        // Read directly without copying because it is only queried, never modified.
        Set<String> importedRoutingTours = mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<String>());

        List<File> routingToursToImport = new ArrayList<>();

        final File ooisDir = new File(mOA.getContext().getFilesDir(), "Oois");
        if (ooisDir.exists() && ooisDir.isDirectory()) {
            final File[] routingTourFiles = ooisDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname != null && pathname.getName().startsWith("routingTour-");
                }
            });
            if (routingTourFiles != null && routingTourFiles.length > 0) {
                for (File routingTourFile : routingTourFiles) {
                    // The existence check guards against a file removed between listing and
                    // filtering.
                    if (routingTourFile.exists() && !importedRoutingTours.contains(routingTourFile.getName())) {
                        routingToursToImport.add(routingTourFile);
                    }
                }
            }
        }
        return routingToursToImport;
    }

    /**
     * Turns the legacy "images.image" array into created repository images and returns the tour
     * updated to point at them. The result is the input tour unchanged when no image could be
     * created.
     */
    private static Tour extractImages(JsonNode routingTour, Tour tour, ToursRepository toursRepository)
    {
        // The legacy primary image is named by id. It is matched against each image's "id" below,
        // which also serves as the local file path.
        String primaryImageId = routingTour.path("imageid").asText(null);

        List<Image> images = new ArrayList<>();
        JsonNode routingTourImages = routingTour.path("images");
        // Images are read only from the nested shape {"images":{"image":[…]}}; any other shape
        // yields no images.
        if (routingTourImages.isObject()) {
            JsonNode routingTourImage = routingTourImages.path("image");
            if (routingTourImage.isArray()) {
                for (JsonNode image : routingTourImage) {
                    final String title = image.path("title").asText("");
                    final String filename = image.path("id").asText(null);
                    final String author = image.path("meta").path("author").asText(null);
                    final String source = image.path("meta").path("source").path("name").asText(null);
                    final String licenseId = image.path("license").path("id").asText(null);
                    final String licenseTitle = image.path("license").path("short").asText(null);

                    // Skip images without an id
                    if (filename == null) {
                        continue;
                    } else {
                        // Check if we actually have the file locally
                        Uri localUri = Uri.parse(filename);
                        // The id is parsed as a URI and its path checked on disk. Entries whose
                        // file is not present locally are skipped, so only images that can
                        // actually be uploaded are created.
                        if (localUri == null || !new File(localUri.getPath()).exists()) {
                            continue;
                        }
                    }
                    // Each model is built even from null fields, then dropped below if it is not
                    // valid, so an image with no license gets no license rather than an empty one.
                    final Author authorModel = Author.builder().name(author).build();
                    final Source sourceModel = Source.builder().name(source).build();
                    final License licenseModel = License.builder()
                            .id(licenseId)
                            .shortTitle(licenseTitle)
                            .build();

                    // Each image is created against the tour's id and tagged as a gallery image.
                    final Image.Builder builder = toursRepository.newImage(filename, tour.getId())
                            .newBuilder()
                            .title(title)
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .meta(
                                    Meta.builder()
                                            .author(authorModel.isValid() ? authorModel : null)
                                            .source(sourceModel.isValid() ? sourceModel : null)
                                            .license(licenseModel.isValid() ? licenseModel : null)
                                            .build()
                            );

                    // Matching the primary id adds IS_PRIMARY next to IS_GALLERY, so a primary
                    // image stays in the gallery as well.
                    if (filename.equals(primaryImageId)) {
                        builder.addRelation(ImageSnippet.Relation.IS_PRIMARY);
                    }

                    images.add(
                            builder
                                    .build()
                    );
                }
            }
        }

        // Nothing is created and the tour is returned as it came in when no usable image was
        // found.
        if (!images.isEmpty()) {
            // Ensure that at least one image is marked as IS_PRIMARY.
            boolean hasPrimaryImage = false;
            for (Image image : images) {
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    hasPrimaryImage = true;
                    break;
                }
            }
            // When no id matched "imageid", the first usable image becomes primary. For example,
            // with images a and b and "imageid" set to c, image a is the one marked.
            if (!hasPrimaryImage) {
                images.set(0, images.get(0)
                        .newBuilder()
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                        .build());
            }

            // Holds only the images the repository actually created. A null request or a null
            // result from sync() drops that image.
            List<Image> localImages = new ArrayList<>();
            for (Image image : images) {
                BaseRequest<Image> imageRequest = toursRepository.createImage(image);
                if (imageRequest != null) {
                    Image finishedImage = imageRequest.sync();

                    if (finishedImage != null) {
                        localImages.add(finishedImage);
                        // When several created images carry IS_PRIMARY, each one replaces the
                        // last, so the last one processed becomes the tour's primary image.
                        if (finishedImage.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                            tour = tour.newBuilder()
                                    .primaryImage(finishedImage)
                                    .build();
                        }
                    }
                }
            }

            // The image list is set only when at least one image was created; otherwise the tour
            // keeps whatever images it had.
            if (!localImages.isEmpty()) {
                return tour.newBuilder()
                        .images(localImages)
                        .build();
            }
        }

        return tour;
    }

    /**
     * Depth-first search over the category trees: each node is compared before its children, and
     * the first match in list order is returned. Returns null for a null id or an empty or null
     * list.
     */
    private static Category findCategory(String categoryId, List<CategoryTree> categories)
    {
        if (categoryId == null || categories == null || categories.isEmpty()) {
            return null;
        }

        for (CategoryTree category : categories) {
            if (category.getId().equals(categoryId)) {
                return category;
            }
            // Recurses only into non-empty child lists. A match deep in the first tree is found
            // before a shallow match in a later tree.
            if (category.getCategories() != null && !category.getCategories().isEmpty()) {
                Category c = findCategory(categoryId, category.getCategories());
                if (c != null) {
                    return c;
                }
            }
        }

        return null;
    }
}
