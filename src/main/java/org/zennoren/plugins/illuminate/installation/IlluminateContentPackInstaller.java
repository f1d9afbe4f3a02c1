package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.database.users.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the content packs of spotlight packs through the server's content pack installer: reads a pack, checks
 * its constraints against the running server, replaces earlier installations of the same pack (keeping the
 * preserved fields of their entities) and removes packs again.
 */
public class IlluminateContentPackInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateContentPackInstaller.class);

    private final ContentPackService contentPackService;
    private final PreservedEntityService preservedEntityService;
    private final ObjectMapper objectMapper;

    @Inject
    public IlluminateContentPackInstaller(ContentPackService contentPackService,
                                          PreservedEntityService preservedEntityService,
                                          ObjectMapper objectMapper) {
        this.contentPackService = contentPackService;
        this.preservedEntityService = preservedEntityService;
        this.objectMapper = objectMapper;
    }

    /** Reads a content pack from its JSON. */
    public ContentPackV1 contentPackFromStream(InputStream inputStream) {
        try (InputStream stream = inputStream) {
            return objectMapper.readValue(stream, ContentPackV1.class);
        } catch (IOException e) {
            throw new ContentPackException("Cannot read the content pack: " + e.getMessage());
        }
    }

    /**
     * The constraints of the pack's entities that this server does not meet: a server version constraint higher
     * than the running version, and any constraint of a kind this server cannot check.
     */
    public Set<Constraint> getUnmetConstraints(ContentPackV1 contentPack) {
        final Set<Constraint> unmet = new LinkedHashSet<>();
        for (Entity entity : contentPack.entities()) {
            if (entity instanceof EntityV1 entityV1 && entityV1.constraints() != null) {
                entityV1.constraints().stream()
                        .filter(Objects::nonNull)
                        .filter(constraint -> !isMet(constraint))
                        .forEach(unmet::add);
            }
        }
        return unmet;
    }

    private static boolean isMet(Constraint constraint) {
        if (constraint instanceof GraylogVersionConstraint versionConstraint) {
            final Version required = versionConstraint.version();
            return required == null || required.getVersion().compareTo(Version.CURRENT_CLASSPATH.getVersion()) <= 0;
        }
        return false;
    }

    /**
     * Uninstalls every earlier installation of the same pack, stores and installs this revision, then carries the
     * preserved fields and grants of the replaced entities over to the new ones.
     */
    public ContentPackInstallation install(ContentPackV1 contentPack, String comment, User user) {
        final ModelId contentPackId = contentPack.id();
        final List<ContentPackUninstallation> uninstallations = new ArrayList<>();
        for (ContentPackInstallation previous : contentPackService.findInstallations(contentPackId)) {
            LOG.info("Uninstalling revision {} of content pack {} before installing revision {}",
                    previous.contentPackRevision(), contentPackId.id(), contentPack.revision());
            uninstallations.add(contentPackService.uninstallContentPack(previous));
        }
        contentPackService.deleteAllRevisions(contentPackId);
        contentPackService.insert(contentPack);

        final ContentPackInstallation installation = contentPackService.installContentPack(contentPack, Map.of(), comment, user.getName());
        if (!uninstallations.isEmpty()) {
            preservedEntityService.handlePreservedFields(installation, uninstallations);
        }
        return installation;
    }

    /** Uninstalls every installation of the pack and deletes all its stored revisions. */
    public void uninstallAllRevisions(String contentPackId) {
        final ModelId id = ModelId.of(contentPackId);
        for (ContentPackInstallation installation : contentPackService.findInstallations(id)) {
            contentPackService.uninstallContentPack(installation);
        }
        contentPackService.deleteAllRevisions(id);
    }
}
