/*
 * Provides static helpers for the ML code's file and data handling: reading text files line by
 * line into string or double lists, writing lists and arrays back out one value per line, saving
 * and loading Java-serialized objects, creating model directories and copying files. A serialized
 * object can be passed through getSerializedByteArray and getEncodedByteString to get text, and
 * brought back through getDecodedByteArray and getDeserializedObject. Both read paths, from disk
 * and from bytes, go through SecureObjectInputStream. Most methods wrap checked IO failures in a
 * plain Exception. The only shared state is the logger and the random source used for IDs.
 */
package com.norvatia.ml.utils;

import com.norvatia.ml.security.SecureObjectInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

/**
 * @Description: This class provides some utility methods to perform IO related operations.
 */
public class Utils {
    private static Logger logger = Logger.getLogger(Utils.class.getName());
    /**
     * Exclusive upper bound for the random prefix, so it has one to seven digits.
     */
    private static final int BOUND = 10000000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds an ID from a random int followed directly by the current time in milliseconds, with
     * no separator. For example, 123 and 1000 give "1231000". Because the method is synchronized
     * and sleeps, calls from any thread run one at a time at least about a millisecond apart, so
     * the time part usually differs between calls.
     */
    public static synchronized String getRandom(){
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return RANDOM.nextInt(BOUND) +
                Long.toString(System.currentTimeMillis());
    }

    /**
     * This method converts the file to list.
     *
     * @param queryFilePath - file path
     * @return - List
     * @throws Exception
     */
    public static List<String> convertFileToList(String queryFilePath) throws Exception {
        // The list is only created once the file opens, and a failed open throws before the
        // return. Callers therefore get either a list or an exception. An empty file gives an
        // empty list.
        List<String> list = null;
        try (BufferedReader br = new BufferedReader(new FileReader(queryFilePath))) {
            list = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } catch (IOException e) {
            throw new Exception(e);
        }
        return list;
    }

    /**
     * This method converts the file to list.
     *
     * @param queryFilePath - file path
     * @return - List
     * @throws Exception
     */
    public static List<Double> convertFileToDoubleList(String queryFilePath) throws Exception {
        // Each line must parse as a double. A blank or non-numeric line throws
        // NumberFormatException, which is not caught here and reaches the caller without being
        // wrapped.
        List<Double> list = null;
        try (BufferedReader br = new BufferedReader(new FileReader(queryFilePath))) {
            list = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                list.add(Double.parseDouble(line));
            }
        } catch (IOException e) {
            throw new Exception(e);
        }
        return list;
    }

    /**
     * This method converts the double array to string array.
     *
     * @param points - Double array
     * @return - String array
     */
    public static String[] convertDoubleArrayToString(double[] points) {
        // The output has the same length and order as the input. For example, {1.5, 2.0} gives
        // {"1.5", "2.0"}.
        String[] data = new String[points.length];
        IntStream.range(0, points.length).forEach(i -> data[i] = String.valueOf(points[i]));
        return data;
    }

    public static String[] convertDoubleListToString(List<Double> points) {
        String[] data = new String[points.size()];
        IntStream.range(0, points.size()).forEach(i -> data[i] = String.valueOf(points.get(i)));
        return data;
    }

    /**
     * Each element is unboxed, so a null entry in the list throws NullPointerException.
     */
    public static double[] convertDoubleListToArray(List<Double> points) {
        double[] data = new double[points.size()];
        IntStream.range(0, points.size()).forEach(i -> data[i] = points.get(i));
        return data;
    }

    /**
     * Parses each string in order. Any entry that is not a number throws NumberFormatException and
     * stops the conversion.
     */
    public static List<Double> convertStringListToDouble(List<String> points) {
        List<Double> data = new ArrayList<>();
        for (String point : points) {
            data.add(Double.parseDouble(point));
        }
        return data;
    }

    /**
     * Reads a single object from a file written by writeObjectIntoDisk. The caller must cast the
     * result to the type it expects.
     */
    public static Object readObjectFromDisk(String path) throws Exception {
        Object result = null;
        FileInputStream fis = null;
        SecureObjectInputStream sois = null;
        logger.fine("reading object .........::" + path);
        try {
            fis = new FileInputStream(path);
            sois = new SecureObjectInputStream(fis);
            // Deserialization goes through SecureObjectInputStream rather than a plain
            // ObjectInputStream, matching getDeserializedObject.
            result = sois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new Exception(ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (sois != null) {
                    sois.close();
                }
            } catch (IOException ex) {
                throw new Exception(ex);
            }
        }
        return result;
    }

    /**
     * The object must be Serializable, otherwise writeObject throws NotSerializableException,
     * which is wrapped like any other IOException.
     */
    public static void writeObjectIntoDisk(Object obj, String path) throws Exception {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            // Creates missing parent directories and an empty file first, so the stream below can
            // open a path whose folders do not exist yet.
            checkFileExistence(new File(path));
            // Opening with append false truncates the file, so any previously stored object is
            // replaced.
            fileOut = new FileOutputStream(path, false);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
            logger.fine("Object written into disk");
        } catch (IOException exception) {
            throw new Exception(exception);

        } finally {
            try {
                if (fileOut != null)
                    fileOut.close();
                if (out != null)
                    out.close();
            } catch (IOException exception) {
                throw new Exception(exception);
            }
        }
    }

    /**
     * Creates the parent directories and an empty file only when the file is absent. The results
     * of mkdirs and createNewFile are not checked, so a failure shows up later, when the file is
     * opened.
     */
    private static void checkFileExistence(File file) throws IOException {
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    /**
     * Returns only the generated ID, such as "Model1231000", not the full path. Callers must join
     * it with modelDirectoryPath themselves to reach the directory.
     */
    public static String createModelDirectory(String modelDirectoryPath) throws Exception {
        String modelId = "Model" + getRandom();
        Utils.createDir(modelDirectoryPath + File.separator + modelId);
        return modelId;
    }

    /**
     * This method creates the directory dynamically.
     *
     * @param dirPath file path
     */
    public static void createDir(String dirPath) {
        // Does nothing if the path already exists, even when it is a regular file. The result of
        // mkdirs is ignored, so this method never reports a failure.
        File fileDirPath = new File(dirPath);
        if (!fileDirPath.exists()) {
            fileDirPath.mkdirs();
        }
    }

    /**
     * This method copies file from one location to another.
     *
     * @param source
     * @param dest
     * @throws Exception
     */
    public static void copyFile(String source, String dest) throws Exception {
        Path src = new File(source).toPath();
        Path dst = new File(dest).toPath();
        try {
            // REPLACE_EXISTING overwrites an existing destination. The destination's parent
            // directory must already exist, or Files.copy throws an IOException, which is wrapped
            // below.
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileNotFoundException exception) {
            throw new Exception(exception);
        } catch (IOException exception) {
            throw new Exception(exception);
        }
    }

    /**
     * This method will be used to write list of data into file.
     *
     * @param input
     * @param localTrainingDataPath
     * @throws Exception
     */
    public static void writeListAsFile(List<Double> input, String localTrainingDataPath) throws Exception {
        // This overload takes the path second, and the String overload takes it first. Both lists
        // erase to List, so two overloads with the same parameter order would not compile.
        File fout = null;
        FileWriter fstream = null;
        BufferedWriter out = null;
        try {
            fout = new File(localTrainingDataPath);
            if (!fout.exists()) {
                Utils.createDir(fout.getAbsoluteFile().getParent());
                fout.createNewFile();
            }
            // Append is false, so existing content is replaced.
            fstream = new FileWriter(fout, false);
            out = new BufferedWriter(fstream);
            // The counter puts a newline between values but none after the last. For example,
            // [1.0, 2.5] writes "1.0\n2.5", and an empty list leaves an empty file.
            long i=1;
            for (Double data : input) {
                out.write(data.toString());
                if (i < input.size()) {
                    out.write("\n");
                }
                i++;
            }
        } catch (IOException exception) {
            throw new Exception(exception);
        } finally {
            try {
                if (out != null) {
                    // Closing the BufferedWriter flushes buffered text. Without the close, the
                    // file could be left with missing data.
                    out.close();
                }
                if (fstream != null) {
                    fstream.close();
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        }
    }

    /**
     * This method will be used to write list of data into file.
     *
     * @param localTrainingDataPath
     * @param input
     * @throws Exception
     */
    public static void writeListAsFile(String localTrainingDataPath, List<String> input) throws Exception {
        // Same line layout as the Double overload, with no trailing newline. A null element makes
        // write throw NullPointerException, which is not caught.
        File fout = null;
        FileWriter fstream = null;
        BufferedWriter out = null;
        try {
            fout = new File(localTrainingDataPath);
            if (!fout.exists()) {
                Utils.createDir(fout.getAbsoluteFile().getParent());
                fout.createNewFile();
            }
            fstream = new FileWriter(fout, false);
            out = new BufferedWriter(fstream);
            long i=1;
            for (String data : input) {
                out.write(data);
                if (i < input.size()) {
                    out.write("\n");
                }
                i++;
            }
        } catch (IOException exception) {
            throw new Exception(exception);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fstream != null) {
                    fstream.close();
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        }
    }

    /**
     * This method appends the double array to the file, one value per line.
     *
     * @param array
     * @param filePath
     * @throws Exception
     */
    public static void writeArrayToFile(double[] array, String filePath) throws Exception {
        // Opens in append mode, so repeated calls add to the end of the file. Unlike
        // writeListAsFile, this method does not create missing parent directories.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath), true))) {
            int dataSize = array.length;
            for (int index = 0; index < dataSize; index++) {
                out.write(String.valueOf(array[index]));
                if (index < dataSize) {
                    out.write("\n");
                }
            }
        } catch (final IOException ioException) {
            // The original IOException is not attached as the cause, so only this message reaches
            // the caller.
            throw new Exception("Model Creation Failed - could not write data to file.");
        }
    }

    public static boolean hasValue(String stringValue) {
        // Only null and the empty string count as having no value; a string of spaces returns
        // true.
        return stringValue != null && stringValue.length() > 0;
    }

    public static <V> boolean hasValue(List<V> listData) {
        return listData != null && listData.size() > 0;
    }

    public static <V> boolean hasValue(V[] arr) {
        return arr != null && arr.length > 0;
    }

    public static boolean hasValue(double[] array) {
        return array != null && array.length > 0;
    }

    public static String getHashCaseString(String... values) {
        // Joins the values with "#". For example, ("a", "b", "c") gives "a#b#c".
        return String.join("#", values);
    }

    public static byte[] getSerializedByteArray(Serializable object) {
        // Uses commons-lang3 Java serialization. The result can be turned back into an object with
        // getDeserializedObject.
        return SerializationUtils.serialize(object);
    }

    public static Object getDeserializedObject(byte[] serializedObject) {
        if (serializedObject == null) {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        // Reads through SecureObjectInputStream, like readObjectFromDisk. Read and class-lookup
        // failures become the unchecked commons-lang3 SerializationException, so callers are not
        // forced to catch them.
        try (SecureObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(serializedObject))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new SerializationException(ex);
        }
    }

    public static byte[] getDecodedByteArray(String encodedByteString) {
        // Uses the basic Base64 alphabet. Input that is not valid Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(encodedByteString);
    }

    public static String getEncodedByteString(byte[] serializedObject) {
        // Encodes with the same basic alphabet that getDecodedByteArray decodes, so the two
        // methods reverse each other.
        return Base64.getEncoder().encodeToString(serializedObject);
    }
}
