/*
 * Checks Evaluate's score and its error exits, both inside this JVM and as a separate java
 * process. The printing test swaps System.out for a buffer and restores it afterwards. The exit
 * tests start a child JVM with the current classpath and compare its merged output and exit
 * status. The direct tests fill the per-set lists from newScoreList and call evaluate.
 */
package com.altatra.aes.evaluate;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluateTest {

	// Set 1 (human 0 1 2, machine 0 2 1) has kappa 1/2, set 2 (machine 1 1 1) kappa 0:
	// tanh((atanh(1/2) + 0) / 2) = 2 - sqrt(3), where the arithmetic mean would be 0.25.
	private static final double TWO_SETS = 2 - Math.sqrt(3);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String text) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void mainPrintsFisherMeanOfSetKappas() throws IOException {
		// Each line is set, human score, machine score. Set 2 is separated by tabs, so both kinds
		// of whitespace must parse.
		File file = write("1 0 0\n1 1 2\n1 2 1\n2\t0\t1\n2 1 1\n2 2 1\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Evaluate.main(new String[] {file.getPath()});
		} finally {
			// Restoring the stream in finally keeps later tests from writing into the buffer if
			// main throws.
			System.setOut(out);
		}
		String printed = buffer.toString().trim();
		// 16 is the length of the prefix "final score is: ", and the rest must parse as the score.
		assertEquals("final score is: ", printed.substring(0, 16));
		assertEquals(TWO_SETS, Double.parseDouble(printed.substring(16)), 1e-12);
	}

	@Test
	public void mainExitsWithMessageOnBadInput() throws Exception {
		assertExit("I need file path!");
		// A directory path is expected to get the missing-file message.
		assertExit("The file not exit!", folder.getRoot().getPath());
		// The second row has only two columns.
		assertExit("I need 3 columns!", write("1 2 2\n1 3\n").getPath());
	}

	private void assertExit(String message, String... args) throws Exception {
		String[] command = new String[4 + args.length];
		// A separate JVM lets the test check exit status 1 without ending the test run.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Evaluate.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read fully before waitFor, and stderr is merged in, so the message is matched
		// whichever stream it goes to.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(message, output);
		assertEquals(1, process.waitFor());
	}

	@Test
	public void evaluateFromJavaSkipsEmptySets() {
		List<Integer>[] human = Evaluate.newScoreList();
		List<Integer>[] machine = Evaluate.newScoreList();
		// Only lists 2 and 7 are filled, so the result must match TWO_SETS with the empty lists
		// ignored.
		add(human[2], machine[2], 0, 0, 1, 2, 2, 1);
		add(human[7], machine[7], 0, 1, 1, 1, 2, 1);
		assertEquals(TWO_SETS, Evaluate.evaluate(human, machine), 1e-12);
	}

	@Test
	public void perfectAgreementIsClampedAndOutOfRangeMachineScoresCount() {
		List<Integer>[] human = Evaluate.newScoreList();
		List<Integer>[] machine = Evaluate.newScoreList();
		add(human[0], machine[0], 1, 1, 2, 2);
		// Identical scores give kappa 1, whose atanh is infinite, and the expected 0.999 shows the
		// result is capped there.
		assertEquals(0.999, Evaluate.evaluate(human, machine), 1e-12);

		// Human 1 2, machine 1 3: the rows run from 1 to 3, and the kappa is 2/3.
		human = Evaluate.newScoreList();
		machine = Evaluate.newScoreList();
		add(human[0], machine[0], 1, 1, 2, 3);
		assertEquals(2.0 / 3, Evaluate.evaluate(human, machine), 1e-12);
	}

	// Adds pairs given as human, machine, human, machine, ...
	private static void add(List<Integer> human, List<Integer> machine, int... pairs) {
		// pairs must have an even length.
		for(int i = 0; i < pairs.length; i += 2) {
			human.add(pairs[i]);
			machine.add(pairs[i + 1]);
		}
	}
}
