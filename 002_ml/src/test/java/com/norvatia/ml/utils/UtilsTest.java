/*
 * Round-trips models through disk files and through serialized, encoded strings, and checks that
 * deserialization refuses classes it does not accept.
 */
package com.norvatia.ml.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.anomalydetection.ema.EMAModel;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainModel;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path dir;

    @Test
    void savedModelsReadBack() throws Exception {
        EMAModel model = new EMAModel();
        model.setDailyEMA(new double[] {1.5, 2.5});
        model.setDailyLatestPeriod(new int[] {3});
        model.setLastTimestamp(42L);
        String path = dir + File.separator + "sub" + File.separator + "EMAModel.ser";
        // The sub folder does not exist yet, so this write only succeeds if writeObjectIntoDisk
        // creates missing parent directories.
        Utils.writeObjectIntoDisk(model, path);
        EMAModel read = (EMAModel) Utils.readObjectFromDisk(path);
        assertArrayEquals(new double[] {1.5, 2.5}, read.getDailyEMA());
        assertArrayEquals(new int[] {3}, read.getDailyLatestPeriod());
        assertEquals(42L, read.getLastTimestamp());

        MarkovChainModel markov = new MarkovChainModel();
        markov.addTrainSequences(List.of("a,b,c", "a,c"), ",");
        // Serialize, then encode; the next line reverses both steps in the opposite order.
        String encoded = Utils.getEncodedByteString(Utils.getSerializedByteArray(markov));
        MarkovChainModel copy = (MarkovChainModel) Utils.getDeserializedObject(Utils.getDecodedByteArray(encoded));
        // a is followed by b in one of its two sequences and by c in the other, so the index is
        // 0.5.
        assertEquals(0.5, copy.getCorelationIndex("a", "b"));
    }

    @Test
    void refusesAClassNotOnTheList() throws Exception {
        Set<String> unlisted = new HashSet<>(Set.of("x"));
        String path = dir + File.separator + "set.ser";
        Utils.writeObjectIntoDisk(unlisted, path);
        Exception e = assertThrows(Exception.class, () -> Utils.readObjectFromDisk(path));
        // Reading the file fails, and the cause's message names the refused class.
        assertTrue(e.getCause().getMessage().contains("java.util.HashSet"));

        byte[] bytes = Utils.getSerializedByteArray((HashSet<String>) unlisted);
        // Deserializing from bytes refuses the same class, here with SerializationException.
        assertThrows(SerializationException.class, () -> Utils.getDeserializedObject(bytes));
    }
}
