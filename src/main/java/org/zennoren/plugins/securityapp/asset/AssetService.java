/*
 * Manages stored security assets of machine and user types: paged listing, single reads, creation,
 * edits, bulk category changes, imports, deletion, revision history and point-in-time lookups, and
 * recalculation of vulnerability factors after scan results are cleared. Every create or edit
 * trims the name, runs type-specific validation and a priority check, and rejects the asset with
 * one combined BadRequestException message. Edits copy the revision, creation date and risk fields
 * from the stored asset, save through saveAndPostEvent, and then store the previous version as a
 * history revision. Reads turn stored DTOs into AssetResponse objects through the factory
 * registered for the asset's detail type.
 */
package org.zennoren.plugins.securityapp.asset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetFilterOptions;
import org.zennoren.plugins.securityapp.asset.model.AssetIdAndName;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.asset.model.Category;
import org.zennoren.plugins.securityapp.asset.model.DBAssetHistoryService;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBCategoryService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.VulnerabilityFactorCalculator;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Strings.isNullOrEmpty;
import static org.graylog2.shared.utilities.ExceptionUtils.formatMessageCause;
import static org.graylog2.shared.utilities.StringUtils.f;

public class AssetService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetService.class);
    /**
     * Six pairs of hex digits, where each of the first five pairs may be followed by ':' or '-',
     * and separators may be mixed or left out. For example "00:1a-2B3c:4d:5E" and "001A2B3C4D5E"
     * both match, but a string of five pairs does not.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}([0-9A-Fa-f]{2})$");
    private static final InetAddressValidator INET_ADDRESS_VALIDATOR = InetAddressValidator.getInstance();

    private final DBAssetService dbAssetService;
    private final DBAssetHistoryService dbAssetHistoryService;
    private final DBPriorityService dbPriorityService;
    private final DBCategoryService dbCategoryService;
    /**
     * Keyed by the detail type string that validateAsset and toAssetResponse read from
     * dto.details().type(); validateAsset names "machine" and "user".
     */
    private final Map<String, Asset.Factory> assetFactories;

    @Inject
    public AssetService(DBAssetService dbAssetService,
                        DBAssetHistoryService dbAssetHistoryService,
                        DBPriorityService dbPriorityService,
                        DBCategoryService dbCategoryService,
                        Map<String, Asset.Factory> assetFactories) {
        this.dbAssetService = dbAssetService;
        this.dbAssetHistoryService = dbAssetHistoryService;
        this.dbPriorityService = dbPriorityService;
        this.dbCategoryService = dbCategoryService;
        this.assetFactories = assetFactories;
    }

    public PaginatedResponse<AssetResponse> findPaginated(String query, int page, int perPage, SortOrder order, String sort, Predicate<AssetDto> filter) {
        // The predicate goes to the database service together with the query, so filtering happens
        // before the page is built here.
        PaginatedList<AssetDto> paginatedList = dbAssetService.findPaginated(query, page, perPage, order.toBsonSort(sort), filter);
        List<AssetResponse> listItems = paginatedList.delegate().stream().map(this::toAssetResponse).collect(Collectors.toList());
        // The page is rebuilt around the converted items with the stored total and the caller's
        // page numbers, and a missing grand total is reported as 0.
        PaginatedList<AssetResponse> paginatedListItems = new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("assets", paginatedListItems);
    }

    public PaginatedResponse<AssetIdAndName> findPaginatedLabels(String query, int page, int perPage, SortOrder order, String sort) {
        //By default, search by name only
        if(!query.startsWith("name:")) {
            query = "name:" + query;
        }
        PaginatedList<AssetIdAndName> paginatedList = dbAssetService.findPaginatedLabels(query, page, perPage, order.toBsonSort(sort));
        return PaginatedResponse.create("assets", paginatedList);
    }

    public AssetResponse getAsset(String id) {
        final AssetDto assetDto = dbAssetService.get(id).orElseThrow(() -> new NotFoundException("No such asset."));
        return toAssetResponse(assetDto);
    }

    public AssetDto update(String id, AssetDto assetDto, boolean updateScanFactor) {
        // Fails with NotFoundException naming the id before any validation runs.
        final AssetDto existingAssetDto = dbAssetService.get(id).orElseThrow(() -> new NotFoundException(f("Unable to find asset with ID [%s] to edit.", id)));
        return update(id, assetDto, existingAssetDto, updateScanFactor);
    }

    /**
     * Precondition: existingAssetDto must be the stored version of id, because its revision, risk
     * fields, import data and name are carried into the saved result and it becomes the history
     * entry.
     */
    public AssetDto update(String id, AssetDto assetDto, AssetDto existingAssetDto, boolean updateScanFactor) {
        // The name is trimmed before validation, so a name of only spaces becomes empty and fails
        // the blank-name check; the trimmed name is the one that gets saved.
        assetDto = assetDto.toBuilder().name(assetDto.name().trim()).build();

        final List<String> validationErrors = validateAsset(assetDto);
        // Priority is checked even when validateAsset already found errors, so one message lists
        // every problem. A null priority keeps the stored value and 0 clears it.
        final Integer validatedPriority = getValidatedPriorityValue(assetDto.priority(), existingAssetDto.priority(), validationErrors);
        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(f("Failed to edit asset. %s", String.join(", ", validationErrors)));
        }
        // Revision continues from the stored one, so stored revision 3 is saved as 4. Creation
        // date and all risk fields come from the stored asset, so the caller's values for them are
        // ignored.
        var builder = assetDto.toBuilder()
                .revision(existingAssetDto.revision() + 1)
                .revisionDate(DateTime.now(DateTimeZone.UTC))
                .createdAt(existingAssetDto.createdAt())
                .riskScore(existingAssetDto.riskScore())
                .normalizedRiskScore(existingAssetDto.normalizedRiskScore())
                .highestRiskScore(existingAssetDto.highestRiskScore())
                .riskEventDefinitionIds(existingAssetDto.riskEventDefinitionIds());
        // With updateScanFactor false the stored factor is kept; with true the incoming DTO's
        // factor is saved as given.
        if (!updateScanFactor) {
            builder.vulnerabilityFactor(existingAssetDto.vulnerabilityFactor());
        }

        assetDto = builder.build();
        existingAssetDto = existingAssetDto.toBuilder().originalId(id).build(); // sets the orig_id in the history for the previous version of this asset
        if (assetDto.category() != null) {
            addNewCategories(assetDto.category());
        }

        //Ignore name changes for assets imported from other systems, just keep the existing name
        if (existingAssetDto.importedFrom() != null) {
            assetDto = assetDto.toBuilder().name(existingAssetDto.name()).build();
        }

        AssetDto updatedAsset;
        try {
            // Import source, id, dn and source asset id are always taken from the stored asset, so
            // an edit cannot move an asset to another id or detach it from its import.
            updatedAsset = dbAssetService.saveAndPostEvent(assetDto.toBuilder().importedFrom(existingAssetDto.importedFrom()).id(id).dn(existingAssetDto.dn()).sourceAssetId(existingAssetDto.sourceAssetId()).priority(validatedPriority).build());
        } catch (MongoException e) {
            throw e;
        }

        // History is written only after the save returns, so a save that throws leaves no new
        // history revision.
        dbAssetHistoryService.saveAssetRevision(existingAssetDto);
        return updatedAsset;
    }

    /**
     * Returns one error message for each id that failed; an empty list means every asset was
     * updated. Duplicate categories in the input collapse into one.
     */
    public List<String> bulkAddCategories(List<String> ids, List<String> categories) {
        final Set<String> categorySet = new HashSet<>(categories);
        final List<String> errors = new ArrayList<>();

        for (String id : ids) {
            try {
                AssetDto existingAssetDto = dbAssetService.get(id).orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));

                // categories of one asset must not carry over to the next one
                final Set<String> assetCategories = new HashSet<>(categorySet);
                if (existingAssetDto.category() != null) {
                    // Union of new and existing categories: an asset with [a, b] given [b, c] ends
                    // up with a, b and c, in no fixed order because a HashSet collects them.
                    assetCategories.addAll(existingAssetDto.category());
                }
                final AssetDto updatedAssetDto = existingAssetDto.toBuilder().category(new ArrayList<>(assetCategories)).build();
                // Goes through the full update, so each asset is validated, gets a new revision
                // and a history entry, and keeps its vulnerability factor.
                update(id, updatedAssetDto, existingAssetDto, false);
            } catch (Exception e) {
                // Any failure, including a missing asset or failed validation, is recorded and the
                // loop moves on to the next id.
                errors.add(e.getMessage());
            }
        }

        return errors;
    }

    public AssetDto createAsset(AssetDto assetDto) {
        assetDto = assetDto.toBuilder().name(assetDto.name().trim()).build();
        // Errors are collected here but not thrown until the priority has been checked as well.
        List<String> validationErrors = validateAsset(assetDto);

        // A new asset always starts at revision 1 with the current UTC time.
        assetDto = assetDto.toBuilder().revision(1).revisionDate(DateTime.now(DateTimeZone.UTC)).build();
        if (assetDto.priority() != null) {
            // Only a supplied priority is checked; with no stored value, 0 resolves to null and an
            // unknown value adds an error.
            final Integer priority = getValidatedPriorityValue(assetDto.priority(), null, validationErrors);
            assetDto = assetDto.toBuilder().priority(priority).build();
        }

        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(f("Failed to create asset. %s", String.join(", ", validationErrors)));
        }

        // Categories are created only after validation passes, so a rejected asset adds none.
        if (assetDto.category() != null) {
            addNewCategories(assetDto.category());
        }

        try {
            return dbAssetService.saveAndPostEvent(assetDto);
        } catch (MongoException e) {
            throw e;
        }
    }

    /**
     * A DTO with an id goes through update, so an id that is not stored becomes a recorded error;
     * a DTO without an id is created. Each failure is logged and collected while the rest
     * continue.
     */
    public AssetImportResult saveImportedAssets(List<AssetDto> assetDtos, boolean updateScanFactor) {
        List<String> errors = new ArrayList<>();
        List<AssetDto> importedAssets = new ArrayList<>();
        for (AssetDto assetDto : assetDtos) {
            try {
                if (assetDto.id() != null) {
                    importedAssets.add(update(assetDto.id(), assetDto, updateScanFactor));
                } else {
                    importedAssets.add(createAsset(assetDto));
                }
            } catch (Exception e) {
                String error = f("Failed to save asset [%s]: [%s]", assetDto.name(), formatMessageCause(e));
                errors.add(error);
                LOG.warn(error, e);
            }
        }
        // For example, three saved and one failed gives "Saved [3] Assets with [1] errors".
        return AssetImportResult.createSuccess(f("Saved [%s] Assets with [%s] errors", importedAssets.size(), errors.size()), importedAssets, errors);
    }

    public void delete(String id) {
        dbAssetService.deleteAndPostEvent(id);
    }

    public Stream<String> streamWithCategory(String category) {
        return dbAssetService.streamWithCategory(category).map(AssetDto::id);
    }

    public void updateCategory(String assetId, String oldValue, String newValue) {
        // Unlike update, this saves with save, with no event, validation, revision increase or
        // history entry.
        final AssetDto assetDto = dbAssetService.get(assetId).orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        final List<String> categories = assetDto.category() != null ? assetDto.category() : new ArrayList<>();
        // List.remove removes only the first matching entry. A null newValue turns this into a
        // plain removal, and a missing oldValue just appends the new value.
        categories.remove(oldValue);
        if (newValue != null) {
            categories.add(newValue);
        }
        dbAssetService.save(assetDto.toBuilder().category(categories).build());
    }

    public Stream<String> streamIdsWithPriority(Integer value) {
        return dbAssetService.streamWithPriority(value).map(AssetDto::id);
    }

    public List<String> updatePriority(String assetId, Integer priority) {
        // Returns validation errors. The asset is saved only when there are none, and it is saved
        // without a history entry or revision increase.
        AssetDto assetDto = dbAssetService.get(assetId).orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        List<String> errors = new ArrayList<>();
        final Integer newPriority = getValidatedPriorityValue(priority, assetDto.priority(), errors);
        if (errors.isEmpty()) {
            assetDto = assetDto.toBuilder().priority(newPriority).build();
            dbAssetService.save(assetDto);
        }
        return errors;
    }

    public Optional<AssetDto> getWithName(String name) {
        return dbAssetService.getWithName(name);
    }

    public PaginatedResponse<AssetResponse> getAssetHistory(String id, int page, int perPage, SortOrder order) {
        // orig_id is the field that update stamps on each stored previous version, so this lists
        // past versions of the asset ordered by rev_date.
        final String query = "orig_id:" + id;
        final PaginatedList<AssetDto> dtoList = dbAssetHistoryService.findPaginated(query, page, perPage, order, "rev_date", null);
        final List<AssetResponse> listItems = dtoList.delegate().stream().map(this::toAssetResponse).collect(Collectors.toList());
        final PaginatedList<AssetResponse> paginatedListItems = new PaginatedList<>(listItems, dtoList.pagination().total(), page, perPage, dtoList.grandTotal().orElse(0L));
        return PaginatedResponse.create("asset_history", paginatedListItems);
    }

    public AssetResponse getAssetRevision(String id, Integer revision) {
        // A missing revision is reported as BadRequestException, not NotFoundException.
        AssetDto dto = dbAssetHistoryService.getRevision(id, revision).orElseThrow(() -> new BadRequestException("No such asset revision"));
        return toAssetResponse(dto);
    }

    /**
     * Returns the version of the asset that was in effect at date, or null when the asset did not
     * yet exist then. The loop below relies on revisions arriving oldest first.
     */
    public AssetResponse getAssetOnDay(String id, DateTime date) {
        AssetDto currentAsset = dbAssetService.get(id).orElse(null);

        List<AssetDto> allRevisions;
        // try-with-resources closes the database stream once it has been collected into a list.
        try (var stream = dbAssetHistoryService.streamAllOrderedRevisions(id)) {
            allRevisions = stream.toList();
        }
        // With no history only the current asset can answer: it is returned if it was saved before
        // date, otherwise null. With no current asset either, the request fails.
        if (allRevisions.isEmpty()) {
            if (currentAsset == null) {
                throw new BadRequestException("No such asset");
            }
            if (currentAsset.revisionDate().isBefore(date)) {
                return toAssetResponse(currentAsset);
            }
            return null;
        }

        AssetDto revisionOnDate = allRevisions.get(0);
        // The oldest revision is later than date, so the asset did not exist yet.
        if (revisionOnDate.revisionDate().isAfter(date)) {
            return null;
        }
        // Walks forward until a revision at or after date appears. With revisions dated day 1, 5
        // and 9 and date day 7, day 5 is kept and day 9 stops the loop, returning day 5. A
        // revision dated exactly at date also stops it.
        for (int i = 1; i < allRevisions.size(); ++i) {
            AssetDto rev = allRevisions.get(i);
            if (!rev.revisionDate().isBefore(date.toInstant())) {
                return toAssetResponse(revisionOnDate);
            }
            revisionOnDate = rev;
        }
        // Every stored revision is older than the date, so the current asset answers if it is too.
        return toAssetResponse(currentAsset != null && currentAsset.revisionDate().isBefore(date) ? currentAsset : revisionOnDate);
    }

    public Stream<AssetDto> streamAllByIdField(Set<String> ids) {
        // Ids go through AssetUtils.parseValidAssetIds before the _id query.
        return dbAssetService.streamAllByIdField("_id", AssetUtils.parseValidAssetIds(ids));
    }

    /**
     * An empty scanIds set clears every result of the scanner. The assets holding entries of the
     * scanner are taken first, and their factors are recalculated afterwards so they reflect only
     * the remaining entries, also for an asset that lost its last entry of the scanner.
     */
    public long clearVulnerabilities(String scannerId, Set<String> scanIds) {
        // Collected into a Set, so each asset is recalculated once however many scanner entries it
        // held.
        final Set<String> assetIds = dbAssetService.getAllByAssetField("vulnerabilities.scanner_id", scannerId).stream()
                .map(AssetDto::id).collect(Collectors.toSet());
        long updateCount;
        if (!scanIds.isEmpty()) {
            // delete single scan results
            updateCount = dbAssetService.clearVulnerabilities(scannerId, scanIds);
        } else {
            // delete all scan results of scanner
            updateCount = dbAssetService.clearVulnerabilities(scannerId);
        }
        recalculateVulnerabilityFactors(assetIds);

        // This is the count reported by the clear call, not the number of assets recalculated.
        return updateCount;
    }

    public long deleteByImportedFrom(String importId) {
        return dbAssetService.deleteByImportedFrom(importId);
    }

    /**
     * Recomputes factors for the given assets and writes them in one bulk update.
     */
    private void recalculateVulnerabilityFactors(Set<String> assetIds) {
        // Assets are read again after the clear, so the calculator sees only the vulnerabilities
        // that remain.
        List<AssetDto> assetsToRecalculate = streamAllByIdField(assetIds).toList();
        Set<DBAssetService.VulnerabilityFactorUpdate> updates = assetsToRecalculate.stream()
                .map(asset -> new DBAssetService.VulnerabilityFactorUpdate(asset.id(), VulnerabilityFactorCalculator.calculateForAsset(asset)))
                .collect(Collectors.toSet());
        dbAssetService.bulkSetVulnerabilityFactors(updates);
    }

    @VisibleForTesting
    List<String> validateAsset(AssetDto assetDto) {
        // A blank name returns that single error and skips the type checks. Every return is a
        // mutable ArrayList because callers then add priority errors to it.
        if (assetDto.name().isEmpty()) {
            return new ArrayList<>(List.of("Asset name cannot be blank"));
        }
        final String assetType = assetDto.details().type();
        final Asset.Factory factory = assetFactories.get(assetDto.details().type());
        // Only "machine" and "user" are validated; the factory result is cast to the matching
        // model. Any other type gets a single "Unsupported asset type" error.
        if ("machine".equals(assetType)) {
            return validateMachineAsset((MachineAsset) factory.create(assetDto));
        } else if ("user".equals(assetType)) {
            return validateUserAsset((UserAsset) factory.create(assetDto));
        }
        return new ArrayList<>(List.of(f("Unsupported asset type '%s'", assetType)));
    }

    private List<String> validateMachineAsset(MachineAsset asset) {
        MachineAsset.Details details = asset.getAssetDetails();

        List<String> errors = new ArrayList<>();
        // At least one hostname, IP or MAC is required. Format checks run only when that holds,
        // and each bad entry adds its own error.
        if (listIsNullOrEmpty(details.hostnames()) && listIsNullOrEmpty(details.ipAddresses()) && listIsNullOrEmpty(details.macAddresses())) {
            errors.add("Asset must either have a hostname, IP address, or MAC address.");
        } else {
            if (!listIsNullOrEmpty(details.ipAddresses())) {
                for (String ip : details.ipAddresses()) {
                    if (!isValidIp(ip)) {
                        errors.add(f("'%s' is not a valid IP address", ip));
                    }
                }
            }
            if (!listIsNullOrEmpty(details.hostnames())) {
                for (String hostname : details.hostnames()) {
                    if (isNullOrHasWhitespace(hostname)) {
                        errors.add(f("'%s' is not a valid hostname", hostname));
                    }
                }
            }
            if (!listIsNullOrEmpty(details.macAddresses())) {
                for (String mac : details.macAddresses()) {
                    if (!isValidMac(mac)) {
                        errors.add(f("'%s' is not a valid MAC address", mac));
                    }
                }
            }
        }
        return errors;
    }

    private List<String> validateUserAsset(UserAsset asset) {
        UserAsset.Details details = asset.getAssetDetails();

        List<String> errors = new ArrayList<>();
        // A missing username is reported, and the email and user id checks still run, so every
        // problem appears together.
        if (listIsNullOrEmpty(details.usernames())) {
            errors.add("User Asset must have at least one username");
        }
        if (!listIsNullOrEmpty(details.emailAddresses())) {
            for (String email : details.emailAddresses()) {
                if (!isValidEmail(email)) {
                    errors.add(f("'%s' is not a valid email address", email));
                }
            }
        }
        if (!listIsNullOrEmpty(details.usernames())) {
            for (String username : details.usernames()) {
                if (isNullOrHasWhitespace(username)) {
                    errors.add(f("'%s' is not a valid username", username));
                }
            }
        }
        if (!listIsNullOrEmpty(details.userIds())) {
            for (String id : details.userIds()) {
                if (isNullOrHasWhitespace(id)) {
                    errors.add(f("'%s' is not a valid user ID", id));
                }
            }
        }
        return errors;
    }

    private boolean listIsNullOrEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Creates a category record for each value the category store does not return; existing
     * categories are left alone.
     */
    private void addNewCategories(List<String> categories) {
        for (String category : categories) {
            if (dbCategoryService.getByValue(category).isEmpty()) {
                dbCategoryService.save(Category.builder().category(category).build());
            }
        }
    }

    /**
     * Rules: a null new value keeps the original; 0 clears it to null; a value known to the
     * priority store is used; anything else adds an error and keeps the original. For example,
     * original 2 with new 7 undefined adds an error and returns 2.
     */
    private Integer getValidatedPriorityValue(Integer newValue, Integer originalValue, List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                validatedValue = null;
            } else if (dbPriorityService.getByValue(newValue).isPresent()) {
                validatedValue = newValue;
            } else {
                errors.add(f("Invalid value for field: %s", "priority"));
            }
        }
        return validatedValue;
    }

    public static boolean isValidIp(String value) {
        return !isNullOrEmpty(value) && (INET_ADDRESS_VALIDATOR.isValidInet4Address(value) || INET_ADDRESS_VALIDATOR.isValidInet6Address(value));
    }

    private static boolean isNullOrHasWhitespace(String value) {
        // True for null, empty or any whitespace inside, so "my host" fails as a hostname,
        // username or user id.
        return isNullOrEmpty(value) || org.apache.commons.lang3.StringUtils.containsWhitespace(value);
    }

    private static boolean isValidMac(String value) {
        return !Strings.isNullOrEmpty(value) && MAC_PATTERN.matcher(value).matches();
    }

    private boolean isValidEmail(String value) {
        // The InternetAddress constructor parses and validate() checks the result strictly; an
        // AddressException from either counts as invalid.
        try {
            InternetAddress email = new InternetAddress(value);
            email.validate(); //throws AddressException if not valid
            return true;
        } catch (AddressException ex) {
            return false;
        }
    }

    public AssetResponse toAssetResponse(AssetDto dto) {
        // The factory for the DTO's type builds the type-specific details response. A null dn
        // becomes "", and null categories or vulnerabilities become empty lists.
        final Asset asset = assetFactories.get(dto.details().type()).create(dto);
        return AssetResponse.create(
                dto.id(),
                dto.name(),
                dto.createdAt(),
                MoreObjects.firstNonNull(dto.dn(), ""),
                MoreObjects.firstNonNull(dto.category(), List.of()),
                dto.priority(),
                dto.importedFrom(),
                dto.revision(),
                dto.revisionDate(),
                asset.getAssetDetailsResponse(),
                MoreObjects.firstNonNull(dto.vulnerabilities(), List.of()),
                dto.riskScore(),
                dto.normalizedRiskScore());
    }

    public AssetFilterOptions filterOptions(List<String> fields) {
        // Returns the distinct stored values for each requested field, as the database service
        // collects them.
        return dbAssetService.distinctFieldValues(fields);
    }

    public void incrementAllPriorities() {
        // Applies to every stored asset in one database call, without history entries.
        dbAssetService.incrementAllPriorities();
    }
}
