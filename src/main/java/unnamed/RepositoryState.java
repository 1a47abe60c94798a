package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Progress of the phone-book import (0 import, 1 subscriber lookup, 2 indexing, 3 indexed), kept in record 1 of the meta store.
class RepositoryState {
    private int state = 0;
    private int generation = -1;
    private int lastIndexed = -1;
    private long lastUpdate = 0;

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    int getGeneration() {
        return generation;
    }

    // Switches to the index slot that was just built.
    void nextGeneration() {
        generation = generation == 0 ? 1 : 0;
    }

    int getLastIndexed() {
        return lastIndexed;
    }

    void setLastIndexed(int lastIndexed) {
        this.lastIndexed = lastIndexed;
    }

    void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(state);
            out.writeInt(generation);
            out.writeInt(lastIndexed);
            out.writeLong(lastUpdate);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void load(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            state = in.readInt();
            generation = in.readInt();
            lastIndexed = in.readInt();
            lastUpdate = in.readLong();
        } catch (IOException e) {
            Log2.error("RepositoryState::load", e);
        }
    }
}
