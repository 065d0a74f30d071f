/*
 * Keeps an ordered list of transcoders, each keyed by an input and an output class, and looks one
 * up for a requested conversion. Lookup first checks whether the input already satisfies the
 * output type, in which case the unit transcoder is returned. Otherwise the first entry in
 * registration order that matches wins. Every method is synchronized on the registry instance, so
 * registering and looking up can happen from different threads.
 */
package com.bumptech.glide.load.resource.transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List<TranscoderEntry<?, ?>> entries = new ArrayList();

    private static final class TranscoderEntry<Z, R> {
        private final Class<Z> decodedClass;
        private final Class<R> transcodedClass;
        final ResourceTranscoder<Z, R> transcoder;

        TranscoderEntry(Class<Z> fromClass, Class<R> toClass, ResourceTranscoder<Z, R> transcoder) {
            this.decodedClass = fromClass;
            this.transcodedClass = toClass;
            this.transcoder = transcoder;
        }

        public boolean matches(Class<?> fromClass, Class<?> toClass) {
            // An entry matches when it accepts a supertype of the requested input and produces a
            // subtype of the requested output. For example, an entry for Bitmap to BitmapDrawable
            // matches a request for Bitmap to Drawable.
            return this.decodedClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.transcodedClass);
        }
    }

    public synchronized <Z, R> void register(Class<Z> decodedClass, Class<R> transcodedClass, ResourceTranscoder<Z, R> transcoder) {
        // Entries are appended with no duplicate check, and earlier registrations take priority in
        // lookups.
        this.entries.add(new TranscoderEntry(decodedClass, transcodedClass, transcoder));
    }

    public synchronized <Z, R> ResourceTranscoder<Z, R> get(Class<Z> resourceClass, Class<R> transcodedClass) {
        if (transcodedClass.isAssignableFrom(resourceClass)) {
            // When the input already is the output type, for example a BitmapDrawable requested as
            // a Drawable, no registered entry is consulted.
            return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
        } else {
            TranscoderEntry<?, ?> match = null;
            for (TranscoderEntry<?, ?> transcoderEntry : this.entries) {
                if (transcoderEntry.matches(resourceClass, transcodedClass)) {
                    match = transcoderEntry;
                    break;
                }
            }
            if (match == null) {
                // An unregistered conversion fails loudly here instead of returning null.
                throw new IllegalArgumentException("No transcoder registered to transcode from " + resourceClass + " to " + transcodedClass);
            }
            return (ResourceTranscoder<Z, R>) match.transcoder;
        }
    }

    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(Class<Z> resourceClass, Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList();
        // Returns a one-element list in the identity case, one copy of the requested class for
        // each matching entry otherwise, and an empty list when nothing matches.
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            transcodeClasses.add(transcodeClass);
        } else {
            for (TranscoderEntry transcoderEntry : this.entries) {
                if (transcoderEntry.matches(resourceClass, transcodeClass)) {
                    transcodeClasses.add(transcodeClass);
                }
            }
        }
        return transcodeClasses;
    }
}
