/*
 * Names the two sync authorities, community and app, and maps between them, their string form from
 * app resources, and the repository types each one syncs. getSyncAuthority assigns a type to an
 * authority string, groupByAuthority splits a type list by that mapping, and
 * getDefaultSyncRepositoryTypesOrdered gives each known authority its default type list in a fixed
 * order. The bundle helpers store a type list as one comma-joined string of identifiers and read
 * it back, so a list can travel through a Bundle.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.resources.AppResources;
import com.zendelix.sdk.api.sync.Repository.Type;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum SyncAuthority {

    COMMUNITY,

    APP;

    @NonNull
    String asString(@NonNull Context context) {
        switch (this) {
            case COMMUNITY:
                return context.getString(AppResources.StringResources.communityAuthority);
            case APP:
                return context.getString(AppResources.StringResources.appAuthority);
            default:
                return null;
        }
    }

    @Nullable
    static SyncAuthority fromString(@NonNull Context context, @NonNull String authority) {
        if (context.getString(AppResources.StringResources.communityAuthority).equals(authority)) {
            return COMMUNITY;
        } else if (context.getString(AppResources.StringResources.appAuthority).equals(authority)) {
            return APP;
        }
        return null;
    }

    @Nullable
    static List<Type> getDefaultSyncRepositoryTypesOrdered(@NonNull Context context, @NonNull String authority) {
        // Returns null for an authority that is not one of the two known strings, since the map
        // has no key for it.
        return getDefaultSyncRepositoryTypesOrdered(context).get(authority);
    }

    @NonNull
    @SuppressWarnings("deprecation")
    static Map<String, List<Type>> getDefaultSyncRepositoryTypesOrdered(@NonNull Context context) {
        // Keys follow getKnownSyncAuthorities, so community comes first and then app; within each
        // list, the order of the add calls is the order returned.
        Set<String> authorities = getKnownSyncAuthorities(context);

        LinkedHashMap<String, List<Type>> map = new LinkedHashMap<>();
        for (String authority : authorities) {
            List<Type> repositoryTypes = new ArrayList<>();

            // The two default lists share no type; an authority string matching neither resource
            // would get an empty list.
            if (context.getString(AppResources.StringResources.communityAuthority).equals(authority)) {
                repositoryTypes.add(Type.USER_PROFILE);
                repositoryTypes.add(Type.PURCHASES);
                repositoryTypes.add(Type.BUDDY_BEACON);
                repositoryTypes.add(Type.POIS);
                repositoryTypes.add(Type.FOREIGN_POIS);
                repositoryTypes.add(Type.TOURS);
                repositoryTypes.add(Type.FOREIGN_TOURS);
                repositoryTypes.add(Type.TRACKS);
                repositoryTypes.add(Type.FOREIGN_TRACKS);
                repositoryTypes.add(Type.CHALLENGES);
                repositoryTypes.add(Type.FACILITIES);
                repositoryTypes.add(Type.FOREIGN_FACILITIES);
                repositoryTypes.add(Type.CONDITIONS);
                repositoryTypes.add(Type.FOREIGN_CONDITIONS);
                repositoryTypes.add(Type.TASKS);
                repositoryTypes.add(Type.FOREIGN_TASKS);
                repositoryTypes.add(Type.COMMENTS);
                repositoryTypes.add(Type.BASKETS);
                repositoryTypes.add(Type.FOREIGN_BASKETS);
                repositoryTypes.add(Type.STARRED_BASKETS);
                repositoryTypes.add(Type.MY_MAP);
                repositoryTypes.add(Type.IMAGES);
            } else if (context.getString(AppResources.StringResources.appAuthority).equals(authority)) {
                repositoryTypes.add(Type.OFFLINE);
                repositoryTypes.add(Type.OFFLINE_MAPS);
                repositoryTypes.add(Type.CONTENT_REACH);
            }

            map.put(authority, repositoryTypes);
        }

        return map;
    }

    @NonNull
    static Set<String> getKnownSyncAuthorities(@NonNull Context context) {
        // The LinkedHashSet keeps community before app, which fixes the key order of the default
        // map built from this set.
        Set<String> authorities = new LinkedHashSet<>();
        authorities.add(context.getString(AppResources.StringResources.communityAuthority));
        authorities.add(context.getString(AppResources.StringResources.appAuthority));
        return authorities;
    }

    @Nullable
    static String getSyncAuthority(@NonNull Context context, @NonNull Type repositoryType) {
        if (repositoryType == null) {
            return null;
        }

        // Types not named in the switch leave syncAuthority null, and null is returned for them.
        String syncAuthority = null;
        switch (repositoryType) {
            case PURCHASES:
            case USER_PROFILE:
            case TOURS:
            case FOREIGN_TOURS:
            case TRACKS:
            case FOREIGN_TRACKS:
            case CHALLENGES:
            case FACILITIES:
            case FOREIGN_FACILITIES:
            case COMMENTS:
            case CONDITIONS:
            case FOREIGN_CONDITIONS:
            case POIS:
            case FOREIGN_POIS:
            case GASTRONOMIES:
            case FOREIGN_GASTROS:
            case TASKS:
            case FOREIGN_TASKS:
            case BASKETS:
            case FOREIGN_BASKETS:
            case STARRED_BASKETS:
            case MY_MAP:
            case IMAGES:
            case BUDDY_BEACON:
                syncAuthority = context.getString(AppResources.StringResources.communityAuthority);
                break;
            case CONTENT_REACH:
            case OFFLINE:
            case OFFLINE_MAPS:
                syncAuthority = context.getString(AppResources.StringResources.appAuthority);
                break;
        }

        return syncAuthority;
    }

    @NonNull
    static Map<String, List<Type>> groupByAuthority(@NonNull Context context, @NonNull List<Type> repositoryTypes) {
        // Authorities appear in the order first met, and types keep their input order; e.g.
        // [TOURS, OFFLINE, POIS] gives community -> [TOURS, POIS] and then app -> [OFFLINE]. Types
        // without an authority collect under a null key, which LinkedHashMap accepts.
        Map<String, List<Type>> map = new LinkedHashMap<>();
        for (Type repositoryType : repositoryTypes) {
            String syncAuthority = getSyncAuthority(context, repositoryType);
            List<Type> types = map.get(syncAuthority);

            if (types == null) {
                types = new ArrayList<>();
                types.add(repositoryType);
                map.put(syncAuthority, types);
            } else {
                types.add(repositoryType);
            }
        }
        return map;
    }

    static Bundle putRepositoryTypesToBundle(String key, @NonNull Bundle bundle, @NonNull List<Type> types) {
        return putRepositoryTypesToBundle(key, bundle, types.toArray(new Type[types.size()]));
    }

    static Bundle putRepositoryTypesToBundle(String key, @NonNull Bundle bundle, @NonNull Type... types) {
        // An empty array writes nothing, so a later read of the key returns what was stored
        // before, or an empty list if nothing was.
        if (types != null && types.length > 0) {
            // Stores the types' identifiers joined by commas; an identifier containing a comma
            // would not survive the split in getRepositoryTypesFromBundle.
            bundle.putString(key, UriBuilder.joinTokens(",", Arrays.asList(types), new UriBuilder.StringConverter<Type>() {
                @NonNull
                @Override
                public String asString(Type object) {
                    return object.mIdentifier;
                }
            }));
        }

        return bundle;
    }

    @NonNull
    static List<Type> getRepositoryTypesFromBundle(String key, @NonNull Bundle bundle) {
        String repositoryTypesString = bundle.getString(key);

        // A missing key gives an empty list rather than null.
        if (repositoryTypesString == null) {
            return new ArrayList<>();
        }

        List<Type> types = new ArrayList<>();
        String[] typesString = repositoryTypesString.split(",");
        for (String typeIdentifier : typesString) {
            // Each comma-separated token is mapped back through Type.fromIdentifier, in stored
            // order.
            types.add(Type.fromIdentifier(typeIdentifier));
        }

        return CollectionUtils.safe(types);
    }
}
