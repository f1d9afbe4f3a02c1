package org.zennoren.plugins.files.impl;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.graylog2.database.MongoConnection;

/**
 * Files kept in MongoDB's GridFS.
 */
public class GridFSFileService implements FileService {
    private final GridFSBucket bucket;
    private final MongoCollection<Document> filesCollection;

    @Inject
    public GridFSFileService(MongoConnection mongoConnection) {
        this.bucket = GridFSBuckets.create(mongoConnection.getMongoDatabase());
        this.filesCollection = mongoConnection.getMongoDatabase().getCollection("fs.files");
    }

    /** Stores the content with its content type and metadata and returns the new file's id. */
    @Override
    public String save(InputStream content, String fileName, String contentType, Map<String, Object> metadata) {
        final Document fileMetadata = new Document(metadata).append("content_type", contentType);
        return bucket.uploadFromStream(fileName, content, new GridFSUploadOptions().metadata(fileMetadata)).toHexString();
    }

    /** Sets each entry in the file's metadata document. */
    @Override
    public void setAdditionalMetadata(String fileId, Map<String, Object> metadata) {
        if (metadata.isEmpty()) {
            return;
        }
        final Bson updates = Updates.combine(metadata.entrySet().stream()
                .map(e -> Updates.set("metadata." + e.getKey(), e.getValue()))
                .toList());
        filesCollection.updateOne(Filters.eq("_id", new ObjectId(fileId)), updates);
    }

    /** Writes the content of the file with this id to the stream. */
    public void loadFileStream(String fileId, OutputStream outputStream) {
        bucket.downloadToStream(new ObjectId(fileId), outputStream);
    }

    /** Removes the file and its chunks; an unknown or malformed id fails. */
    @Override
    public void delete(String fileId) throws FileOperationException {
        try {
            bucket.delete(new ObjectId(fileId));
        } catch (MongoException | IllegalArgumentException e) {
            throw new FileOperationException("Unable to delete file [" + fileId + "]: " + e.getMessage(), e);
        }
    }
}
