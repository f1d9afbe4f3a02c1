/*
 * Manages the bundle lifecycle. An upload is read into memory, validated, stored as a file plus a
 * database record, and guarded against duplicate versions. Pack searches and filters merge the
 * active bundle with a cached bundle, so that cached packs show the active bundle's enabled states
 * plus new and update flags. Enable, install and uninstall requests are built as install tasks
 * whose callbacks do the real work and are handed to the installer service, which decides when
 * they run. Active, cached and previous bundle state lives in BundleService. Most mutating entry
 * points first call checkDevelopmentMode.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentValidator;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.installation.BundleInstaller;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.installation.status.InstallTaskParameters;
import org.zennoren.plugins.illuminate.rest.FilterPacksParams;
import org.zennoren.plugins.illuminate.rest.LatestSummaryResponse;
import org.zennoren.plugins.illuminate.rest.PackFilterOptions;
import org.zennoren.plugins.illuminate.rest.PackPaginationParams;
import org.zennoren.plugins.illuminate.rest.PackRecord;
import org.zennoren.plugins.illuminate.rest.PreviousBundleResponse;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from its injected collaborators and two configuration flags, so every decision
 * about which bundle is active, cached or previous is read fresh from bundleService on each call.
 */
public class BundleManagementService {
    private static final Logger LOG = LoggerFactory.getLogger(BundleManagementService.class);

    /**
     * Content type string passed to the file service when an uploaded bundle archive is stored.
     */
    private static final String CONTENT_TYPE_ZIP = "zip";
    private static final String DEV_MODE_MESSAGE = "Illuminate bundle management from the UI is disabled while in Development Mode";
    /**
     * Sentinel accepted by findBundleByVersion in place of a real version string, resolving to
     * whatever bundle is currently active.
     */
    private static final String ACTIVE_BUNDLE = "active_bundle";
    /**
     * Version of the running server read once from the classpath; every compatibility check
     * against a pack's versionRequirements compares with this value.
     */
    private static final com.github.zafarkhaja.semver.Version CURRENT_VERSION = Version.CURRENT_CLASSPATH.getVersion();

    /**
     * Stored in PackRecord.type by getPackRecordList and compared for exact equality with the type
     * filter in filterAllPacks.
     */
    public static final String TYPE_PROCESSING = "PROCESSING";
    public static final String TYPE_SPOTLIGHT = "SPOTLIGHT";

    /**
     * Captures the text after "tags:" up to the first semicolon or the end of the string, lazily,
     * so "tags:a,b;other" yields "a,b".
     */
    private final Pattern tagsPattern = Pattern.compile("tags:(.*?)(?:;|$)");

    private final BundleService bundleService;
    private final FileService fileService;
    private final BundleInstaller bundleInstaller;
    private final ProductionBundleContentFactory productionBundleContentFactory;
    private final BundleContentValidator bundleContentValidator;

    private final IlluminateInstallerService installerService;
    private final InstallTask.Factory taskFactory;
    private final BundleStateService bundleStateService;

    /**
     * When false, installPacksForBundle still marks packs enabled but skips the
     * bundleInstaller.installBundle step.
     */
    private final boolean elasticSearchInstallationEnabled;
    /**
     * When true, checkDevelopmentMode makes every guarded operation throw before touching any
     * state.
     */
    private final boolean developmentModeEnabled;

    @Inject
    BundleManagementService(BundleService bundleService, GridFSFileService gridFSFileService, BundleInstaller bundleInstaller, ProductionBundleContentFactory productionBundleContentFactory, BundleContentValidator bundleContentValidator, IlluminateInstallerService illuminateInstallerService, InstallTask.Factory taskFactory, BundleStateService bundleStateService, @Named("illuminate_elasticsearch_installation_enabled") boolean elasticSearchInstallationEnabled, @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled) {
        this.bundleService = bundleService;
        this.fileService = gridFSFileService;
        this.bundleInstaller = bundleInstaller;
        this.productionBundleContentFactory = productionBundleContentFactory;
        this.bundleContentValidator = bundleContentValidator;
        this.installerService = illuminateInstallerService;
        this.bundleStateService = bundleStateService;
        this.elasticSearchInstallationEnabled = elasticSearchInstallationEnabled;
        this.developmentModeEnabled = developmentModeEnabled;
        this.taskFactory = taskFactory;
    }

    public BundleRecord upload(@Nonnull String fileName, @Nonnull InputStream bundleZip) throws BundleOperationException {
        // Runs before the stream is consumed, so in development mode the input is left unread.
        checkDevelopmentMode();

        // Read the file because we'd otherwise have to access the stream multiple times
        final byte[] bundleFile = readBundleFile(bundleZip);
        // Builds the content view from the in-memory bytes, which is why the stream was drained
        // into an array first.
        final BundleContent bundleContent = productionBundleContentFactory.create(bundleFile);

        // Check the content before saving it into the database
        bundleContentValidator.validate(bundleContent);

        // Read metadata from manifest
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();

        LOG.debug("Received a bundle upload request. Bundle id: {}, bundle version: {}, file name: {}, size: {} bytes", bundleMetadata.bundle().id(), bundleMetadata.bundle().version(), fileName, bundleFile.length);
        // Rejects a version that already has a record before the file is stored, so a duplicate
        // upload leaves nothing behind in file storage.
        validateBundleVersion(bundleMetadata);

        // The file is stored flagged as temporary; the flag is only flipped once the database
        // record exists, so a failure in bundleService.save leaves the file still marked
        // temporary.
        final String bundleFileId = fileService.save(new ByteArrayInputStream(bundleFile), fileName, CONTENT_TYPE_ZIP, ImmutableMap.of("temporary", true));

        LOG.debug("Saving bundle {} version {}", bundleMetadata.bundle().id(), bundleMetadata.bundle().version());

        // Create DB entity from bundle
        final BundleRecord newBundleRecord = bundleService.save(BundleRecord.builder()
                .id(new ObjectId().toHexString())
                .bundleId(bundleMetadata.bundle().id())
                .version(bundleMetadata.bundle().version())
                .title(bundleMetadata.bundle().title())
                .description(bundleMetadata.bundle().description())
                .fileId(bundleFileId)
                // By default, disable all uploaded bundles (or, the first bundle is enabled by default)
                .enabled(bundleService.countTotalBundles() == 0)
                .packs(bundleMetadata.packs().stream().map(p -> ProcessingPackRecord.builder()
                        .packId(p.id())
                        .title(p.title())
                        .description(p.description())
                        .isCore(p.isCore())
                        .enabled(false)
                        .requiredIndices(p.requiredIndices())
                        .requiredStreams(p.requiredStreams())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .requiredPacks(p.requirements())
                        .version(p.version())
                        .releaseNotes(p.releaseNotes())
                        .category(p.category())
                        .inputTypes(p.inputTypes())
                        .licenseTypes(p.licenseTypes())
                        .includedInBundle(p.includedInBundle())
                        .build()).collect(Collectors.toList()))
                .spotlightPacks(bundleMetadata.spotlightPacks() != null ? bundleMetadata.spotlightPacks().stream().map(p -> SpotlightPackRecord.builder()
                        .packId(p.id())
                        .description(p.description())
                        .title(p.title())
                        .enabled(false)
                        .packPath(p.path())
                        .requiredProcessingPacks(p.requirements())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .isCore(p.isCore())
                        .version(p.version())
                        .releaseNotes(p.releaseNotes())
                        .category(p.category())
                        .inputTypes(p.inputTypes())
                        .licenseTypes(p.licenseTypes())
                        .includedInBundle(p.includedInBundle())
                        .build()).collect(Collectors.toList()) : new ArrayList<>())
                .build());

        // Second step of the temporary-flag handshake, reached only after the record was saved
        // without an exception.
        fileService.setAdditionalMetadata(bundleFileId, ImmutableMap.of("temporary", false));

        return newBundleRecord;
    }

    /**
     * Looks up the record by exact version and delegates; the development-mode check therefore
     * runs twice on this path, once here and once in delete(BundleRecord).
     */
    public void delete(String version) throws BundleNotFoundException, BundleEnabledException, BundleOperationException {
        checkDevelopmentMode();

        final BundleRecord bundle = bundleService.readOneByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException(StringUtils.f("A bundle with version [%s] could not be not found.", version)));

        delete(bundle);
    }

    public void delete(BundleRecord bundle) throws BundleEnabledException {
        checkDevelopmentMode();
        // The enabled bundle is protected, so the active bundle can only be removed after another
        // bundle has been enabled.
        if (bundle.enabled()) {
            throw new BundleEnabledException(StringUtils.f("Bundle version [%s] is enabled. Enabled bundle cannot be deleted.", bundle.version()));
        }

        deleteBundleAndFile(bundle);
    }

    /**
     * Deletes the cached bundle, if there is one, together with its file.
     */
    public void clearCachedBundle() {
        // Unlike delete, no enabled check is made here; deletion goes straight to
        // deleteBundleAndFile.
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        cachedBundle.ifPresent(this::deleteBundleAndFile);
    }

    private void deleteBundleAndFile(BundleRecord bundle) {
        // A file that cannot be deleted only produces a warning; the database record is still
        // removed afterwards, which can leave an orphaned file but never a record pointing at a
        // missing file.
        try {
            fileService.delete(bundle.fileId());
        } catch (FileOperationException e) {
            LOG.warn("Error deleting file [{}] for bundle version [{}].", bundle.fileId(), bundle.version());
        }
        // Success is logged only when the service reports at least one deleted record; a count of
        // zero passes silently.
        if (bundleService.delete(bundle.id()) > 0) {
            LOG.info("Deleted bundle version [{}] successfully.", bundle.version());
        }
    }

    private byte[] readBundleFile(InputStream fileStream) {
        // The try-with-resources closes the caller's stream once it has been fully read, whether
        // reading succeeds or fails.
        try (InputStream stream = fileStream) {
            return IOUtils.toByteArray(fileStream);
        } catch (IOException e) {
            // IOExceptions are wrapped in BundleOperationException, which propagates here without
            // a throws clause and is therefore unchecked.
            throw new BundleOperationException("Failed reading bundle's input stream!", e);
        }
    }

    private void validateBundleVersion(BundleMetadata bundleMetadata) {
        final String bundleVersion = bundleMetadata.bundle().version();
        // Duplicate detection is by exact version string, so "1.0" and "1.0.0" are treated as
        // different versions here.
        if (bundleService.countBundlesByVersion(bundleVersion) > 0) {
            LOG.warn("Bundle version '{}' already exists", bundleVersion);
            throw new BundleOperationException(StringUtils.f("Bundle version '%s' already exists", bundleVersion));
        }
    }

    public List<BundleRecord> listManagedBundles() {
        // The stream is closed by try-with-resources once the sorted list has been materialised.
        try (Stream<BundleRecord> stream = bundleService.streamAll()) {
            // Sorts ascending by parsed semantic version; versions the parser returns as null sort
            // before all others, so the newest bundle is last.
            return stream.sorted(Comparator.comparing(b -> IlluminateVersionParser.parse(b.version()), Comparator.nullsFirst(com.github.zafarkhaja.semver.Version::compareTo))).toList();
        }
    }

    public Optional<BundleRecord> findBundleByVersion(String version) {
        // The literal "active_bundle" is resolved to the active bundle instead of being matched as
        // a version.
        if (ACTIVE_BUNDLE.equals(version)) {
            return bundleService.getActiveBundle();
        }
        return bundleService.readOneByVersion(version);
    }

    public Optional<BundleRecord> getActiveBundle() {
        return bundleService.getActiveBundle();
    }

    public PaginatedResponse<PackRecord> searchLatestPaginatedPacks(String query, PackPaginationParams params) {
        // Both lookups happen up front so that the three-way branch below picks the bundle pair
        // without further reads.
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();

        if (cachedBundle.isEmpty() && activeBundle.isEmpty()) {
            throw new BundleOperationException("An active or cached bundle was not found. Installation cannot continue.");
        }

        if (activeBundle.isEmpty()) {
            // No active bundle: the cached bundle, known to be present here, is listed with its
            // own enabled states and no new or update flags.
            return searchPaginatedPacksNew(cachedBundle.orElse(null), null, query, params);
        } else if (cachedBundle.isPresent()) {
            // Both present: the cached bundle's packs are listed, but with enabled, isNew and
            // updateAvailable derived from the active bundle inside getPackRecordList.
            return searchPaginatedPacksNew(activeBundle.get(), cachedBundle.orElse(null), query, params);
        } else {
            // Only an active bundle exists, so its packs are listed as they are.
            return searchPaginatedPacksNew(activeBundle.get(), null, query, params);
        }
    }

    public PaginatedResponse<PackRecord> searchPaginatedPacks(String version, String query, PackPaginationParams params) {
        // The version may also be the "active_bundle" sentinel; an unknown version becomes an
        // IllegalArgumentException rather than a not-found error.
        final Optional<BundleRecord> bundle = findBundleByVersion(version);
        final BundleRecord bundleRecord = bundle.orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
        return searchPaginatedPacksNew(bundleRecord, null, query, params);
    }

    public PaginatedResponse<PackRecord> searchPaginatedPacksNew(BundleRecord currentBundle, BundleRecord cachedBundle, String query, PackPaginationParams params) {
        // A null current bundle yields an empty page that echoes the requested page and perPage.
        if (currentBundle == null) {
            return PaginatedResponse.create("packs", PaginatedList.emptyList(params.page(), params.perPage()));
        }
        // Copied into a mutable list because dependencies may be appended below; the search itself
        // already drops core packs and sorts.
        final List<PackRecord> searchResults = new ArrayList<>(searchPacks(currentBundle, cachedBundle, query));

        if (params.includeDeps()) {
            // always return at least the current deps
            searchResults.addAll(getPackDependencies(searchResults, getPackRecordList(currentBundle, cachedBundle)));
        }
        // Pages are 1-based: perPage 20 and page 3 skip 40 and take 20, page 0 or 1 skips nothing,
        // and perPage of 0 or less returns everything. The long cast keeps the skip count from
        // overflowing int.
        final List<PackRecord> paginated = params.perPage() > 0 ?
                searchResults.stream().skip((long) params.perPage() * Math.max(0, params.page() - 1)).limit(params.perPage()).toList() :
                searchResults;

        // The grand total counts every pack, core packs included, of the bundle being listed: the
        // cached bundle when one is given, else the current one.
        final long grandTotal = (cachedBundle == null) ? currentBundle.packs().size() + currentBundle.spotlightPacks().size() : cachedBundle.packs().size() + cachedBundle.spotlightPacks().size();
        // The total passed here is the size of the filtered list including appended dependencies,
        // unlike the grand total above.
        final PaginatedList<PackRecord> packRecords = new PaginatedList<>(paginated, searchResults.size(), params.page(), params.perPage(), grandTotal);
        return PaginatedResponse.create("packs", packRecords);
    }

    public List<PackRecord> searchEnabledPacksForEnabledBundle() {
        // Fails through BundleInstallationException.noActiveBundleFound when nothing is active.
        final BundleRecord bundle = bundleService.getActiveBundle().orElseThrow(BundleInstallationException::noActiveBundleFound);
        // An empty query matches every pack, so the result is every non-core pack of the active
        // bundle whatever its enabled state.
        return searchPacks(bundle.version(), "");
    }

    public List<PackRecord> searchPacks(String version, String query) {
        final Optional<BundleRecord> bundle = findBundleByVersion(version);
        final BundleRecord bundleRecord = bundle.orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
        // Passing no cached bundle means each pack keeps its own enabled state and has isNew and
        // updateAvailable set to false.
        return searchPacks(bundleRecord, null, query);
    }

    private List<PackRecord> searchPacks(BundleRecord bundleRecord, BundleRecord cachedBundle, String query) {
        final List<PackRecord> records = getPackRecordList(bundleRecord, cachedBundle);

        // Matches on title, description or tags, drops core packs, then orders with
        // PackRecord.comparator().
        return records.stream()
                .filter(p -> filterWithQuery(p, query)) // search term
                .filter(p -> !p.isCore())
                .sorted(PackRecord.comparator())
                .toList();
    }

    public PaginatedResponse<PackRecord> filterAllPacksPaginated(PackPaginationParams params, FilterPacksParams request) {
        // Pagination is applied on top of the filter result exactly as in searchPaginatedPacksNew,
        // with the same 1-based page arithmetic.
        final var results = filterAllPacks(request, params.includeDeps());
        final var packs = results.packs();
        // Queries with perPage <= 0 are valid and used to return all.
        final var paginated = params.perPage() > 0 ?
                packs.stream().skip((long) params.perPage() * Math.max(0, params.page() - 1)).limit(params.perPage()).toList() :
                packs;

        // The total is the filtered count, dependencies included, while the grand total comes from
        // the unfiltered pack list.
        final var packRecords = new PaginatedList<>(paginated, results.packs().size(), params.page(), params.perPage(), results.grandTotal());
        return PaginatedResponse.create("packs", packRecords);
    }

    public FilterResult filterAllPacks(FilterPacksParams filters, boolean includeDeps) {
        // Both bundles are read here and may be swapped below, which is why they are not final.
        BundleRecord activeBundle = bundleService.getActiveBundle().orElse(null);
        BundleRecord cachedBundle = bundleService.getCachedBundle().orElse(null);

        // Default to empty response if no bundles exist
        if (activeBundle == null) {
            if (cachedBundle == null) {
                // With neither bundle present the result is empty with a grand total of 0.
                return new FilterResult(List.of(), 0L);
            }
            // Use cached bundle in its place if no active bundle exists
            activeBundle = cachedBundle;
            cachedBundle = null;
        }

        final var allPacks = getPackRecordList(activeBundle, cachedBundle);
        // filters.query() is dereferenced here, so callers pass an empty string to mean no search
        // term, as latestSummaryResponse does.
        final var lowerQuery = filters.query().toLowerCase(Locale.ENGLISH);

        // An empty type filter matches every pack, otherwise the type must equal PROCESSING or
        // SPOTLIGHT exactly; a null enabled filter accepts both states.
        final var filteredPacks = allPacks.stream()
                .filter(p -> org.apache.commons.lang3.StringUtils.isEmpty(filters.type()) || p.type().equals(filters.type())) // type
                .filter(p -> !p.isCore())
                .filter(p -> filters.enabled() == null || filters.enabled() == p.enabled()) // toggle
                .filter(p -> org.apache.commons.lang3.StringUtils.isEmpty(lowerQuery) // search term
                        || p.title().toLowerCase(Locale.ENGLISH).contains(lowerQuery)
                        || p.description().toLowerCase(Locale.ENGLISH).contains(lowerQuery)
                )
                .filter(p -> filters.category() == null || filters.category().isEmpty() || filters.category().contains(p.category())) // category
                .filter(p -> filters.tags() == null  // tags
                        || filters.tags().isEmpty()
                        || filters.tags().stream().anyMatch(tag -> packContainsTags(p, "tags:" + tag)))
                .filter(p -> filters.inputTypes() == null || filters.inputTypes().isEmpty() || filters.inputTypes().stream().anyMatch(inputType -> p.inputTypes().contains(inputType)))
                .filter(p -> { // New and Updates only
                    // When both flags are set the filter is an OR: a pack that is new or has an
                    // update passes, not only packs with both.
                    if (filters.isNew() && filters.updateAvailable()) {
                        return p.isNew() || p.updateAvailable();
                    }

                    if (filters.isNew()) {
                        return p.isNew();
                    }

                    if (filters.updateAvailable()) {
                        return p.updateAvailable();
                    }

                    return true;
                })
                .sorted(PackRecord.comparator())
                .collect(Collectors.toList());
        if (includeDeps) {
            // always return at least the current deps
            filteredPacks.addAll(getPackDependencies(filteredPacks, allPacks));
        }

        // The grand total counts every pack of the listed bundle before filtering, core packs
        // included.
        return new FilterResult(filteredPacks, (long) allPacks.size());
    }

    /**
     * Filtered packs, plus any appended dependencies, together with the unfiltered pack count of
     * the listed bundle.
     */
    public record FilterResult(List<PackRecord> packs, long grandTotal) {}

    public LatestSummaryResponse latestSummaryResponse() {

        final var cachedBundle = bundleService.getCachedBundle();
        final var currentBundle = bundleService.getActiveBundle();

        // Dependencies are not included, and only the flags of the returned packs matter here;
        // they can only be true when both an active and a cached bundle exist.
        final var packRecords = filterAllPacks(new FilterPacksParams("", List.of(), List.of(), List.of(), true, true, "", null), false).packs();

        // Versions are null where the bundle is absent, so a caller can tell the no-cached and
        // no-active cases apart.
        return new LatestSummaryResponse(
                cachedBundle.map(BundleRecord::version).orElse(null),
                currentBundle.map(BundleRecord::version).orElse(null),
                packRecords.stream().anyMatch(PackRecord::isNew),
                packRecords.stream().anyMatch(PackRecord::updateAvailable)
        );
    }

    public PackFilterOptions filterOptions(FilterOptionsRequest request) {
        // Delegates directly to the data layer with the requested field names.
        return bundleService.distinctPackFieldValues(request.fields());
    }

    /**
     * The whole query, including any "tags:" part, is also matched against title and description;
     * for "tags:dns" a pack whose description contains "tags:dns" would match as well.
     */
    private boolean filterWithQuery(PackRecord packRecord, String query) {
        return org.apache.commons.lang3.StringUtils.isEmpty(query) ||
                packRecord.title().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH)) ||
                packRecord.description().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH)) ||
                packContainsTags(packRecord, query);
    }

    /**
     * Checks if a pack contains tags through a query for its search within the UI. Expects a query in the form of
     * "tags:tag1,tag2,tag3" where any of the tags can be present per pack. An unordered query can be provided to this method
     * along with a given pack, and this method will search whether the provided pack has any of the tags
     * corresponding to the query.
     *
     * @param packRecord model with a list of tags present for a given pack
     * @param query      the query that may contain tags in the form of "tags:tag1,tag2,tag3"
     * @return {@code true} if the query contains a tag and the provided pack contains that tag
     */
    private boolean packContainsTags(PackRecord packRecord, String query) {
        // Only the first "tags:" occurrence in the query is used; further occurrences are ignored.
        final Matcher tagsMatcher = tagsPattern.matcher(query);
        if (tagsMatcher.find()) {
            // "tags: dns, web;x" gives the group " dns, web", split into "dns" and " web", each
            // trimmed before matching. An empty list after the prefix yields one empty search tag,
            // which any pack with at least one tag contains.
            for (String searchTag : tagsMatcher.group(1).trim().split(",")) {
                // Matching is substring-based and case-insensitive in the English locale, and the
                // first search tag that hits returns true.
                if (packRecord.tags().stream().anyMatch(packTag -> packTag.toLowerCase(Locale.ENGLISH).contains(searchTag.trim().toLowerCase(Locale.ENGLISH)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetch packages that these packages depend on.
     *
     * @param packs    the list of packs to gather dependencies for
     * @param allPacks all packs from the bundle that will be potentially searched against for dependencies
     * @return the dependencies found from the given bundle
     */
    private List<PackRecord> getPackDependencies(List<PackRecord> packs, List<PackRecord> allPacks) {
        // Get all unique dependency IDs
        final var dependencyPackIds = packs
                .stream()
                .flatMap(pack -> pack.requirements().stream())
                .collect(Collectors.toSet());

        // flatten the packIds for easier filtering
        final var packIds = packs
                .stream()
                .map(PackRecord::packId)
                .collect(Collectors.toSet());

        // Example: if pack A requires B and C, B is non-core and C is core, only B is returned; A
        // itself is never returned even if it is required by another listed pack.
        return allPacks
                .stream() // Filter the packs: non-core, does not exist in pack parameter and a dependencyId
                .filter(pack -> !pack.isCore() &&
                        !packIds.contains(pack.packId()) &&
                        dependencyPackIds.contains(pack.packId()))
                .toList();
    }

    public void installPacksForLatestBundle(Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, User user) throws BundleOperationException {
        // Like searchLatestPaginatedPacks, the target bundle is chosen from which of the cached
        // and active bundles exist.
        final Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (cachedBundle.isEmpty() && activeBundle.isEmpty()) {
            throw new BundleOperationException("An active or cached bundle was not found. Installation cannot continue.");
        }

        // Parsed versions are used only in the log messages below; the choice of bundle never
        // compares them.
        final var cachedVersion = cachedBundle.map(bundleRecord -> IlluminateVersionParser.parse(bundleRecord.version())).orElse(null);
        final var activeVersion = activeBundle.map(bundleRecord -> IlluminateVersionParser.parse(bundleRecord.version())).orElse(null);

        if (activeBundle.isEmpty()) {
            LOG.info("Installing new cached Illuminate version [{}].", cachedVersion);

            // Requested ids are narrowed to packs of the target bundle that are included and
            // compatible, so unknown or incompatible ids are dropped silently before enabling.
            final Set<String> filteredProcessingPackIds = filterMissingProcessingPacks(cachedBundle.get().packs(), processingPackIds);
            final Set<String> filteredSpotlightPackIds = filterMissingSpotlightPacks(cachedBundle.get().spotlightPacks(), spotlightPackIds);
            enableBundleWithPacks(cachedBundle.get().version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user);
        } else if (cachedBundle.isPresent()) {
            LOG.info("Found a cached Illuminate bundle with a higher version [{}] (previous version [{}]). Upgrading to it.", cachedVersion, activeVersion);

            final Set<String> filteredProcessingPackIds = filterMissingProcessingPacks(cachedBundle.get().packs(), processingPackIds);
            final Set<String> filteredSpotlightPackIds = filterMissingSpotlightPacks(cachedBundle.get().spotlightPacks(), spotlightPackIds);
            enableBundleWithPacks(cachedBundle.get().version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user);
        } else {
            LOG.info("The current version of Illuminate [{}] is the latest available. Performing installation.", activeVersion);

            final Set<String> filteredProcessingPackIds = filterMissingProcessingPacks(activeBundle.get().packs(), processingPackIds);
            final Set<String> filteredSpotlightPackIds = filterMissingSpotlightPacks(activeBundle.get().spotlightPacks(), spotlightPackIds);
            // With no cached bundle the active bundle stays active and only the selected packs are
            // installed, through installPacksForBundle rather than a full bundle activation.
            installPacksForBundle(activeBundle.get().version(), filteredProcessingPackIds, filteredSpotlightPackIds, authorizationToken, user);
        }
    }

    public void enablePreviousBundle(String authorizationToken, User user) throws BundleOperationException {
        // Fails when the service reports no previous bundle.
        final BundleRecord previousBundle = bundleService.getPreviousBundle().orElseThrow(() -> new BundleOperationException("A previous Illuminate bundle could not be found."));
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isPresent()) {
            // The active version must parse; a null parse result throws NullPointerException
            // through requireNonNull, while a null parse of the previous version simply compares
            // as not equal.
            if(Objects.requireNonNull(IlluminateVersionParser.parse(activeBundle.get().version())).equals(IlluminateVersionParser.parse(previousBundle.version()))){
                throw new BundleOperationException(StringUtils.f("The bundle version [%s] is already installed.", previousBundle.version()));
            }
        }
        // No packs are requested, so the packs enabled afterwards are those carried over from the
        // currently active bundle by the task below.
        enableBundleWithPacks(previousBundle.version(), Set.of(), Set.of(), authorizationToken, user);
    }

    public PreviousBundleResponse getPreviousBundleVersion() {
        // An absent previous bundle is reported as a response with a null version rather than an
        // error.
        return bundleService.getPreviousBundle()
                .map(bundleRecord -> new PreviousBundleResponse(bundleRecord.version()))
                .orElseGet(() -> new PreviousBundleResponse(null));
    }

    public void enableBundleWithPacks(String version, Set<String> processingPackIds, Set<String> spotlightPackIds,
                                      String authorizationToken, User user) throws BundleOperationException {
        checkDevelopmentMode();

        // A missing bundle raises the JAX-RS NotFoundException, unlike the other lookups in this
        // class.
        final BundleRecord newBundle = findBundleByVersion(version).orElseThrow(() -> new NotFoundException(StringUtils.f("Bundle with version '%s' not found in the system!", version)));

        LOG.debug("Requested to enable bundle version '{}'", version);
        // Processing is paused only if the new bundle has processing packs, and the spotlight step
        // is flagged only if it has spotlight packs; indices are not installed on activation.
        final InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(newBundle.version())
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!newBundle.packs().isEmpty())
                .activateBundle(true)
                .installIndices(false)
                .installSpotlights(!newBundle.spotlightPacks().isEmpty())
                .disablePacks(false)
                .build();

        // Everything inside this callback runs when the installer service runs the task, not at
        // submission time.
        installerService.submitInstallTask(this.taskFactory.create(params, status -> {
            // The active bundle is re-read when the task runs, so it reflects the state at that
            // moment, before the switch below.
            final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);
            final Set<String> activeProcessingPackIds;
            final Set<String> activeSpotlightPackIds;

            // With a previously active bundle, its enabled packs are carried over to the new
            // bundle together with the requested ones.
            if (activeBundle.isPresent()) {
                final BundleRecord bundle = activeBundle.get();

                // When activating bundles, we need to keep all packs as active if they are also active in the bundle.
                // We must also include the packIds we want to install.
                activeProcessingPackIds = bundle.packs().stream().filter(ProcessingPackRecord::enabled)
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());
                // Example: active has A and B enabled and the request is {C}, giving {A, B, C}
                // before incompatible or excluded packs are removed.
                activeProcessingPackIds.addAll(processingPackIds);
                // If there is an enabled pack that we have no compatible and included version of in the to be install enabled bundle
                // remove it from being re-enabled for the to be enabled bundle.
                final Set<String> unsupportedActiveProcessingPackIds = newBundle.packs().stream()
                        .filter(p -> activeProcessingPackIds.contains(p.packId()) &&
                                (!VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION) || !p.includedInBundle()))
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());
                activeProcessingPackIds.removeAll(unsupportedActiveProcessingPackIds);

                // Stream updates are applied only for carried or requested packs that exist in the
                // new bundle.
                final Set<ProcessingPackRecord> processingPacks = newBundle.packs().stream().filter(p -> activeProcessingPackIds.contains(p.packId())).collect(Collectors.toSet());
                bundleInstaller.updateStreamsWithProcessingPack(newBundle, processingPacks, user);

                final Set<SpotlightPackRecord> activeSpotlightPacks =
                        bundle.spotlightPacks().stream().filter(SpotlightPackRecord::enabled).collect(Collectors.toSet());

                // If the new bundle has no spotlight packs, previously enabled spotlights are not
                // carried over, though requested spotlight ids are still added.
                activeSpotlightPackIds = newBundle.spotlightPacks().isEmpty() ? new HashSet<>() :
                        activeSpotlightPacks.stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                activeSpotlightPackIds.addAll(spotlightPackIds);

                final Set<String> newSpotlightPackIds = newBundle.spotlightPacks().stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                // Carried or requested spotlights that the new bundle marks incompatible with the
                // running version or not included.
                final Set<String> unsupportedOrMissingSpotlightIds = newBundle.spotlightPacks().stream()
                        .filter(p -> activeSpotlightPackIds.contains(p.packId()) &&
                                (!VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION) || !p.includedInBundle()))
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                // Spotlight packs that are not present in the new bundle or are unsupported need to be removed from the current enabled packs and uninstalled
                final Set<SpotlightPackRecord> spotlightsToUninstall =
                        activeSpotlightPacks.stream().filter(p -> !newSpotlightPackIds.contains(p.packId()) || unsupportedOrMissingSpotlightIds.contains(p.packId())).collect(Collectors.toSet());
                // Example: active spotlights {S1, S2} where the new bundle lacks S2 and S1 is
                // incompatible gives {S1, S2}; both are removed from the enabled set and their
                // content packs uninstalled.
                final Set<String> spotlightIdsToUninstall = spotlightsToUninstall.stream()
                        .map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                activeSpotlightPackIds.removeAll(spotlightIdsToUninstall);

                bundleInstaller.uninstallContentPacksForSpotlights(spotlightsToUninstall);
                // Receives the old and new bundle together with the processing pack ids dropped
                // above.
                bundleInstaller.handleNewBundleLookupEntities(bundle, newBundle, unsupportedActiveProcessingPackIds);
                LOG.debug("Active bundle found with active processing packs: {} and active spotlight packs: {}", activeProcessingPackIds, activeSpotlightPackIds);
            } else {
                // Without a previously active bundle only the requested packs are enabled, as
                // given.
                activeProcessingPackIds = new HashSet<>(processingPackIds);
                activeSpotlightPackIds = new HashSet<>(spotlightPackIds);
                bundleInstaller.updateStreamsWithProcessingPack(newBundle, newBundle.packs().stream()
                        .filter(p -> processingPackIds.contains(p.packId())).collect(Collectors.toSet()), user);
            }

            // The switch happens after streams and spotlights were adjusted against the old
            // bundle, so those steps still see the old bundle as active.
            bundleStateService.enableBundleAndMarkPrevious(newBundle.version());

            // Filled only when no spotlight packs remain enabled, so it and the enabled spotlight
            // set are never both non-empty.
            Set<String> coreSpotlightPackIds = new HashSet<>();
            // whenever our enabled spotlight packs is empty, we'll want to install the core spotlight packs as well
            if (activeSpotlightPackIds.isEmpty()) {
                coreSpotlightPackIds = newBundle.spotlightPacks()
                        .stream()
                        .filter(SpotlightPackRecord::isCore)
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
            }

            // Bundle activation counts as complete here, before any pack is marked enabled or
            // spotlight content is installed.
            status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

            // With nothing to enable and no core spotlights the new bundle is left with all packs
            // as initially stored.
            if (!activeProcessingPackIds.isEmpty() || !activeSpotlightPackIds.isEmpty() || !coreSpotlightPackIds.isEmpty()) {
                // Core spotlight ids are added only after this call, so they are installed but not
                // passed to markPacksAsEnabled.
                bundleService.markPacksAsEnabled(newBundle.version(), activeProcessingPackIds, activeSpotlightPackIds);
                if (!activeSpotlightPackIds.isEmpty() || !coreSpotlightPackIds.isEmpty()) {
                    // Example: an empty enabled spotlight set with core spotlights {K} installs
                    // {K}; an enabled set {S1} installs just {S1}.
                    activeSpotlightPackIds.addAll(coreSpotlightPackIds);
                    bundleInstaller.installContentPacksForSpotlightIds(activeSpotlightPackIds, user);
                }
            }
            status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
        }));
    }

    public void installPacksForBundle(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, User user) throws BundleOperationException {
        checkDevelopmentMode();

        // Read at submission time; the sets computed from it are captured by the callback below.
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();

        final Set<String> spotlightPacksToInstall;
        final Set<String> processingPacksToInstall;
        final Set<String> coreSpotlightPacks;
        // Both flags stay true unless the corresponding else branch runs. Example: a request with
        // no spotlight ids keeps noEnabledSpotlightPacks true even if spotlights are already
        // enabled.
        var noEnabledSpotlightPacks = true;
        var noEnabledProcessingPacks = true;

        if (activeBundle.isPresent()) {
            final List<SpotlightPackRecord> spotlightPackRecords = activeBundle.get().spotlightPacks();
            final List<ProcessingPackRecord> processingPackRecords = activeBundle.get().packs();

            // Core spotlights are taken from the active bundle, not from the bundle named by
            // bundleVersion.
            coreSpotlightPacks = spotlightPackRecords.stream().filter(SpotlightPackRecord::isCore).map(SpotlightPackRecord::packId).collect(Collectors.toSet());

            // Packs that are already enabled in the active bundle are removed from the install selection
            // (otherwise, we would enable packs that were already enabled)
            if (spotlightPackRecords.isEmpty() || spotlightPackIds.isEmpty()) {
                // With no records or no requested ids there is nothing to subtract, so the request
                // is used as is.
                spotlightPacksToInstall = spotlightPackIds;
            } else {
                final Set<String> enabledSpotlightPackIds = spotlightPackRecords.stream().filter(SpotlightPackRecord::enabled).map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                noEnabledSpotlightPacks = enabledSpotlightPackIds.isEmpty();
                // Example: request {S1, S2} with S1 already enabled leaves {S2}.
                spotlightPacksToInstall = spotlightPackIds.stream().filter(id -> !enabledSpotlightPackIds.contains(id)).collect(Collectors.toSet());
            }

            if (processingPackRecords.isEmpty() || processingPackIds.isEmpty()) {
                processingPacksToInstall = processingPackIds;
            } else {
                final Set<String> enabledProcessingPackIds = processingPackRecords.stream().filter(ProcessingPackRecord::enabled).map(ProcessingPackRecord::packId).collect(Collectors.toSet());
                noEnabledProcessingPacks = enabledProcessingPackIds.isEmpty();
                // Example: request {A, B} with A enabled leaves {B}, and noEnabledProcessingPacks
                // becomes false.
                processingPacksToInstall = processingPackIds.stream().filter(id -> !enabledProcessingPackIds.contains(id)).collect(Collectors.toSet());
            }
        } else {
            // Without an active bundle nothing is subtracted and no core spotlights are available
            // to add.
            spotlightPacksToInstall = spotlightPackIds;
            processingPacksToInstall = processingPackIds;
            coreSpotlightPacks = new HashSet<>();
        }

        LOG.debug("Requested to enable processing packs {} and spotlight packs {} for version '{}'",
                processingPackIds, spotlightPackIds, bundleVersion);

        // Core spotlight packs are added only when no processing or spotlight packs are enabled yet.
        final boolean installCoreContentPacks = noEnabledProcessingPacks && noEnabledSpotlightPacks;

        // The task parameters carry the full requested sets, while the callback works only on the
        // sets minus already-enabled packs.
        final InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(bundleVersion)
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!processingPackIds.isEmpty())
                .activateBundle(false)
                .installIndices(!processingPackIds.isEmpty())
                .installSpotlights(!spotlightPackIds.isEmpty())
                .disablePacks(false)
                .build();
        installerService.submitInstallTask(this.taskFactory.create(params, status -> {
            // Packs are marked enabled before any installation step, and before core spotlights
            // are added, so core ids are never marked here.
            bundleService.markPacksAsEnabled(bundleVersion, processingPacksToInstall, spotlightPacksToInstall);

            // Example: the first install with {A} and nothing yet enabled adds the active bundle's
            // core spotlights to the set installed below.
            if (installCoreContentPacks) {
                // If there are no other spotlights packs then install the core.
                spotlightPacksToInstall.addAll(coreSpotlightPacks);
            }

            // When disabled, packs stay marked enabled although nothing is installed.
            if (elasticSearchInstallationEnabled) {
                bundleInstaller.installBundle(new BundleInstaller.InstallationRequest(bundleVersion, processingPacksToInstall, spotlightPacksToInstall, status, user));
            } else {
                LOG.warn("Illuminate Elasticsearch installation is disabled. Skipping automated Elasticsearch installation steps.");
            }
        }));
    }

    public void uninstallPacksForBundle(Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();
        // The bundle is captured at submission; the callback uses this snapshot, not a fresh read.
        final BundleRecord bundle = bundleService.getActiveBundle().orElseThrow(BundleInstallationException::noActiveBundleFound);

        LOG.debug("Requested to disable processing packs {} and spotlight packs {} for version '{}'",
                processingPackIds, spotlightPackIds, bundle.version());

        // disablePacks is set and no indices are installed; the flags mirror whether each pack set
        // is non-empty.
        final InstallTaskParameters params = InstallTaskParameters.builder()
                .authorizationToken(authorizationToken)
                .version(bundle.version())
                .packs(processingPackIds)
                .spotlightPacks(spotlightPackIds)
                .pauseProcessing(!processingPackIds.isEmpty())
                .activateBundle(false)
                .installIndices(false)
                .installSpotlights(!spotlightPackIds.isEmpty())
                .disablePacks(true)
                .build();
        installerService.submitInstallTask(this.taskFactory.create(params, status -> {
            // Spotlight content is removed before processing packs are handled, under the
            // INSTALL_SPOTLIGHTS step.
            if (!spotlightPackIds.isEmpty()) {
                status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
                bundleInstaller.uninstallContentPacksForSpotlightIds(spotlightPackIds);
                status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
            }

            if (!processingPackIds.isEmpty()) {
                // When the user disables all remaining enabled non-core processing packs, the core processing
                // packs are disabled as well and the core spotlight packs are uninstalled.
                final var enabledNonCorePacks = bundle.packs().stream().filter(pack -> pack.enabled() && !pack.isCore()).toList();
                // If every enabled non-core processing pack is in the request, core processing
                // packs are added and core spotlight content is removed. Example: enabled non-core
                // {A, B} and request {A, B} qualifies, while {A} does not; with no enabled
                // non-core packs any non-empty request qualifies.
                if (processingPackIds.containsAll(enabledNonCorePacks.stream().map(ProcessingPackRecord::packId).collect(Collectors.toSet()))) {
                    // The core ids are added to the request set itself, so the lookup cleanup and
                    // the disable marking below both include them.
                    processingPackIds.addAll(bundle.packs().stream()
                            .filter(ProcessingPackRecord::isCore)
                            .map(ProcessingPackRecord::packId)
                            .toList());

                    final Set<SpotlightPackRecord> coreSpotlightPacks = bundle.spotlightPacks().stream().filter(SpotlightPackRecord::isCore).collect(Collectors.toSet());
                    bundleInstaller.uninstallContentPacksForSpotlights(coreSpotlightPacks);
                }
                // Runs with the possibly expanded processing set; spotlight ids play no part in
                // this step.
                bundleInstaller.uninstallLookupTableDbEntities(bundle.version(), processingPackIds);
            }
            // Always reached, so packs are marked disabled even when only one of the two sets was
            // non-empty.
            bundleService.markPacksAsDisabled(bundle.version(), processingPackIds, spotlightPackIds);
        }));
    }

    /**
     * Throws the unchecked BundleOperationException so callers fail before reading input or
     * submitting any task.
     */
    private void checkDevelopmentMode() throws BundleOperationException {
        if (developmentModeEnabled) {
            LOG.warn(DEV_MODE_MESSAGE);
            throw new BundleOperationException(DEV_MODE_MESSAGE);
        }
    }

    /**
     * activeBundle must be non-null because its pack lists are read unconditionally; cachedBundle
     * may be null.
     */
    public List<PackRecord> getPackRecordList(BundleRecord activeBundle, BundleRecord cachedBundle) {
        /*
        If cachedBundle is present: return a list of cachedBundle packRecords with the enabled states of their analogous packs from activeBundle
        If cachedBundle is not present: return a list of activeBundle packRecords with their own enabled states
         */
        final var bundleToSearch = cachedBundle == null ? activeBundle : cachedBundle;
        // Ids of the active bundle, used to flag cached packs that do not exist in the active
        // bundle as new.
        final Set<String> processingPackIds = activeBundle.packs().stream().map(ProcessingPackRecord::packId).collect(Collectors.toSet());
        final Set<String> spotlightPackIds = activeBundle.spotlightPacks().stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());

        final List<PackRecord> packs = bundleToSearch.packs().stream().map(p -> PackRecord.builder()
                .type(TYPE_PROCESSING)
                .description(p.description())
                .enabled(cachedBundle == null ? p.enabled() : packEnabled(p.packId(), activeBundle))
                .packId(p.packId())
                .isCore(p.isCore())
                .title(p.title())
                .requirements(p.requiredPacks().stream().filter(req -> !req.equals("core")).toList())
                .versionRequirements(p.versionRequirements())
                .tags(p.tags())
                .version(p.version().toString())
                .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                .releaseNotes(p.releaseNotes())
                .updateAvailable(cachedBundle != null && updateAvailableForPack(p.packId(), p.version(), activeBundle))
                .isNew(cachedBundle != null && !processingPackIds.contains(p.packId()))
                .category(p.category())
                .inputTypes(p.inputTypes())
                .licenseTypes(p.licenseTypes())
                .includedInBundle(p.includedInBundle())
                .build()).collect(Collectors.toList());

        packs.addAll(bundleToSearch.spotlightPacks().stream().map(p -> PackRecord.builder()
                .type(TYPE_SPOTLIGHT)
                .description(p.description())
                .enabled(cachedBundle == null ? p.enabled() : packEnabled(p.packId(), activeBundle))
                .packId(p.packId())
                .isCore(p.isCore())
                .title(p.title())
                .requirements(p.requiredProcessingPacks())
                .versionRequirements(p.versionRequirements())
                .tags(p.tags())
                .version(p.version().toString())
                .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                .releaseNotes(p.releaseNotes())
                .updateAvailable(cachedBundle != null && updateAvailableForPack(p.packId(), p.version(), activeBundle))
                .isNew(cachedBundle != null && !spotlightPackIds.contains(p.packId()))
                .category(p.category())
                .inputTypes(p.inputTypes())
                .licenseTypes(p.licenseTypes())
                .includedInBundle(p.includedInBundle())
                .build()).toList());

        return packs;
    }

    private boolean packEnabled(String packId, BundleRecord activeBundle) {
        // Searches processing packs first and falls back to spotlight packs; the fallback is
        // evaluated eagerly, and an id found in neither list counts as disabled.
        return activeBundle.packs().stream()
                .filter(p -> p.packId().equals(packId))
                .findFirst()
                .map(ProcessingPackRecord::enabled)
                .orElse(activeBundle.spotlightPacks().stream()
                .filter(p -> p.packId().equals(packId))
                .findFirst()
                .map(SpotlightPackRecord::enabled)
                .orElse(false));
    }

    private boolean updateAvailableForPack(String packId, final com.github.zafarkhaja.semver.Version cachedVersion, BundleRecord activeBundle) {
        // Looks up the active bundle's version of the same id, processing packs first and then
        // spotlight packs, null when it is absent.
        final var activeVersion = activeBundle.packs().stream()
                .filter(p -> p.packId().equals(packId))
                .findFirst()
                .map(ProcessingPackRecord::version)
                .orElse(activeBundle.spotlightPacks().stream()
                        .filter(p -> p.packId().equals(packId))
                        .findFirst()
                        .map(SpotlightPackRecord::version)
                        .orElse(null));
        // A pack missing from the active bundle never reports an update; equal versions do not
        // count, only a strictly higher cached version.
        return activeVersion != null && cachedVersion.isHigherThan(activeVersion);
    }

    /**
     * Filter the packs from a given bundle to keep only packs that can be installed for a given request.
     * In order to keep a pack, three conditions must hold:
     * 1. The pack is included in the bundle
     * 2. The packId of the pack is contained in the pack IDs we want to install
     * 3. The version requirement of the pack is compatible with the version of Graylog this plugin is running on (via classpath)
     *
     * @param packs packs from a given bundle
     * @param requestedIds set of packIds intended for installation
     * @return the packIds of the packs from the parameter that fulfil the conditions above
     */
    private Set<String> filterMissingProcessingPacks(List<ProcessingPackRecord> packs, Set<String> requestedIds) {
        // Example: requested {A, X} where A is included and compatible and X is not in the bundle
        // returns {A}; an empty request returns an empty set.
        return packs.stream()
                .filter(pack -> pack.includedInBundle() && requestedIds.contains(pack.packId()) && VersionCompatibilityChecker.isCompatibleVersionStrings(pack.versionRequirements(), CURRENT_VERSION))
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());
    }

    private Set<String> filterMissingSpotlightPacks(List<SpotlightPackRecord> packs, Set<String> requestedIds) {
        // Same three conditions as for processing packs, applied to spotlight packs.
        return packs.stream()
                .filter(pack -> pack.includedInBundle() && requestedIds.contains(pack.packId()) && VersionCompatibilityChecker.isCompatibleVersionStrings(pack.versionRequirements(), CURRENT_VERSION))
                .map(SpotlightPackRecord::packId)
                .collect(Collectors.toSet());
    }

    public IlluminateInstallationStatus getInstallationStatus() {
        // Delegates to the installer service, which tracks the status of submitted tasks.
        return installerService.getStatus();
    }

    public void setCachedVersion(String version) {
        // Delegates marking the given version as cached, which decides what the latest-bundle
        // methods above treat as the cached bundle.
        bundleService.setCached(version);
    }
}
