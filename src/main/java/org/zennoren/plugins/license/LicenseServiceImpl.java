/*
 * Stores license tokens in the MongoDB licenses collection and turns them back into License
 * objects through the JWT parser on every read. Saving parses the token first, stores it with its
 * id, subject, dates and optional contract id, and posts a created event on the cluster event bus;
 * removal deletes in one step and posts a deleted event only when a document existed. Contract
 * removal deletes the contract's licenses and traffic threshold state before the contract itself.
 * Subject lookups match a URI with and without its trailing slash.
 */
package org.zennoren.plugins.license;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.NotFoundException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDailyUsage;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.events.LicenseCreatedEvent;
import org.zennoren.plugins.license.api.events.LicenseDeletedEvent;
import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.contract.ContractDto;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;
import org.zennoren.plugins.license.mongo.LicenseDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LicenseServiceImpl implements LicenseService {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseServiceImpl.class);
    /**
     * Name of the MongoDB collection holding one document per stored license token.
     */
    public static final String COLLECTION_NAME = "licenses";

    private final JwtLicenseParser jwtLicenseParser;
    private final EventBus clusterEventBus;
    private final DbQueryCreator dbQueryCreator;
    private final MongoUtils<LicenseDto> mongoUtils;
    private final MongoCollection<LicenseDto> collection;
    private final ContractDbService contractDbService;
    private final TrafficThresholdService trafficThresholdService;

    @Inject
    public LicenseServiceImpl(final MongoCollections mongoCollections,
                              final ClusterEventBus clusterEventBus, final JwtLicenseParser jwtLicenseParser,
                              final ContractDbService contractDbService, final TrafficThresholdService trafficThresholdService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, LicenseDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.clusterEventBus = Objects.requireNonNull(clusterEventBus);
        this.jwtLicenseParser = Objects.requireNonNull(jwtLicenseParser);
        this.dbQueryCreator = new DbQueryCreator("id", LicenseListEntity.ATTRIBUTES);
        this.contractDbService = contractDbService;
        this.trafficThresholdService = trafficThresholdService;

        // The unique index on id makes a second insert of a token with the same license id fail in
        // saveLicense.
        collection.createIndex(Indexes.ascending("id"), new IndexOptions().unique(true));
    }

    @Override
    public Collection<License> getLicenses() {
        final ImmutableList.Builder<License> licenses = ImmutableList.builder();
        // No exception handling here: anything the parser throws ends the whole listing.
        collection.find().forEach(licenseDto -> licenses.add(jwtLicenseParser.parse(licenseDto)));

        return licenses.build();
    }

    @Override
    public PaginatedList<License> getPaginatedLicenses(
            String query,
            List<String> filters,
            int page,
            int perPage,
            String sort,
            String order
    ) {
        // Filters and the free-text query are combined into one MongoDB filter used for both the
        // count and the page.
        final Bson dbQuery = dbQueryCreator.createDbQuery(filters, query);
        // Any order other than desc, including null, sorts ascending.
        final Bson dbSort = "desc".equalsIgnoreCase(order) ? Sorts.descending(sort) : Sorts.ascending(sort);

        // The total counts every matching document, not just this page, and is saturated to int
        // range when the list is built.
        final long total = this.collection.countDocuments(dbQuery);
        final List<LicenseDto> singlePageOfDtos = new ArrayList<>(perPage);
        // Pages are 1-based: page 3 with 20 per page skips 40 documents, and page 0 or a negative
        // page is read as page 1.
        this.collection.find(dbQuery)
                .sort(dbSort)
                .limit(perPage)
                .skip(perPage * Math.max(0, page - 1))
                .into(singlePageOfDtos);

        final List<License> paginatedLicenses = singlePageOfDtos.stream()
                .map(this.jwtLicenseParser::parse)
                .toList();
        return new PaginatedList<>(paginatedLicenses, Ints.saturatedCast(total), page, perPage);
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        // Looks up by the license id stored with the token, unlike getLicenseByObjectId, which
        // goes through mongoUtils.getById.
        final LicenseDto licenseDto = collection.find(Filters.eq("id", licenseId)).first();

        if(licenseDto != null) {
            return Optional.of(jwtLicenseParser.parse(licenseDto));
        }

        return Optional.empty();
    }

    @Override
    public Optional<License> getLicenseByObjectId(String id) {
        return mongoUtils.getById(id).map(jwtLicenseParser::parse);
    }

    @Override
    public Optional<String> getToken(final String licenseId) {
        final LicenseDto licenseDto = collection.find(Filters.eq("id", licenseId)).first();

        if(licenseDto != null) {
            // Returns the raw stored token string without parsing it.
            return Optional.of(licenseDto.license());
        }

        return Optional.empty();
    }

    @Override
    public Optional<String> getTokenByObjectId(final String id) {
        return mongoUtils.getById(id).map(LicenseDto::license);
    }

    @Override
    public void removeLicense(String licenseId) {
        // Find and delete happen in one operation, so the deleted event is posted only when a
        // document was actually removed, built from the token as it was stored.
        final LicenseDto licenseDto = collection.findOneAndDelete(Filters.eq("id", licenseId));
        if(licenseDto != null) {
            final License license = jwtLicenseParser.parse(licenseDto);
            clusterEventBus.post(LicenseDeletedEvent.create(license));
        }
    }

    @Override
    public void removeContract(String contractId) {
        // An unknown contract id raises NotFoundException before anything is deleted.
        ContractDto contractDto = contractDbService.get(contractId)
                .orElseThrow(() -> new NotFoundException(StringUtils.f("No contract id %s found", contractId)));
        // The traffic threshold state is cleared only when the contract owns licenses; each of
        // those licenses is then removed, posting its own deleted event, and the contract is
        // deleted last.
        if (!contractDto.licenseIds().isEmpty()) {
            trafficThresholdService.deleteState();
            contractDto.licenseIds().stream().forEach(this::removeLicense);
        }
        contractDbService.delete(contractId);
    }

    @Override
    public License parseLicense(String in) {
        // Null and empty input are rejected with IllegalArgumentException before parsing.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(in), "License must not be null or empty.");
        return jwtLicenseParser.parse(in);
    }

    @Override
    public License saveLicense(String in) {
        return saveLicense(in, null);
    }

    @Override
    public License saveLicense(String in, String contractId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(in), "License must not be null or empty.");
        // Parsing happens before the insert, so a token the parser rejects is never stored.
        final License license = jwtLicenseParser.parse(in);

        final LicenseDto licenseDto = LicenseDto.builder()
                .licenseId(license.id())
                .subject(license.subject())
                .expirationDate(license.expirationDate())
                .issuedAt(license.issueDate())
                .license(in)
                .contractId(contractId)
                .build();
        final InsertOneResult insertOneResult = collection.insertOne(licenseDto);
        LOG.debug("Saved license {} to database with id {}", licenseDto.id(), insertOneResult.getInsertedId());
        // The created event is posted only after the insert has returned.
        clusterEventBus.post(LicenseCreatedEvent.create(license));
        return license;
    }

    @Override
    public List<String> validSubjects(URI subject) {
        String subjectString = subject.toString();
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        // Both spellings of the subject are returned with the slash-less form first: a subject of
        // /a/b/ and one of /a/b both give [/a/b, /a/b/].
        if (subjectString.endsWith("/")) {
            // remove trailing /
            builder.add(subjectString.substring(0, subjectString.lastIndexOf("/")));
            builder.add(subjectString);
        } else {
            builder.add(subjectString);
            builder.add(subjectString + "/");
        }
        return builder.build();
    }

    @Override
    @Deprecated
    public Optional<License> getActiveLicense(URI subject) {
         // Candidates are the subject's two spellings followed by those of its parent resolved
         // with '.', e.g. /a/b/c yields /a/b/c, /a/b/c/, /a/b, /a/b/.
         final List<String> subjects = ImmutableList.of(
                validSubjects(subject),
                validSubjects(subject.resolve(".")))
                .stream()
                .flatMap(Collection::stream)
                .toList();


        // Candidates are tried in order and the first subject with any document wins, returning
        // its most recently issued license by issued_at.
        for (String s : subjects) {
            FindIterable<LicenseDto> licenseDtos = collection
                    .find(Filters.eq("subject", s))
                    .sort(Sorts.descending("issued_at"))
                    .limit(1);
            try (MongoCursor<LicenseDto> cursor = licenseDtos.cursor()) {
                if (cursor.hasNext()) {
                    return Optional.of(jwtLicenseParser.parse(licenseDtos.first()));
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public ImmutableMultimap<String, License> getLicensesBySubject() {
        final ImmutableMultimap.Builder<String, License> builder = ImmutableMultimap.builder();

        // Runs one query per distinct subject stored in the collection.
        collection
                .distinct("subject", String.class)
                .forEach(subject -> {
                    collection.find(Filters.eq("subject", subject)).forEach(dto -> {
                        try {
                            License license = jwtLicenseParser.parse(dto);

                            // Daily-usage licenses are keyed by subject, drawdown licenses once
                            // under each feature entitlement name, so one drawdown license can
                            // appear under several keys; other license types are left out.
                            if (license instanceof LicenseDailyUsage) {
                                builder.put(String.valueOf(subject), license);
                            } else if (license instanceof LicenseDrawdown licenseDrawDown) {
                                licenseDrawDown.featureEntitlements().forEach(e1 -> builder.put(String.valueOf(e1.name()), license));
                            }
                        } catch (Exception e) {
                            // A document that cannot be parsed is skipped so the rest still load,
                            // and the failure is logged only when debug logging is enabled.
                            if (LOG.isDebugEnabled()) {
                                LOG.error("Unable to parse license with id: {}", dto.id(), e);
                            }
                        }
                    });

                });

        return builder.build();
    }
}
