/*
 * Builds the search index template for one index set from the Illuminate bundle chosen by the
 * installation status: the bundle being installed while an install runs, else the active bundle.
 * create finds the bundle index whose prefix matches the index set and checks that some enabled or
 * in-install pack depends on it. It then reads the template file for the search version, parses it
 * to a nested map and can overlay a fixed message-id mapping. When no template should be applied,
 * it throws IgnoreIndexTemplate, built by one helper so that every skip carries the index set's
 * prefix, template name and type.
 */
package org.zennoren.plugins.illuminate.installation;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.util.NestedMapMerger;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminateIndexTemplateProvider implements IndexTemplateProvider<IlluminateIndexTemplate> {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Nested map in the same shape as a template's mappings section: gl2_message_id becomes a
     * keyword and gl2_second_sort_field an alias pointing at it. It is used only when
     * applyTemplateMappingFix is true.
     */
    private static final Map<String, Object> GL2_MESSAGE_ID_MAPPING_FIX = Map.of(
            "mappings", Map.of(
                    "properties", Map.of(
                            "gl2_message_id", Map.of(
                                    "type", "keyword"
                            ),
                            "gl2_second_sort_field", Map.of(
                                    "type", "alias",
                                    "path", "gl2_message_id"
                            )
                    )));

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final IlluminateInstallerService installerService;
    /**
     * Injected under the name illuminate_apply_template_mapping_fix; it decides whether create
     * merges GL2_MESSAGE_ID_MAPPING_FIX into the parsed template.
     */
    private final boolean applyTemplateMappingFix;

    @Inject
    public IlluminateIndexTemplateProvider(BundleService bundleService,
                                           BundleContentResolver bundleContentResolver,
                                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                                           IlluminateInstallerService installerService,
                                           @Named("illuminate_apply_template_mapping_fix") boolean applyTemplateMappingFix) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.installerService = installerService;
        this.applyTemplateMappingFix = applyTemplateMappingFix;
    }

    /**
     * Steps run in order: pick the bundle, match the index, test pack demand, read the file, parse
     * it, then optionally merge. A missing bundle, index or requiring pack throws
     * IgnoreIndexTemplate. A missing template file throws ElasticsearchException instead.
     */
    @Override
    @Nonnull
    public IlluminateIndexTemplate create(@Nonnull SearchVersion elasticsearchVersion, @Nonnull IndexSetConfig indexSetConfig) throws IgnoreIndexTemplate {
        final IlluminateInstallationStatus installStatus = installerService.getStatus();
        final BundleRecord bundle;
        // The status is read once, so the bundle choice here and packsBeingInstalled below agree
        // even if the installation state changes during the call.
        if (installStatus.installInProgress()) {
            // When an installation is in progress, we use the bundle that is being installed.
            final var version = installStatus.illuminateVersion();
            bundle = bundleService.readOneByVersion(version)
                    .orElseThrow(() -> buildIgnoreIndexTemplateException(
                            "No bundle version '" + version + "' has been found in the system!", indexSetConfig));
        } else {
            // Else, we fall back to the bundle that is currently active.
            bundle = bundleService.getActiveBundle()
                    .orElseThrow(() -> buildIgnoreIndexTemplateException(
                            "No active bundle has been found in the system!", indexSetConfig));
        }

        // The prefix is compared with equalsIgnoreCase, so "Illuminate" matches a bundle index
        // declared as "illuminate"; if several indices match, findFirst takes the first in
        // metadata order.
        final var indexSetPrefix = indexSetConfig.indexPrefix();
        LOG.debug("Building an index template for bundle version '{}' and index set prefix '{}'. ES version: {}", bundle.version(), indexSetPrefix, elasticsearchVersion);

        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();
        final BundleMetadata.Index targetIndex = bundleMetadata.indices().stream()
                .filter(idx -> indexSetPrefix.equalsIgnoreCase(idx.indexSetPrefix())).findFirst()
                .orElseThrow(
                        () -> buildIgnoreIndexTemplateException(
                                StringUtils.f("No index with index prefix '%s' has been found within bundle version '%s'!",
                                        indexSetPrefix,
                                        bundle.version()),
                                indexSetConfig));
        LOG.debug("Index resolved from the bundle metadata: {}", targetIndex);

        // Get the set of pack titles being installed. If there is no installation in progress, the set is empty
        final var packsBeingInstalled = installStatus.installInProgress() ? installStatus.packTitles() : Set.<String>of();

        // Create a map from stream ID to index ID. This will let us determine whether the pack in question depends on ANY stream in this index
        final var streamIdToIndexId = bundleMetadata.streams().stream().collect(Collectors.toMap(BundleMetadata.Stream::id, BundleMetadata.Stream::indexSet));

        // This BiPredicate tests whether a processing pack requires an index by id
        // If requiredIndices is populated, it checks that list
        // Otherwise, if requiredStreams is populated, it looks up the indexId of that stream and uses that.
        final BiPredicate<ProcessingPackRecord, String> packRequiresIndex = (p, indexId) -> {
            // A non-empty requiredIndices list decides alone and requiredStreams is then ignored.
            // For example, a pack with requiredIndices [a] and a stream on index b does not
            // require b.
            if (p.requiredIndices() != null && !p.requiredIndices().isEmpty()) {
                return p.requiredIndices().contains(indexId);
            }
            if (p.requiredStreams() != null && !p.requiredStreams().isEmpty()) {
                // Each stream id is mapped to its index through streamIdToIndexId. An id missing
                // from the bundle metadata yields null, which never equals indexId, so such a
                // stream counts as no dependency.
                return p.requiredStreams().stream().anyMatch(streamId -> indexId.equals(streamIdToIndexId.get(streamId)));
            }
            return false;
        };

        // A pack counts when it is enabled or its title is in the set being installed. For
        // example, a disabled pack named "X" still counts during an install whose packTitles
        // contain "X", provided it requires this index.
        final boolean hasNoEnabledPacksRequiringIndex = bundle.packs().stream()
                .noneMatch(p -> (p.enabled() || packsBeingInstalled.contains(p.title())) && packRequiresIndex.test(p, targetIndex.id()));

        // With no such pack, the template is skipped through IgnoreIndexTemplate rather than left
        // empty.
        if (hasNoEnabledPacksRequiringIndex) {
            throw buildIgnoreIndexTemplateException(
                    StringUtils.f("No enabled pack requires index with prefix '%s'", indexSetPrefix),
                    indexSetConfig);
        }

        // The template file is chosen by both the search version and the index's template file
        // name, so one bundle can carry different files for each search version.
        final BundleFile indexTemplateFile = bundleContent
                .readIndexTemplate(elasticsearchVersion, targetIndex.indexSetTemplateFile());

        // A null here means the metadata names a file the bundle lacks for this version. That is
        // raised as ElasticsearchException, not as a skip.
        if (indexTemplateFile == null) {
            throw new ElasticsearchException(
                    StringUtils.f("Failed to find Illuminate index template [%s] for version [%s] in bundle.",
                            targetIndex.indexSetTemplateFile(), elasticsearchVersion)
            );
        }

        LOG.debug("Extracted the index template from '{}'", targetIndex.indexSetTitle());

        // read turns the raw file data into a nested map so that it can be merged with another map
        // and wrapped.
        Map<String, Object> template = bundleElasticsearchFileContentReader.read(indexTemplateFile.data());
        if (applyTemplateMappingFix) {
            // The merge result replaces template. Without the flag, the parsed file is returned as
            // it is.
            template = NestedMapMerger.mergeMaps(template, GL2_MESSAGE_ID_MAPPING_FIX);
        }
        return new IlluminateIndexTemplate(template);
    }

    /**
     * The first argument passed is always true. The template type is passed as null when the index
     * set has none.
     */
    private IgnoreIndexTemplate buildIgnoreIndexTemplateException(@Nonnull String message,
                                                                  @Nonnull IndexSetConfig indexSetConfig) {
        return new IgnoreIndexTemplate(
                true,
                message,
                indexSetConfig.indexPrefix(),
                indexSetConfig.indexTemplateName(),
                indexSetConfig.indexTemplateType().orElse(null));
    }
}
