package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: index i of files, titles, descriptions and trackTypes describes track i.
 */
public class Playlist {
    final String id;
    final String name;
    final List<String> files;
    final List<String> titles;
    final List<String> descriptions;
    final List<String> trackTypes;

    private Playlist(String id, String name, List<String> files, List<String> titles,
                     List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.name = name;
        // The lists are kept, not copied; appending to them changes this playlist too.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Takes the playlist that the store has read.
     */
    Playlist(Store store, Context context) {
        this(store.id, store.name, store.files, store.titles, store.descriptions, store.trackTypes);
    }

    /**
     * Reads and writes a playlist file. The file holds the time it was written, the id, the name
     * and then each track list as a count followed by its strings.
     */
    static class Store {
        enum StoreState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Set from other threads to cancel a running load
        volatile StoreState state;
        // When the playlist file was written, in milliseconds
        long timestamp;
        private String id;
        private String name;
        private List<String> files;
        private List<String> titles;
        private List<String> descriptions;
        private List<String> trackTypes;

        Store() {
        }

        Store(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        /**
         * Reads the file from the app's private files; a missing file throws
         * FileNotFoundException. The load stops when the state turns CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            // Set before reading, so that readList sees a cancel that arrives during the read.
            state = StoreState.LOADING;
            try (DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                timestamp = is.readLong();
                id = is.readUTF();
                name = is.readUTF();
                files = readList(is);
                titles = readList(is);
                descriptions = readList(is);
                trackTypes = readList(is);
            } catch(IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // A cancel during the read is kept rather than overwritten with LOADED; the lists read
            // so far stay, and the later ones are empty.
            if (!isCancelled()) {
                state = StoreState.LOADED;
            }
        }

        // Once cancelled, nothing more is read.
        private List<String> readList(DataInputStream is) throws IOException {
            List<String> list = new ArrayList<>();
            // Checked before the count and before each string, so a cancel stops within a list and
            // can leave it shorter than the others.
            for (int count = isCancelled() ? 0 : is.readInt(); count > 0 && !isCancelled(); count--) {
                list.add(is.readUTF());
            }
            return list;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        void write(DataOutputStream os) throws IOException {
            // The stored timestamp becomes the write time, matching the file.
            timestamp = System.currentTimeMillis();
            // The field order must match load.
            os.writeLong(timestamp);
            os.writeUTF(id);
            os.writeUTF(name);
            writeList(os, files);
            writeList(os, titles);
            writeList(os, descriptions);
            writeList(os, trackTypes);
        }

        private static void writeList(DataOutputStream os, List<String> list) throws IOException {
            os.writeInt(list.size());
            for (String s : list) {
                os.writeUTF(s);
            }
        }
    }

    /**
     * Appends tracks to a playlist's lists in place and creates the playlist from them. Also
     * builds a first playlist: new Playlist.Expander(id, name).addTracks(...).create().
     */
    static class Expander {
        enum ExpanderState { RUNNING, STOPPING, STOPPED }

        volatile ExpanderState state = ExpanderState.RUNNING;
        List<String> files;
        List<String> titles;
        List<String> descriptions;
        List<String> trackTypes;
        private final String id;
        private final String name;
        private volatile boolean cancelled;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Pass arrays of equal length, or track i no longer lines up across the four lists.
         */
        Expander addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
            files = append(files, newFiles);
            titles = append(titles, newTitles);
            descriptions = append(descriptions, newDescriptions);
            trackTypes = append(trackTypes, newTrackTypes);
            return this;
        }

        private static List<String> append(List<String> list, String[] items) {
            // The first call creates the lists.
            if (list == null) {
                list = new ArrayList<>();
            }
            Collections.addAll(list, items);
            return list;
        }

        /**
         * Returns null when the expander was cancelled.
         */
        Playlist create() {
            // Set even when cancelled, so a cancelled expander still ends in STOPPED.
            state = ExpanderState.STOPPED;
            if (cancelled) {
                return null;
            }
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }

        void cancel() {
            cancelled = true;
            // Only a running expander moves to STOPPING; a stopped one stays STOPPED.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.STOPPING;
            }
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
