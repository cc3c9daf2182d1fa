package mainDriver;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ConfigureModelTest {

	@Before
	public void setUp() {
		// The inputs ship in .eclipse/ at the checkout's root
		System.setProperty("user.home", System.getProperty("user.dir"));
	}

	@Test
	public void readsTheArchHardwareFileAndTheBenchmarkConfig() {
		MainRunner.arch = 0;
		ConfigureModel.getConfigFile("matmul", "config.properties");
		assertEquals(13, ConfigureModel.numSMs);
		assertEquals(256, ConfigureModel.numThreadsPerBlock);

		MainRunner.arch = 4;
		ConfigureModel.getConfigFile("matmul", "config.properties");
		assertEquals(80, ConfigureModel.numSMs);
	}

	@Test
	public void transferOverheadUsesTheSmallerBandwidthPlusBothOverheads() {
		MainRunner.arch = 0;
		ConfigureModel.getConfigFile("matmul", "config.properties");
		ConfigureModel.cudaContextInitializationOverhead = 1.5;
		ConfigureModel.kernelLaunchOverhead = 0.25;

		// eqCoeff1 2, eqConst 500: 2 * 1000 + 500 = 2500, below the peak of 8000
		assertEquals(1000.0 / 2500 + 1.5 + 0.25, new ConfigureModel().getTotalOverhead(1000), 1e-12);
	}
}
