/*
 * Runs MainRunner end to end in a temporary home copied from the checkout's .eclipse folder, then
 * checks the programFeatures file it writes and what it prints to System.out, which is captured in
 * a buffer for each test. The other tests cost small hand-written kernels through ComputeExecTime.
 * They load arch 0 and matmul first, because CudaKernel takes its grid from ConfigureModel's
 * static fields, and only then change numBlocks, numThreadsPerBlock or numLoopIterations.
 */
package mainDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garteLor.ComputeExecTime;
import solleVia.singlekernel.CudaKernel;

public class MainRunnerTest {

	/**
	 * These labels must appear in programFeatures after a full run; the test checks only that each
	 * one is present, not its value.
	 */
	private static final String[] FEATURE_KEYS = { "Shar_inst_sim:", "Comp_inst_kernel:", "Shar_inst_kernel:",
			"Occupancy:", "Block Size:", "Misc_inst_sim:", "Misc_inst_kernel:", "Glob_inst_kernel:",
			"Glob_inst_sim:", "Compute Capability:", "Instruction Issue Cycle:" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Path eclipse;

	@Before
	public void setUp() throws Exception {
		// A home of its own, laid out as the README's start command leaves .eclipse/
		Path source = Paths.get(System.getProperty("user.dir"), ".eclipse");
		eclipse = folder.getRoot().toPath().resolve(".eclipse");
		// Files.walk visits a directory before its contents, so createDirectories always runs
		// before any file in that folder is copied, and try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				// The path is made relative to the source and then resolved against the copy,
				// which keeps the folder layout below .eclipse.
				Path to = eclipse.resolve(source.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to);
				}
			}
		}
		// createDirectories does nothing when the folder was already copied, so these two lines
		// only make sure both folders exist.
		Files.createDirectories(eclipse.resolve("ML_Code"));
		Files.createDirectories(eclipse.resolve("gppt"));
		// REPLACE_EXISTING lets the script from the stubs folder overwrite any prediction_lime.py
		// that the walk already copied.
		Files.copy(Paths.get("stubs", "prediction_lime.py"), eclipse.resolve("gppt/prediction_lime.py"),
				StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("user.home", folder.getRoot().getPath());
		// Autoflush is on, and the stream encodes as UTF-8, matching how the captured bytes are
		// decoded in the assertions.
		System.setOut(new PrintStream(output, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String features() throws Exception {
		return new String(Files.readAllBytes(eclipse.resolve("gppt/programFeatures")), StandardCharsets.UTF_8);
	}

	@Test
	public void runWritesFeaturesAndPrintsTimeAndPower() throws Exception {
		// Arguments are the arch number and the benchmark folder name, as a command line passes
		// them.
		MainRunner.main(new String[] { "0", "matmul" });

		String features = features();
		for (String key : FEATURE_KEYS) {
			assertTrue(key, features.contains(key));
		}
		String out = new String(output.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(out, out.contains(" Kernel 0: _Z6matmulPKfS0_Pfi"));
		assertTrue(out, out.contains("prediction_lime stand-in"));
		assertTrue(out, out.contains(" Execution Time: "));
		// exp(4.04115 * 0.8) + 48
		assertTrue(out, out.contains(" Power: 73.35"));
	}

	/** Costs the lines as one kernel with the loaded config and returns its cycles. */
	private double delayOf(String... lines) {
		CudaKernel kernel = new CudaKernel(ConfigureModel.numBlocks, ConfigureModel.numThreadsPerBlock);
		for (String line : lines) {
			kernel.addToInstListFromPtxFile(line);
		}
		// Blocks must be cut and counted before execTimeWithoutOverhead costs them; no graph or
		// control-flow step runs in this helper.
		kernel.divKernelInCodeBlocks();
		kernel.countInstsPerBlock();

		ComputeExecTime time = new ComputeExecTime();
		// The counting test reads the programFeatures file that this call leaves behind.
		time.execTimeWithoutOverhead(kernel);
		return time.getDelay();
	}

	private void loadK20AndMatmul() {
		MainRunner.arch = 0;
		// Reloading at the start of each test replaces numBlocks and numThreadsPerBlock values
		// that an earlier test changed.
		MainRunner.initialiseLaunchParameters("matmul", "config.properties");
	}

	@Test
	public void eachInstructionIsCountedOnceInItsOwnClass() throws Exception {
		loadK20AndMatmul();
		// One block on each SM makes a single wave
		ConfigureModel.numBlocks = ConfigureModel.numSMs;
		// add, mul and mov fall in the compute class and ret in the misc class, giving the counts
		// 3 and 1.
		delayOf("add.s32 %r1, %r2, %r3;", "mul.lo.s32 %r4, %r1, 2;", "mov.u32 %r5, %r4;", "ret;");

		String features = features();
		assertTrue(features, features.contains("Comp_inst_kernel:3\n"));
		assertTrue(features, features.contains("Misc_inst_sim:1\n"));
	}

	@Test
	public void loopBlockAddsItsWholeCostPerIteration() throws Exception {
		loadK20AndMatmul();
		// 64 threads on each SM are fewer than warpScheduler * 32, so the clock starts at 0
		ConfigureModel.numBlocks = ConfigureModel.numSMs;
		ConfigureModel.numThreadsPerBlock = 64;
		String[] loop = { "$L1:", "add.s32 %r1, %r1, 1;", "mul.lo.s32 %r2, %r1, 2;", "setp.lt.s32 %p1, %r1, %r3;",
				"@%p1 bra $L1;" };

		// Zero iterations gives the cost of one pass; with 1 the delay doubles, so the loop body's
		// whole cost is added once for each iteration.
		ConfigureModel.numLoopIterations = 0;
		double once = delayOf(loop);
		ConfigureModel.numLoopIterations = 1;
		assertEquals(2 * once, delayOf(loop), 0);
	}

	@Test
	public void blocksPerSmRoundUp() throws Exception {
		loadK20AndMatmul();
		// This is exactly two blocks on each SM.
		ConfigureModel.numBlocks = 2 * ConfigureModel.numSMs;
		double twoBlocksPerSm = delayOf("add.s32 %r1, %r2, %r3;");

		// One block over a whole number per SM still takes a second block's place
		ConfigureModel.numBlocks = ConfigureModel.numSMs + 1;
		assertEquals(twoBlocksPerSm, delayOf("add.s32 %r1, %r2, %r3;"), 0);
	}
}
