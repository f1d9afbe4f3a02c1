package org.zennoren.plugins.files.impl;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import jakarta.inject.Inject;

import java.io.OutputStream;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;

/**
 * Files kept in MongoDB's GridFS.
 */
public class GridFSFileService {
    private final GridFSBucket bucket;

    @Inject
    public GridFSFileService(MongoConnection mongoConnection) {
        this.bucket = GridFSBuckets.create(mongoConnection.getMongoDatabase());
    }

    /** Writes the content of the file with this id to the stream. */
    public void loadFileStream(String fileId, OutputStream outputStream) {
        bucket.downloadToStream(new ObjectId(fileId), outputStream);
    }
}
