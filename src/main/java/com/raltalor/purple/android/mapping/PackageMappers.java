/*
 * Maps a kiosk Issue into storage records: a ContentPackage for the issue itself and one
 * PackageBundle per downloadable source. toPackageBundles walks both the issue's package source
 * entries and its issue sources, sending each through toPackageBundle. That method stamps every
 * bundle with the issue's id and version and takes a name from the last path segment of the source
 * URL.
 */
package com.raltalor.purple.android.mapping;

import android.net.Uri;

import com.raltalor.purple.android.content.PackageInstallState;
import com.raltalor.purple.android.content.manager.database.ContentPackage;
import com.raltalor.purple.android.content.manager.database.PackageBundle;
import com.raltalor.purple.android.kiosk.purple.model.Issue;
import com.raltalor.purple.android.kiosk.purple.model.IssueSource;
import com.raltalor.purple.android.kiosk.purple.model.PackageSource;
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.sequences.SequencesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Lambda;

/**
 * Functions for mapping an {@link Issue} to {@link PackageBundle} and {@link ContentPackage}
 */
public final class PackageMappers {

    /**
     * Checks the fields of the given {@link Issue} to see if it should be treated as a channel
     *
     * @return true if this issue should be treated as a channel
     */
    public static boolean isChannelIssue(Issue issue) {
        // The comparison is exact and case-sensitive, so only the string "true" counts; a missing
        // channel field gives null and therefore false.
        return Objects.equals(issue.getMetadata().getFields().get("channel"), "true");
    }

    /**
     * Converts an {@link Issue} to a {@link ContentPackage}
     *
     * @param storageId the storage id of the content package
     */
    public static ContentPackage toContentPackage(Issue issue, String storageId) {
        // A freshly mapped package always starts in the UNKNOWN install state; the caller supplies
        // where it is stored.
        return new ContentPackage(issue.getIssueId(), issue.getVersion(), issue.getContentType(), storageId, PackageInstallState.UNKNOWN);
    }

    public static List<PackageBundle> toPackageBundles(Issue issue) {
        class BundleMapper extends Lambda<PackageBundle> implements kotlin.jvm.functions.Function1<PackageSourceEntry, PackageBundle> {

            BundleMapper() {
                super(1);
            }

            @Override
            public final PackageBundle invoke(PackageSourceEntry it) {
                return PackageMappers.toPackageBundle(it, issue);
            }
        }
        // Package source entries are mapped first, through a Kotlin sequence that toList
        // materializes at once, so no lazy sequence escapes this method.
        List bundles = SequencesKt.toList(SequencesKt.map(CollectionsKt.asSequence(issue.getPackageSourceEntries()), new BundleMapper()));
        Iterable issueSources = issue.getIssueSources();
        // Initial capacity is the source count when issueSources is a Collection, otherwise 10.
        Collection issueBundles = new ArrayList(CollectionsKt.collectionSizeOrDefault(issueSources, 10));
        Iterator it = issueSources.iterator();

        while (true) {
            if (!it.hasNext()) {
                break;
            }
            issueBundles.add(toPackageBundle((IssueSource) it.next(), issue));
        }
        // Result order is all package-source bundles followed by all issue-source bundles, with
        // duplicates kept.
        return CollectionsKt.plus(bundles, issueBundles);
    }

    public static PackageBundle toPackageBundle(PackageSource source, Issue issue) {
        String id = source.getId();
        Uri uri = Uri.parse(source.getUrl());
        String lastPathSegment = uri.getLastPathSegment();
        // Throws a NullPointerException when the URL has no path segment, because the bundle needs
        // that segment.
        Objects.requireNonNull(lastPathSegment);
        long size = source.getSize();
        String issueId = issue.getIssueId();
        int version = issue.getVersion();
        String url = source.getUrl();
        return new PackageBundle(id, lastPathSegment, size, issueId, version, url);
    }
}
