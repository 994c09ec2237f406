/*
 * Deserializes cached objects but resolves only four SDK classes, matched by name against a fixed
 * list. ObjectInputStream calls resolveClass for each class descriptor before loading that class.
 * A name off the list throws at that point, so the class is never loaded and the whole read stops.
 */
package im.crisp.client.internal.utils;

import exceptions.CacheException;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * Reads only the classes the cache stores as objects; any other class in the stream is refused
 * with a {@link CacheException}.
 */
public final class SafeObjectInputStream extends ObjectInputStream {

    /**
     * Names are compared exactly, so subclasses, nested classes (Outer$Inner) and arrays of these
     * types are refused unless listed themselves.
     */
    private static final List<String> ALLOWED = Arrays.asList(
            ChatMessage.class.getName(),
            SessionJoinedEvent.class.getName(),
            SettingsEvent.class.getName(),
            BucketUrlUploadGenerateEvent.class.getName()
    );

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Descriptors of field and element types inside an allowed object pass through here too,
        // so one unlisted class anywhere in the graph ends the read.
        if (!ALLOWED.contains(desc.getName())) {
            throw new CacheException("Refused class " + desc.getName());
        }
        return super.resolveClass(desc);
    }
}
