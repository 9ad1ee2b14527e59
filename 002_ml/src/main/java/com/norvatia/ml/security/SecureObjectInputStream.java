/*
 * Restricts Java deserialization to a fixed set of class names. resolveClass runs for each class
 * descriptor read from the stream. It hands the descriptor to the default loader only when the
 * name exactly equals an entry in WHITE_LIST_OBJECTS, and otherwise throws IOException. Because
 * the stream also carries descriptors for serializable superclasses, java.lang.Integer is only
 * readable because its parent java.lang.Number is listed too.
 */
package com.norvatia.ml.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SecureObjectInputStream extends ObjectInputStream {

	

	/**
	 * Names are compared in the form the stream carries them, so arrays use JVM descriptors such
	 * as "[D" for double[] and "[[D" for double[][], and nested types use the dollar form.
	 */
	private final static String[] WHITE_LIST_OBJECTS = { "java.util.Properties", "java.util.ArrayList", "java.util.LinkedList",
			"java.math.BigInteger", "java.util.Map", "java.util.List", "java.util.HashMap", "java.util.Hashtable",
			"java.util.LinkedHashedMap","java.util.LinkedHashMap", "java.util.TreeMap", "java.util.TreeSet",  "org.apache.spark.mllib.linalg.Matrix",
			"com.norvatia.ml.sequencemining.markovchain.WordHistogram", "com.norvatia.ml.sequencemining.markovchain.CorrelationEntry",
			"com.norvatia.ml.sequencemining.markovchain.CorrelatedGroups", "com.norvatia.ml.sequencemining.markovchain.MarkovChainModel",
			"com.norvatia.ml.sequencemining.markovchain.MarkovParameters", "com.norvatia.ml.sequencemining.markovchain.MarkovParameters$ThresholdType","com.norvatia.ml.algo.classification.emailzoner.EmailZonerData",
			"com.norvatia.ml.algo.anomalydetection.matrixsketching.SketchMatrix","com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector$MatrixSketchingType",
			"com.zoho.za.ano.ml.model.Stats","com.norvatia.ml.anomalydetection.ema.EMAModel", "com.norvatia.ml.clustering.templategeneration.Cluster",
			"com.norvatia.ml.clustering.templategeneration.ClusterTemplates", "org.apache.commons.math3.linear.RealMatrix", "org.apache.commons.math3.linear.Array2DRowRealMatrix", "java.lang.Number", 
			"java.lang.Integer", "java.lang.Double", "java.lang.Long", "java.lang.Enum", "[I", "[[D", "[D"};
	
	/**
	 * The value -1 turns off the scan limit checked in resolveClass.
	 */
	private static int maxLinkedObjects = -1;

	protected SecureObjectInputStream() throws IOException, SecurityException
	{
		super();
	}

	public SecureObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String qualifiedClassName = desc.getName();
		boolean isAllowed = false;
		// Counts list entries that did not match. With a limit of 2 and the class sitting fourth
		// in the list, the third mismatch makes i equal 3 and the read fails.
		int i=0;
		for(String name : WHITE_LIST_OBJECTS) {
			if(name.equals(qualifiedClassName)) {
				isAllowed = true;
				break;
			}
			i++;
			if(maxLinkedObjects!=-1) {
				if(i>maxLinkedObjects)
					throw new IOException("Maximum Linked objects reached");
			}
		}
		if (!isAllowed) {
			throw new IOException("Deserialization Process restricted on class name :---:" + qualifiedClassName + ":---:");
		}
		return super.resolveClass(desc);
	}

}
