/*
 * Writes and reads report configurations in the "reports" collection and keeps entity ownership in
 * step with them. The SearchUser overloads of update and delete run a permission check first and
 * then call the plain overloads. save(configuration, owner) saves first and then registers the
 * owner under the saved id. Every save validates before touching the database. getOwner maps a
 * report id to a GRN, asks the grant service for owners and loads the matching user.
 */
package org.zennoren.plugins.report.api;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.CheckReportPermissions;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityOwnershipService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;

public class ReportServiceImpl implements ReportService {

    public static final String COLLECTION_NAME = "reports";
    public static final String FIELD_ID = "_id";

    private final MongoCollection<ReportConfiguration> dbCollection;
    private final ReportValidator reportValidator;
    private final DBGrantService dbGrantService;

    private final GRNRegistry grnRegistry;
    private final UserService userService;
    private final EntityOwnershipService entityOwnershipService;

    @Inject
    public ReportServiceImpl(MongoCollections mongoCollections,
                             ReportValidator reportValidator,
                             DBGrantService dbGrantService,
                             GRNRegistry grnRegistry,
                             UserService userService,
                             EntityOwnershipService entityOwnershipService) {
        this.reportValidator = reportValidator;
        this.entityOwnershipService = entityOwnershipService;
        this.dbGrantService = dbGrantService;
        this.grnRegistry = grnRegistry;
        this.userService = userService;
        this.dbCollection = mongoCollections.collection(COLLECTION_NAME, ReportConfiguration.class);
    }


    @Override
    public ReportConfiguration save(ReportConfiguration configuration, User owner) {
        // Ownership is registered after saving because a new report only gets its id from the
        // insert, and the returned report carries that id.
        final ReportConfiguration report = save(configuration);
        entityOwnershipService.registerNewEntity(report.id(), owner, GRNTypes.REPORT);
        return report;
    }

    @Override
    public ReportConfiguration update(SearchUser searchUser, ReportConfiguration configuration) {
        // The permission check comes before save, so no write happens ahead of it.
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkUpdate(configuration.id());
        return save(configuration);
    }

    @Override
    public ReportConfiguration save(ReportConfiguration configuration) {

        final Optional<ReportValidator.ValidationError> validationError = reportValidator.validate(configuration);
        if (validationError.isPresent()) {
            throw new IllegalArgumentException(validationError.get().message());
        }

        // An existing id means replace with upsert: a valid id not yet in the collection creates a
        // document with that id, and the passed object is returned unchanged. Without an id the
        // document is inserted and then read back by the id the driver assigned, so the returned
        // object includes it.
        if (configuration.id() != null) {
            dbCollection.replaceOne(byId(configuration.id()), configuration, new ReplaceOptions().upsert(true));
            return configuration;
        } else {
            final InsertOneResult result = dbCollection.insertOne(configuration);
            return dbCollection.find(Filters.eq(FIELD_ID, result.getInsertedId())).first();
        }
    }

    @Override
    public int delete(SearchUser searchUser, String id) {
        CheckReportPermissions.create(searchUser, dbGrantService, grnRegistry).checkDelete(id);
        return delete(id);
    }

    @Override
    public int delete(String id) {
        // Ownership is removed before the document; the count comes from deleteOne, so it is 0 or
        // 1.
        entityOwnershipService.unregisterEntity(id, GRNTypes.REPORT);
        DeleteResult deleteResult = this.dbCollection.deleteOne(byId(id));
        return Math.toIntExact(deleteResult.getDeletedCount());
    }

    @Override
    public ReportConfiguration load(String id) {
        return this.dbCollection.find(byId(id)).first();
    }

    @Override
    public Optional<User> getOwner(String reportId) {
        final GRN reportGrn = grnRegistry.newGRN(GRNTypes.REPORT, reportId);
        final Map<GRN, Set<GRN>> ownersForTargets = dbGrantService.getOwnersForTargets(List.of(reportGrn));
        // Takes the first owner set and its first owner GRN, whose entity id is loaded as a user.
        // With several owners the pick follows set iteration order; with none the result is empty.
        return ownersForTargets.values().stream()
                .findFirst()
                .flatMap(x -> x.stream().findFirst())
                .map(g -> userService.loadById(g.entity()));
    }

    @Override
    public List<ReportConfiguration> list() {
        return this.dbCollection.find().into(new ArrayList<>());
    }

    @Nonnull
    private static Bson byId(String id) {
        return Filters.eq(FIELD_ID, new ObjectId(id));
    }
}
