/*
 * Installs a versioned bundle: it loads the bundle record and its content, sets up index sets and
 * streams for the chosen processing packs, rotates index sets that already existed, installs
 * lookup entities and installs content packs for spotlight packs. Index sets are found by
 * lowercase prefix, and older matching records are upgraded to the illuminate_content template
 * type. Each index mapping update file is applied at most once per bundle, and that is recorded in
 * the bundle record. Streams are matched to existing ones by title or by index set, then created
 * or updated. Failures become bundle exceptions, and the packs involved are marked disabled in
 * some cases.
 */
package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.DuplicateEntityException;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexNotFoundException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetValidator;
import org.graylog2.indexer.MongoIndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.plugin.database.Persisted;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Holds only injected collaborators and no mutable state, so each public method reads the bundle
 * record and content again on every call.
 */
public class BundleInstaller {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final IndicesAdapter indicesAdapter;
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final IndexSetValidator indexSetValidator;
    private final StreamService streamService;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    private final IlluminateContentPackInstaller contentPackInstaller;
    private final LookupEntityService lookupEntityService;
    private final IndexSetConfigFactory indexSetConfigFactory;
    private final DBGrantService dbGrantService;

    /**
     * Only stores the dependencies; no work is done until a public method is called.
     */
    @Inject
    public BundleInstaller(BundleService bundleService,
                           BundleContentResolver bundleContentResolver,
                           IndicesAdapter indicesAdapter,
                           IndexSetService indexSetService,
                           MongoIndexSet.Factory mongoIndexSetFactory,
                           IndexSetValidator indexSetValidator,
                           StreamService streamService,
                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                           ElasticsearchVersionProvider elasticsearchVersionProvider,
                           IlluminateContentPackInstaller contentPackInstaller,
                           LookupEntityService lookupEntityService,
                           IndexSetConfigFactory indexSetConfigFactory,
                           DBGrantService dbGrantService) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.indicesAdapter = indicesAdapter;
        this.indexSetService = indexSetService;
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.indexSetValidator = indexSetValidator;
        this.streamService = streamService;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        this.contentPackInstaller = contentPackInstaller;
        this.lookupEntityService = lookupEntityService;
        this.indexSetConfigFactory = indexSetConfigFactory;
        this.dbGrantService = dbGrantService;
    }

    /**
     * Installs a bundle defined by the installation request.
     * <p>
     * The installation steps performed:
     * - Retrieves the bundle content
     * - Installs required indices (create processing index sets and streams)
     * - Rotates the already existing index sets
     * - Installs the table and data adapters (lookup DB entities)
     * - Installs the content packs of the requested spotlight packs
     *
     * @param request the installation request containing the bundle version, processing and spotlight pack IDs
     * @throws BundleInstallationException when an unhandled error occurs
     */
    public void installBundle(InstallationRequest request) {
        // Every step runs inside this try, so any failure ends as one of three outcomes: disabled
        // processing packs for duplicate lookup entities, the spotlight exception unchanged, or a
        // wrapped unhandled error.
        try {
            logger.debug("Received installation request: {}", request.toString());

            final String bundleVersionToInstall = request.getBundleVersion();

            logger.debug("Querying a bundle record from the database");
            final BundleRecord targetBundle = bundleService.readOneByVersion(bundleVersionToInstall).orElseThrow(() -> BundleInstallationException.bundleNotFound(request.getBundleVersion()));

            logger.debug("The bundle record has been found in the database: {}", targetBundle);

            logger.debug("Reading the bundle content...");
            // Content is resolved by the version stored on the record, and its metadata is read
            // once and reused by both the index and lookup steps.
            final BundleContent bundleContent = this.bundleContentResolver.getBundleContent(targetBundle.version());
            final BundleMetadata bundleMetadata = bundleContent.readMetadata();
            logger.debug("The bundle content has been found and read.");

            logger.info("Installing required indices...");
            // Only started and completed-success are recorded by this method; a failure leaves the
            // step as started as far as this code is concerned.
            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);
            var installedIndexSets = installStreamsAndIndexSets(bundleContent, bundleMetadata, targetBundle, request.processingPackIds, request.user);

            logger.info("Successfully finished installing required indices.");

            // Collects the config ids of index sets created during this call, so the filter below
            // can tell them apart from sets that existed before.
            final Set<String> newIndexSetConfigIds = installedIndexSets.stream().filter(IndexSetWithMetadata::isNewlyCreated).map(is -> is.getIndexSet().getConfig().id()).collect(toSet());
            // A set is rotated only if it was found rather than created, and no set created in
            // this run has the same config id. For example, index A with prefix "Foo" creates set
            // "foo" (new), then index B with prefix "foo" finds that same set (not new). The id
            // check keeps B's entry from rotating a set that was just created.
            final Set<IndexSet> indexSetsRequiringRotation = installedIndexSets.stream()
                    .filter(ism -> !ism.isNewlyCreated() && !newIndexSetConfigIds.contains(ism.getIndexSet().getConfig().id()))
                    .map(IndexSetWithMetadata::getIndexSet)
                    .collect(toSet());

            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);
            logger.info("Rotating indices for all {} non-new index sets...", indexSetsRequiringRotation.size());
            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);
            // IndexSet.cycle is called once per distinct set in the collected Set, after all
            // mapping updates and stream changes are done.
            indexSetsRequiringRotation.forEach(IndexSet::cycle);
            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);
            logger.info("All the required index sets have been successfully rotated.");

            // Install lookup data adapter and table adapter entities (DB entities) for enabled processing packs
            if (!request.getProcessingPackIds().isEmpty()) {
                // Skipped when no processing packs were requested. A DuplicateEntityException from
                // here is handled by the first catch clause below.
                lookupEntityService.installLookupEntities(
                        bundleMetadata,
                        bundleContent.readProcessingContent(),
                        request.getProcessingPackIds()
                );
            }

            // The spotlight step is marked started and completed even when no spotlight packs were
            // requested.
            request.getStatus().recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);

            if (!request.getSpotlightPackIds().isEmpty()) {
                // Throws SpotlightPackInstallationException after all files were tried and the
                // failed packs were marked disabled. The catch below passes it on unchanged.
                installSpotlightPacks(request.getSpotlightPackIds(), targetBundle, bundleContent, request.getUser());
            }

            request.getStatus().recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
        } catch (DuplicateEntityException dupe) {
            // Disables every requested processing pack and no spotlight packs. Index sets and
            // streams created earlier in this call are left in place.
            bundleService.markPacksAsDisabled(request.getBundleVersion(),
                    request.getProcessingPackIds(),
                    new HashSet<>());

            throw BundleInstallationException.withMessage(dupe.getMessage());
        } catch (SpotlightPackInstallationException cpce) {
            // Rethrown as is, so its combined per-pack message reaches the caller without being
            // wrapped as unhandled.
            throw cpce;
        } catch (Exception e) {
            // Anything else, including a missing bundle record or a failed index update, is
            // wrapped by BundleInstallationException.unhandled.
            throw BundleInstallationException.unhandled(e);
        }
    }

    /**
     * Returns one entry per installed index. Which branch runs depends on whether the bundle
     * metadata defines streams or only indices.
     */
    private List<IndexSetWithMetadata> installStreamsAndIndexSets(BundleContent bundleContent,
                                                                  BundleMetadata bundleMetadata,
                                                                  BundleRecord targetBundle,
                                                                  Set<String> processingPackIds,
                                                                  User user) {
        final List<IndexSetWithMetadata> installedIndexSets;
        // Without stream definitions, each required index gets its own stream, created or updated
        // by installRequiredIndex with installStream set to true.
        if (!bundleMetadata.containsStreams()) {
            // Bundles without stream definitions get one stream per required index
            Set<String> requiredIndexIds = targetBundle.packs().stream()
                    .filter(p -> processingPackIds.contains(p.packId()) && !p.requiredIndices().isEmpty())
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(toSet());
            installedIndexSets = bundleMetadata.findIndices(requiredIndexIds)
                    .stream()
                    .map(idx -> installRequiredIndex(idx, bundleContent, targetBundle, user, true))
                    .toList();
        } else {
            // Only packs that are both requested and list required streams count. Stream ids are
            // merged into a set, so a stream shared by two packs is installed once.
            Set<String> requiredStreamIds = targetBundle.packs().stream()
                    .filter(p -> processingPackIds.contains(p.packId()) && !p.requiredStreams().isEmpty())
                    .flatMap(p -> p.requiredStreams().stream())
                    .collect(toSet());
            final List<BundleMetadata.Stream> requiredStreams = bundleMetadata.findStreams(requiredStreamIds);
            // Each stream names the id of the bundle index it writes to, so the index ids are
            // derived from the streams and not from the packs.
            final Set<String> requiredIndexIds = requiredStreams.stream().map(BundleMetadata.Stream::indexSet).collect(Collectors.toSet());
            // Keyed by bundle index id so each stream can find its set. Collectors.toMap throws
            // IllegalStateException if findIndices returns the same id twice.
            Map<String, IndexSetWithMetadata> indexSetMap = bundleMetadata.findIndices(requiredIndexIds)
                    .stream()
                    .collect(Collectors.toMap(BundleMetadata.Index::id, idx -> installRequiredIndex(idx, bundleContent, targetBundle, user, false)));
            // The order of the result follows the map's iteration order, not the order of the
            // metadata.
            installedIndexSets = indexSetMap.values().stream().toList();
            // Existing stream ids are looked up by title before any stream is written, so a stream
            // with a matching title is updated rather than duplicated.
            final Map<String, String> existingStreamTitlesToIds = streamTitleToIdMap(requiredStreams);
            // Each stream's indexSet must be one of the ids returned by findIndices; otherwise get
            // returns null and dereferencing it fails.
            requiredStreams.forEach(stream -> createUpdateStream(stream, indexSetMap.get(stream.indexSet()).getIndexSet(), user, existingStreamTitlesToIds.get(stream.title())));
        }
        return installedIndexSets;
    }

    /**
     * Uninstalls processing pack entities (DB entities), like data adapters and table
     * adapters that were installed for the given bundle version and processing pack IDs.
     *
     * @param processingPackIds the bundle and processing pack IDs identifying the
     *                          DB entities to remove.
     */
    public void uninstallLookupTableDbEntities(String bundleVersion, Set<String> processingPackIds) {
        // Unlike installBundle, the bundleNotFound exception reaches the caller directly, without
        // being wrapped.
        final BundleRecord targetBundle = bundleService
                .readOneByVersion(bundleVersion)
                .orElseThrow(() -> BundleInstallationException.bundleNotFound(bundleVersion));

        final BundleContent bundleContent = this.bundleContentResolver.getBundleContent(targetBundle.version());

        // Metadata and processing content come from the same bundle version, so entities are
        // removed as that version defined them.
        lookupEntityService.uninstallLookupEntities(
                bundleContent.readMetadata(),
                bundleContent.readProcessingContent(),
                processingPackIds
        );
    }

    /**
     * Responsible for handling migrating from one Illuminate bundle to the next
     * as it relates to updating Illuminate related Lookup entity definitions.
     */
    public void handleNewBundleLookupEntities(BundleRecord oldBundle, BundleRecord newBundle, Set<String> unsupportedPackIds) {
        // Sorts the old bundle's packs into removed, shared and newly added core sets. Then it
        // uninstalls, handles renames, remaps and installs, in that order.
        logger.info("Handling processing pack migration from bundle version {} to {}", oldBundle.version(), newBundle.version());

        // Pack ids in the new bundle, used to tell which old packs survive the migration.
        final var newBundlePackIds = newBundle.packs().stream().map(ProcessingPackRecord::packId).collect(toSet());

        final var oldBundlePacks = oldBundle.packs();
        // Core ids of the old bundle, used to find core packs that appear only in the new bundle.
        final var oldCorePackIds = oldBundlePacks.stream().filter(ProcessingPackRecord::isCore)
                .map(ProcessingPackRecord::packId)
                .collect(toSet());

        // Previously enabled pack ids that are no longer present in the new bundle
        final var removedPackIds = oldBundlePacks
                .stream()
                // Check enabled pack ids and core pack ids
                .filter(pack -> (pack.enabled() || pack.isCore()) && !newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId).collect(toSet());

        // Previously enabled pack ids that are present in the new bundle
        final var sharedPackIds = oldBundlePacks
                .stream()
                // Check enabled pack ids and core pack ids
                .filter(pack -> (pack.enabled() || pack.isCore()) && newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(toSet());

        // Core processing pack ids that are newly added in the new bundle
        final var newCorePackIds = newBundle.packs()
                .stream()
                .filter(newPack -> newPack.isCore() && !oldCorePackIds.contains(newPack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(toSet());

        // Both contents are needed: removals use the old definitions, while remapping and new
        // installs use the new ones.
        final BundleContent oldBundleContent = this.bundleContentResolver.getBundleContent(oldBundle.version());
        final BundleContent newBundleContent = this.bundleContentResolver.getBundleContent(newBundle.version());

        // Unsupported ids are removed together with the missing ones. Example: old packs a
        // (enabled), b (core), c (disabled); new packs a and d (core). That gives removed {b},
        // shared {a} and new core {d}, while c is ignored. An unsupported id x makes removed {b,
        // x}.
        removedPackIds.addAll(unsupportedPackIds);
        if (!removedPackIds.isEmpty()) {
            logger.info("Removing {} processing packs that no longer exist or are no longer supported in bundle version {}",
                    removedPackIds.size(), newBundle.version());

            // Old bundle content is used because removed packs may have no definition in the new
            // bundle.
            lookupEntityService.uninstallLookupEntities(
                    oldBundleContent.readMetadata(),
                    oldBundleContent.readProcessingContent(),
                    removedPackIds
            );
        }

        // Renamed and removed tables are handled for the shared packs before remapping, so the
        // remap works from the new bundle's table layout.
        lookupEntityService.handleRenamedAndRemovedTables(oldBundleContent, newBundleContent, sharedPackIds);

        logger.info("Remapping {} processing packs that were enabled and shared between the old and new bundle", sharedPackIds.size());

        // Remap all remaining table/data adapters
        lookupEntityService.remapLookupEntities(newBundleContent, sharedPackIds);

        // Only core packs that were not core in the old bundle are installed, since the remap has
        // already covered the shared ones.
        if (!newCorePackIds.isEmpty()) {
            logger.info("Installing new core processing packs");

            try {
                lookupEntityService.installLookupEntities(
                        newBundleContent.readMetadata(),
                        newBundleContent.readProcessingContent(),
                        newCorePackIds
                );
            } catch (org.zennoren.plugins.illuminate.lookup.DuplicateEntityException e) {
                // Wraps the duplicate error. The uninstall and remap steps above have already been
                // applied and are not undone here.
                throw new BundleOperationException("Failed to enable new bundle", e);
            }
        }
    }

    /**
     * Installs the content packs for the given spotlight pack IDs from the active bundle.
     *
     * @param spotlightPackIds a set of spotlight pack IDs.
     */
    public void installContentPacksForSpotlightIds(Set<String> spotlightPackIds, User user) {
        // Works on the currently active bundle, not a given version. A spotlight failure
        // propagates as SpotlightPackInstallationException.
        BundleRecord bundle = bundleService.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        final BundleContent bundleContent = this.bundleContentResolver.getBundleContent(bundle.version());

        installSpotlightPacks(spotlightPackIds, bundle, bundleContent, user);
    }

    public void uninstallContentPacksForSpotlightIds(Set<String> spotlightPackIds) {
        BundleRecord bundle = bundleService.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        // Only enabled records whose id was requested are kept; requested ids that are disabled or
        // unknown are ignored.
        Set<SpotlightPackRecord> spotlightPackRecords = bundle.spotlightPacks().stream()
                .filter(p -> p.enabled() && spotlightPackIds.contains(p.packId()))
                .collect(Collectors.toSet());

        uninstallContentPacksForSpotlights(spotlightPackRecords);
    }

    public void uninstallContentPacksForSpotlights(Set<SpotlightPackRecord> spotlightPackRecords) {
        for (SpotlightPackRecord spotlightPackRecord : spotlightPackRecords) {
            // A record has no content pack id when installSpotlightPacks never stored one, which
            // happens only after a successful install; such records are skipped with a warning.
            if (spotlightPackRecord.contentPackId() == null) {
                logger.warn("Spotlight pack [{}] is missing a content pack id. " +
                        "Skipping content pack uninstallation.", spotlightPackRecord.title());
                continue;
            }
            // Removal is keyed by the stored content pack id, not by the spotlight pack id.
            contentPackInstaller.uninstallAllRevisions(spotlightPackRecord.contentPackId());
        }
    }

    /**
     * Installs each pack file in turn, collecting failures instead of stopping. Failed packs are
     * disabled together at the end and reported in one exception.
     */
    private void installSpotlightPacks(Set<String> spotlightPackIds,
                                       BundleRecord targetBundle,
                                       BundleContent bundleContent,
                                       User user) throws SpotlightPackInstallationException {
        logger.info("Installing enabled spotlight content packs");

        // Keyed by pack path because files are matched back by file name. Collectors.toMap throws
        // IllegalStateException if two selected packs share a path.
        Map<String, SpotlightPackRecord> spotlightPackRecords = targetBundle.spotlightPacks().stream()
                .filter(p -> spotlightPackIds.contains(p.packId()))
                .collect(toMap(SpotlightPackRecord::packPath, Function.identity()));

        // Each returned file's name must equal one of these pack paths; otherwise updatedPack
        // below is null.
        final Set<BundleFile> contentPackFiles = bundleContent.readContentPackFiles(spotlightPackRecords.keySet());
        // Maps a spotlight pack id to a short error text, and is used both to disable the packs
        // and to build the final message.
        Map<String, String> installationErrors = new HashMap<>();

        for (BundleFile file : contentPackFiles) {
            SpotlightPackRecord updatedPack = spotlightPackRecords.get(file.fileName());
            // Stays null until parsing succeeds, which lets the catch block know whether there is
            // a pack id to clean up.
            ContentPackV1 contentPack = null;

            try {
                logger.info("Installing content pack file {}", file.fileName());

                contentPack = contentPackInstaller.contentPackFromStream(new ByteArrayInputStream(file.data()));

                // Unmet constraints skip the pack without trying to install it, and it counts as
                // failed.
                final Set<Constraint> unmetConstraints = contentPackInstaller.getUnmetConstraints(contentPack);

                if (!unmetConstraints.isEmpty()) {
                    final String unmetConstraintsStr = String.join(", ",
                            unmetConstraints.stream().map(Object::toString).toList());

                    logger.warn("Spotlight pack {} has unfulfilled constraints: [{}]. Skipping install.",
                            updatedPack.title(), unmetConstraintsStr);

                    // Produces for example "Title: [c1, c2]." from the pack title and the joined
                    // constraint texts.
                    installationErrors.put(updatedPack.packId(),
                            StringUtils.f("%s: [%s].", updatedPack.title(), unmetConstraintsStr)
                    );

                    continue;
                }

                // The returned installation carries the database content pack id, which is stored
                // so that uninstalling can find it later.
                ContentPackInstallation installationResult = contentPackInstaller.install(
                        contentPack,
                        "Illuminate spotlight pack enabled",
                        user);

                // Keep track of the database contentPackId in the spotlight-pack entry-record of the bundle.
                bundleService.setContentPackIdForSpotlightPack(
                        targetBundle.version(),
                        updatedPack.packId(),
                        installationResult.contentPackId().id());
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                logger.error("Failed to install content pack for spotlight pack {}. {}", updatedPack.packId(), e.getMessage());

                // Clean up any installed revisions of the parsed content pack
                if (contentPack != null) {
                    // Runs whenever parsing succeeded, whether the failure came from install or
                    // from storing the id, and it is keyed by the parsed pack's own id.
                    contentPackInstaller.uninstallAllRevisions(contentPack.id().id());
                }

                // Uses the cause's message when there is one, for example "Title: [cause text]".
                // This text has no trailing period, unlike the constraint message.
                installationErrors.put(updatedPack.packId(),
                        StringUtils.f("%s: [%s]", updatedPack.title(), e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));

            }
        }

        // Only spotlight packs are disabled here; processing packs are passed as an empty set.
        if (!installationErrors.isEmpty()) {
            bundleService.markPacksAsDisabled(
                    targetBundle.version(),
                    Collections.emptySet(),
                    installationErrors.keySet()
            );

            // Error texts are joined with spaces in the map's iteration order, for example "Some
            // Spotlight Packs failed to install. A: [x]. B: [y]".
            throw new SpotlightPackInstallationException(
                    StringUtils.f("Some Spotlight Packs failed to install. %s", String.join(" ", installationErrors.values())));
        }
    }

    /**
     * The mapping update runs before the index set is looked up or created. In a new installation
     * the indices don't exist yet, so the update is marked executed through the index-not-found
     * path, and the new template supplies the mapping.
     */
    @VisibleForTesting
    IndexSetWithMetadata installRequiredIndex(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord, User user, boolean installStream) {
        logger.info("Installing index '{}'", index);
        // May throw an ElasticsearchException other than index-not-found, which stops the
        // installation before any index set is touched.
        installIndexUpdate(index, bundleContent, bundleRecord);
        // Reuses a set with the same lowercase prefix when one exists, otherwise creates and sets
        // up a new one.
        final IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
        // Set to false when streams are defined by the bundle metadata, because the caller creates
        // those streams itself.
        if (installStream) {
            installStream(index, indexSetWithMetadata.getIndexSet(), user);
        }
        logger.info("The index with id '{}' has been successfully installed", index.id());
        return indexSetWithMetadata;
    }

    /**
     * Creates or updates the index sets and streams required by the given processing packs.
     *
     * @param bundle          bundle record
     * @param processingPacks packs whose streams and index sets are set up
     */
    public void updateStreamsWithProcessingPack(BundleRecord bundle, Set<ProcessingPackRecord> processingPacks, User user) {
        // Unlike installBundle, this applies no index mapping updates and rotates nothing, and it
        // uses every pack passed in regardless of its enabled flag.
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();
        if (bundleMetadata.containsStreams()) {
            // Stream ids from all given packs are merged, so a stream needed by several packs is
            // written once.
            Set<String> requiredStreamIds = processingPacks.stream().flatMap(p -> p.requiredStreams().stream()).collect(toSet());
            final List<BundleMetadata.Stream> requiredStreams = bundleMetadata.findStreams(requiredStreamIds);
            final Set<String> requiredIndexIds = requiredStreams.stream().map(BundleMetadata.Stream::indexSet).collect(Collectors.toSet());
            // Maps a bundle index id to its index set, so each stream below can be pointed at its
            // set.
            Map<String, IndexSet> indexSetMap = new HashMap<>();
            bundleMetadata.findIndices(requiredIndexIds)
                    .forEach(idx -> {
                        IndexSetWithMetadata ism = getExistingOrCreateNewIndexSet(idx);
                        indexSetMap.put(idx.id(), ism.getIndexSet());
                    });
            final Map<String, String> existingStreamTitlesToIds = streamTitleToIdMap(requiredStreams);
            // As in installStreamsAndIndexSets, each stream's indexSet must be among the ids found
            // by findIndices.
            requiredStreams.forEach(stream -> createUpdateStream(stream, indexSetMap.get(stream.indexSet()), user, existingStreamTitlesToIds.get(stream.title())));
        } else {
            // Bundles without stream definitions get one stream per required index
            Set<String> indexIds = processingPacks.stream().flatMap(p -> p.requiredIndices().stream()).collect(toSet());
            // One stream per index, matched to an existing stream through its index set in
            // installStream.
            bundleMetadata.findIndices(indexIds)
                    .forEach(index -> {
                        final IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
                        installStream(index, indexSetWithMetadata.getIndexSet(), user);
                    });
        }
    }

    /**
     * Loads every stream and keeps those whose title is required. For example, titles [X, Y] with
     * an existing "X" of id 1 give {X→1}; Y maps to nothing, so a new stream is created for it.
     * Collectors.toMap throws IllegalStateException if two existing streams share a required
     * title.
     */
    private Map<String, String> streamTitleToIdMap(List<BundleMetadata.Stream> streams) {
        final List<String> requiredStreamTitles = streams.stream().map(BundleMetadata.Stream::title).toList();
        return streamService.loadAll().stream()
                .filter(s -> requiredStreamTitles.contains(s.getTitle()))
                .collect(toMap(Stream::getTitle, Persisted::getId));
    }

    private void installIndexUpdate(BundleMetadata.Index index, BundleContent bundleContent, BundleRecord bundleRecord) {
        String updateFileName = index.indexUpdateFile();
        // A wildcard over the prefix, so "foo" becomes "foo*" and the mapping reaches every index
        // of that set.
        String updateFilter = index.indexSetPrefix() + "*";
        // The search version selects which variant of the update file is read.
        SearchVersion esVersion = elasticsearchVersionProvider.get();

        // A missing file name is skipped and not recorded, so the check runs again on the next
        // install.
        if (updateFileName == null) {
            logger.warn("Skipping index update execution for an index with id '{}'. No file specified.", index.id());
            return;
        }
        // Executed file names are stored per bundle record, which makes each update run once per
        // bundle version.
        if (bundleRecord.indexUpdateAlreadyExecuted(updateFileName)) {
            logger.info("Skipping index update execution for an index with id '{}'. Already executed.", index.id());
            return;
        }

        try {
            logger.info("Executing index updates from file '{}', update filter: '{}'. ES version: {}", updateFileName, updateFilter, esVersion);
            final BundleFile updateFile = bundleContent.readIndexUpdate(esVersion, updateFileName);
            final Map<String, Object> updateFileContent = bundleElasticsearchFileContentReader.read(updateFile.data());
            // Applies the parsed update file as the mapping of the "message" type on all matching
            // indices.
            indicesAdapter.updateIndexMapping(updateFilter, "message", updateFileContent);
            // Recorded only after the mapping update succeeded.
            bundleService.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            logger.info("Execution of the index updates have been successful");
        } catch (ElasticsearchException e) {
            // This is OK - if the index does not exist, we don't need to update it here.
            // The template will take care of the default mapping
            if (e instanceof IndexNotFoundException || e.getMessage().contains("index_not_found_exception")) {
                logger.warn(
                        "Skipping update for index [{}/{}], because " +
                                "index set does not exist yet. " +
                                "This is normal for a new Illuminate installation, but if you are upgrading, " +
                                "make sure that the requested updates are reflected in the index template file, " +
                                "so that they are picked up during the following index creation. Error message: {}",
                        index.indexSetTitle(),
                        index.indexSetPrefix(),
                        e.getMessage()
                );

                bundleService.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            } else {
                // Other search errors propagate and stop the installation.
                throw e;
            }
        }
    }

    private IndexSetWithMetadata getExistingOrCreateNewIndexSet(BundleMetadata.Index index) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so "Foo_Bar" always
        // becomes "foo_bar".
        final String indexPrefix = index.indexSetPrefix().toLowerCase(Locale.ROOT);
        logger.info("Setting up an index set. Prefix: {}, title: {}, description: {}", indexPrefix, index.indexSetTitle(), index.indexSetDescription());
        // A found config is turned into an index set and flagged as existing; otherwise a new set
        // is created and flagged as new.
        return getIndexSetConfig(indexPrefix)
                .map(mongoIndexSetFactory::create)
                .map(IndexSet.class::cast)
                .map(is -> new IndexSetWithMetadata(is, false))
                .orElseGet(() -> new IndexSetWithMetadata(createNewIndexSet(index, indexPrefix), true));
    }

    private IndexSet createNewIndexSet(BundleMetadata.Index index, String indexPrefix) {
        logger.info("Creating a new index set. Request: {}", index);
        // Starts from default settings, so only title, description, prefix and template are
        // bundle-specific. The template name is derived from the prefix, for example
        // "foo-template".
        IndexSetConfig indexSetConfig = this.indexSetConfigFactory.createDefault()
                .title(index.indexSetTitle())
                .description(index.indexSetDescription())
                .indexPrefix(indexPrefix)
                .indexTemplateType("illuminate_content")
                .indexTemplateName(indexPrefix + "-template")
                .isRegular(true)
                .build();

        try {

            // A validation violation is thrown inside the try, so the catch below logs it and
            // rethrows it with the violation text as the message.
            indexSetValidator.validate(indexSetConfig)
                    .ifPresent(violation -> {
                        throw new RuntimeException("Invalid index set config! Cause: " + violation.message());
                    });

            // The saved config is used because it carries the stored id that the index set and its
            // streams refer to.
            IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
            IndexSet newIndexSet = mongoIndexSetFactory.create(savedIndexSet);

            // The set is set up before it is returned, so callers receive a set that is ready for
            // streams and rotation.
            newIndexSet.setUp();

            logger.info("Successfully created the index set: {}", newIndexSet);

            return newIndexSet;
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create an index-set - <%s/%s>", index.indexSetTitle(), index.indexSetPrefix());
            logger.error(message, e);
            // Rethrows with the original exception's message; the formatted title and prefix text
            // goes only to the log.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void installStream(BundleMetadata.Index index, IndexSet indexSet, User user) {
        // Streams are matched by index set id here, not by title. If several streams use the set,
        // the first in the list is updated.
        final List<Stream> existingStreams = streamService.loadAllWithIndexSet(indexSet.getConfig().id());
        String existingStreamId = null;
        if (!existingStreams.isEmpty()) {
            existingStreamId = existingStreams.get(0).getId();
        }
        final BundleMetadata.Stream stream = BundleMetadata.Stream.builder()
                .id("unused but required")
                .title(index.streamTitle())
                .description(index.streamDescription())
                .categories(index.streamCategories())
                .indexSet(index.id())
                .build();
        createUpdateStream(stream, indexSet, user, existingStreamId);
    }

    private void createUpdateStream(BundleMetadata.Stream stream, IndexSet indexSet, User user, String id) {
        // A null id means there is no existing stream, so a new ObjectId is generated below.
        final boolean isNew = id == null;
        logger.info("{}. Request: {}, index set config id: {}", isNew ? "Creating new stream" : "Updating existing stream", stream, indexSet.getConfig().id());
        try {
            // All fields are rebuilt on every call, so an update also resets created_at to the
            // current UTC time and creator_user_id to the installing user. A null index set id
            // fails here and is reported as a stream error.
            final ImmutableMap.Builder<String, Object> fieldsBuilder = ImmutableMap.<String, Object>builder()
                    .put("title", stream.title())
                    .put("description", stream.description())
                    .put("disabled", false)
                    .put("created_at", DateTime.now(DateTimeZone.UTC))
                    .put("creator_user_id", user.getName())
                    .put("matching_type", Stream.MatchingType.DEFAULT.name())
                    .put("remove_matches_from_default_stream", true)
                    .put("index_set_id", requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                    .put("is_default_stream", false);

            // Categories are added only when present, because ImmutableMap rejects null values.
            if (stream.categories() != null) {
                fieldsBuilder.put("categories", stream.categories());
            }

            // An id that is not a valid hex ObjectId throws here and ends up in the catch below.
            final ObjectId streamId = isNew ? new ObjectId() : new ObjectId(id);

            // The stream is built with empty collections and tied to the given index set.
            Stream streamToSave = new StreamImpl(streamId, fieldsBuilder.build(), Collections.emptyList(), Collections.emptySet(), indexSet);

            if (isNew) {
                // save new stream and grants for installing user
                streamService.saveWithRulesAndOwnership(streamToSave, Collections.emptySet(), user);
            } else {
                streamService.save(streamToSave);
                // update ownership if needed
                if (!user.isLocalAdmin()) {
                    GRN installingUserGrn = GRNTypes.USER.newGRNBuilder().entity(user.getId()).build();
                    dbGrantService.ensure(installingUserGrn, Capability.OWN, GRNTypes.STREAM.toGRN(streamId.toHexString()), user.getName());
                }
            }

            logger.info("Successfully {} the stream: <{}/{}>", isNew ? "created" : "updated", streamToSave.getId(), streamToSave.getTitle());
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create a stream <%s/%s>!", stream.title(), stream.description());
            logger.error(message, e);
            // Wraps any failure with the stream's title and description, which ends the calling
            // installation step.
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Accepts both current records with the illuminate_content template type and older records
     * where the type or the regular flag is absent, but only with the exact lowercase prefix.
     */
    private Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        // newer installations will have the illuminate_content template assigned to their index set config,
        // while older installations simply have a null value for the index_template_type in the mongoDB record.
        final Bson query = and(
                or(
                        eq("index_template_type", Optional.of("illuminate_content")),
                        eq("index_template_type", Optional.empty())
                ),
                eq("index_prefix", indexPrefix),
                or(
                        eq("regular", Optional.of(true)),
                        eq("regular", Optional.empty())
                ));
        // findOne returns a single config, so only one record is considered even if several match.
        Optional<IndexSetConfig> indexSetConfig = indexSetService.findOne(query);
        // if we found a record where IndexTemplateType is empty AND the record is assumed to be a legacy Illuminate record
        // (by virtue of the index prefix and regular settings) we will update the index set config template type so that it's a proper illuminate_content set
        if (indexSetConfig.isPresent()) {
            // An empty template type marks a legacy record that matched on its prefix alone.
            boolean templateTypeNotSet = indexSetConfig.get().indexTemplateType().isEmpty();
            if (templateTypeNotSet) {
                logger.info("Previous Illuminate index template found [{}/{}]. Setting new [{}] type.",
                        indexSetConfig.get().title(), indexSetConfig.get().indexPrefix(), "illuminate_content");
                // Upgrades the legacy record in place, also setting regular to true, so later
                // queries match it on the first branch.
                var updatedIndexSetConfig = indexSetConfig.get().toBuilder().indexTemplateType("illuminate_content").isRegular(true).build();
                // The saved config is returned so the caller builds the index set from the
                // upgraded record.
                return Optional.of(indexSetService.save(updatedIndexSetConfig));
            }
        }
        return indexSetConfig;
    }

    /**
     * Carries the inputs of installBundle; the sets and the user are stored as given.
     */
    public static class InstallationRequest {
        private final String bundleVersion;
        private final Set<String> processingPackIds;
        private final Set<String> spotlightPackIds;
        private final InstallTask.InstallStatus status;
        private final User user;

        public InstallationRequest(String bundleVersion,
                                   Set<String> processingPackIds,
                                   Set<String> spotlightPackIds,
                                   InstallTask.InstallStatus status,
                                   User user) {
            this.bundleVersion = bundleVersion;
            this.processingPackIds = processingPackIds;
            this.spotlightPackIds = spotlightPackIds;
            this.status = status;
            this.user = user;
        }

        public String getBundleVersion() {
            return bundleVersion;
        }

        public Set<String> getProcessingPackIds() {
            return processingPackIds;
        }

        public Set<String> getSpotlightPackIds() {
            return spotlightPackIds;
        }

        public InstallTask.InstallStatus getStatus() {
            return status;
        }

        public User getUser() {
            return user;
        }

        @Override
        public String toString() {
            // Reads the user's name, so the user must be non-null for logging the request to work.
            // The status is left out.
            return MoreObjects.toStringHelper(this)
                    .add("bundleVersion", bundleVersion)
                    .add("processingPackIds", processingPackIds)
                    .add("spotlightPackIds", spotlightPackIds)
                    .add("user", user.getName())
                    .toString();
        }
    }

    /**
     * Pairs an index set with whether this call created it, which installBundle uses to choose the
     * sets to rotate.
     */
    private static class IndexSetWithMetadata {
        private final IndexSet indexSet;
        /**
         * True only when createNewIndexSet made the set; found and upgraded sets are false.
         */
        private final boolean isNewlyCreated;


        public IndexSetWithMetadata(IndexSet indexSet, boolean isNewlyCreated) {
            this.indexSet = indexSet;
            this.isNewlyCreated = isNewlyCreated;
        }

        public IndexSet getIndexSet() {
            return indexSet;
        }

        public boolean isNewlyCreated() {
            return isNewlyCreated;
        }
    }
}
