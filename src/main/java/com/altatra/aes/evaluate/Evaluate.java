/*
 * Reads a file where each line holds a set id, a human score and a machine score separated by
 * whitespace, and prints one agreement figure. It groups the score pairs into eight per-set lists,
 * keeping line order so that pairs match by position. For each set with rows, it computes
 * quadratic weighted kappa from a confusion matrix and two histograms over the shared score range.
 * It then averages the per-set kappas through the Fisher z transform.
 */
package com.altatra.aes.evaluate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Evaluate {

	
	private static final int ESSAY_SET_LEN = 8;
	
	/**
	 * Necessary argument is input file, its format: setId(1-8), humanScore, machineScore, seperator is blank.
	 * @throws NumberFormatException
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		if(args.length < 1) {
			System.out.println("I need file path!");
			System.exit(1);
		}
		
		File file = new File(args[0]);
		if(!file.exists() || !file.isFile()) {
			System.out.println("The file not exit!");
			System.exit(1);
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		String tmp = null;
		
		List<Integer>[] humanScore = newScoreList();
		List<Integer>[] computerScore = newScoreList();
		
		while((tmp = reader.readLine()) != null) {
			String[] parts = tmp.split("\\s");
			if(parts.length < 3){
				System.out.println("I need 3 columns!");
				reader.close();
				System.exit(1);
			}
			// Set ids 1 to 8 map to indices 0 to 7; any other id throws an index exception.
			int setId = Integer.parseInt(parts[0]) - 1;
			humanScore[setId].add(Integer.parseInt(parts[1]));
			computerScore[setId].add(Integer.parseInt(parts[2]));
		}
		reader.close();
		
		System.out.println("final score is: " + evaluate(humanScore, computerScore));
	}
	
	
	
	@SuppressWarnings("unchecked")
	public static List<Integer>[] newScoreList() {
		List<Integer>[] scores = new List[ESSAY_SET_LEN];
		for(int i = 0; i < ESSAY_SET_LEN; i++) {
			scores[i] = new LinkedList<Integer>();
		}
		return scores;
	}
	
	public static double evaluate(List<Integer>[] humanScore, List<Integer>[] computerScore){
		
		/*
		 * all of the kappa value.
		 */
		List<Double> kappas = new ArrayList<Double>();
		for(int i = 0; i < ESSAY_SET_LEN; i++) {
			// Sets with no rows add no kappa and do not count toward the mean.
			if(humanScore[i].size() != 0) {
				kappas.add(quadraticWeightedKappa(humanScore[i], computerScore[i]));
			}
		}
		
		/*
		 * mean all of the kappa, Fisher transformation to average correlations
		 */
		return meanOfKappas(kappas);
	}
	
	private static double meanOfKappas(List<Double> kappas){
		int len = kappas.size();
		double meanZ = 0d;
		for(int i = 0; i < len; i++){
			double kappaValue = kappas.get(i);
			
			// Clamping keeps the log argument finite, since a kappa of 1 would divide by zero.
			kappaValue = Math.min(kappaValue, 0.999);
			kappaValue = Math.max(kappaValue, -0.999);
			double z = .5 * Math.log((1 + kappaValue) / (1 - kappaValue));
			meanZ += z;
		}
		// With no kappas this divides zero by zero and gives NaN.
		meanZ /= kappas.size();
		
		// This is tanh of the mean z. For kappas 0.5 and 0.8, the z values are 0.549 and 1.099,
		// their mean is 0.824, and the result is 0.677.
		return (Math.exp(2*meanZ) - 1) / (Math.exp(2*meanZ) + 1);
	}
	
	// quadratic weighted kappa between human and computer scores of one essay set
	private static double quadraticWeightedKappa(List<Integer> humanScore, List<Integer> computerScore) {
		// The range spans both lists, so every score of either rater has a matrix row and column.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int score : humanScore) {
			if(score < min) {
				min = score;
			}
			if(score > max) {
				max = score;
			}
		}
		for(int score : computerScore) {
			if(score < min) {
				min = score;
			}
			if(score > max) {
				max = score;
			}
		}
		
		int numRatings = max - min + 1;
		double itemLen = humanScore.size();
		
		int[][] confMat = confusionMatrix(humanScore, computerScore, min, max);
		
		int[] hHist = histogram(humanScore, min, max);
		int[] cHist = histogram(computerScore, min, max);
		
		double numerator = 0d;
		double denominator = 0d;
		
		for(int i = 0; i < numRatings; i++) {
			for(int j = 0; j < numRatings; j++){
				// This is the count expected if the two raters were independent, taken from the
				// product of the two marginal histograms.
				double expectedCount = hHist[i] * cHist[j] / itemLen;
				// For scores 1 to 4, opposite ends weigh 9/9 = 1 and adjacent scores weigh 1/9.
				double d = (i - j) * (i - j) / ((numRatings - 1.0) * (numRatings - 1.0));
				numerator += d * confMat[i][j] / itemLen;
				denominator += d * expectedCount / itemLen;
			}
		}
		
		// Both sums carry the same 1/itemLen factor, which cancels in the ratio.
		return 1.0 - numerator/denominator;
	}
	
	private static int[][] confusionMatrix(List<Integer> humanScore, List<Integer> computerScore, int min, int max) {
		int numRatings = max - min + 1;
		int[][] confMat = new int[numRatings][numRatings];
		
		Iterator<Integer> hIter = humanScore.iterator();
		Iterator<Integer> cIter = computerScore.iterator();
		
		int len = humanScore.size();
		for(int i = 0; i < len; i++) {
			int hs = hIter.next();
			int cs = cIter.next();
			// The i-th human score is paired with the i-th computer score and shifted by min to a
			// zero-based index.
			confMat[hs - min][cs - min]++;
		}
		
		return confMat;
	}
	
	private static int[] histogram(List<Integer> scores, int min, int max) {
		int numRatings = max - min + 1;
		int[] hist = new int[numRatings];
		
		for(int score : scores) {
			hist[score - min]++;
		}
		
		return hist;
	}
}
