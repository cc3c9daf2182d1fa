/*
 * Tests how ConfigureModel loads the hardware file picked by MainRunner.arch together with a
 * benchmark config, the transfer overhead it derives from them, and that a config missing a key
 * makes a MainRunner run exit with status 1. The loaded values live in static fields, so each test
 * sets arch and reloads before it asserts anything.
 */
package mainDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigureModelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// The inputs ship in .eclipse/ at the checkout's root
		System.setProperty("user.home", System.getProperty("user.dir"));
	}

	@Test
	public void readsTheArchHardwareFileAndTheBenchmarkConfig() {
		MainRunner.arch = 0;
		// With arch 0 the loaded hardware file gives 13 SMs, and matmul's config gives 256 threads
		// per block.
		ConfigureModel.getConfigFile("matmul", "config.properties");
		assertEquals(13, ConfigureModel.numSMs);
		assertEquals(256, ConfigureModel.numThreadsPerBlock);

		// Reloading with arch 4 overwrites numSMs, so each load replaces the static values left by
		// the one before it.
		MainRunner.arch = 4;
		ConfigureModel.getConfigFile("matmul", "config.properties");
		assertEquals(80, ConfigureModel.numSMs);
	}

	@Test
	public void transferOverheadUsesTheSmallerBandwidthPlusBothOverheads() {
		MainRunner.arch = 0;
		ConfigureModel.getConfigFile("matmul", "config.properties");
		// Both overheads are set after loading, so the expected sum does not depend on what the
		// config file holds for them.
		ConfigureModel.cudaContextInitializationOverhead = 1.5;
		ConfigureModel.kernelLaunchOverhead = 0.25;

		// eqCoeff1 2, eqConst 500: 2 * 1000 + 500 = 2500, below the peak of 8000
		assertEquals(1000.0 / 2500 + 1.5 + 0.25, new ConfigureModel().getTotalOverhead(1000), 1e-12);
	}

	@Test
	public void configMissingAKeyEndsTheRunAsAFailure() throws Exception {
		// The child's home holds only arch 0's hardware file and a benchmark folder named partial,
		// so the run cannot fall back on the complete config in the checkout.
		Path home = folder.getRoot().toPath();
		Path hardware = Paths.get(".eclipse", "gpuhardware", "configGPUHardware_k20.properties");
		Files.createDirectories(home.resolve(hardware).getParent());
		Files.copy(hardware, home.resolve(hardware));
		// matmul's config without its last key, Occupancy
		List<String> config = Files.readAllLines(Paths.get(".eclipse", "matmul", "config.properties"));
		Path partial = Files.createDirectories(home.resolve(".eclipse/partial"));
		Files.write(partial.resolve("config.properties"), config.subList(0, config.size() - 1));

		// The failure is judged by exit status, so the run needs its own JVM; it reuses this
		// test's classpath and gets arch 0 and the folder name as arguments.
		Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "mainDriver.MainRunner", "0",
				"partial").redirectErrorStream(true).start();
		// The \A delimiter makes next() return all of the child's merged stdout and stderr as a
		// single token.
		String out = new Scanner(run.getInputStream(), "UTF-8").useDelimiter("\\A").next();

		// out is passed as the message, so a failing assertion shows what the child printed.
		assertEquals(out, 1, run.waitFor());
		assertTrue(out, out.contains("Type conversion exception: program config file."));
	}
}
