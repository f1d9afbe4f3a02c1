package org.zennoren.plugins.archive.indexer;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.results.ResultMessage;

/**
 * Index helpers of the archive plug-in.
 */
public class IndexTools {
    /**
     * Takes one batch of documents; answers false to stop reading.
     */
    @FunctionalInterface
    public interface DocumentsConsumer {
        boolean accept(List<IndexDocument> documents) throws IOException;
    }

    private final Messages messages;

    @Inject
    public IndexTools(Messages messages) {
        this.messages = messages;
    }

    /**
     * The name of an index restored into the given index set: the set's prefix and the name, in
     * lower case, with every character other than letters, digits, '-' and '_' as '_'.
     */
    public String restoredIndexName(String name, IndexSet indexSet) {
        return (indexSet.getIndexPrefix() + "_" + name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Hands the documents of the indices to the consumer in batches of at most batchSize, until
     * they run out or the consumer answers false. Only documents of the included streams are read
     * (every document when there are none); with a slice, only that slice of the given number of
     * slices. An IOException of the consumer comes out as an UncheckedIOException.
     */
    public void scrollIndices(Set<String> indices,
                              Optional<Set<String>> includedStreams,
                              int batchSize,
                              DocumentsConsumer consumer,
                              int slices,
                              @Nullable Integer slice) {
        for (List<ResultMessage> batch : messages.scroll(indices, includedStreams.orElse(Set.of()), batchSize, slices, slice)) {
            final List<IndexDocument> documents = batch.stream()
                    .map(resultMessage -> new IndexDocument(resultMessage.getMessage().getFields()))
                    .toList();
            try {
                if (!consumer.accept(documents)) {
                    return;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
