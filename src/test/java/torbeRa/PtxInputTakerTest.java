/*
 * Writes a PTX file with three kernels to a temporary folder and runs PtxInputTaker on it,
 * checking names, nested braces, the kernel cap, a missing file, and the results computed after
 * loading. The first kernel has a loop and a comment that names bra and ret, the second an inner
 * brace pair, and the third a constant load and code after its first ret. setUp loads the arch 0
 * tables with a small grid before pointing testBenchPath at the file.
 */
package torbeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mainDriver.ConfigureModel;
import mainDriver.MainRunner;
import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.singlekernel.CudaKernel;

public class PtxInputTakerTest {

	/**
	 * The parameter lines and the ")" line come before each kernel's opening brace, when the depth
	 * is still 0, so they are not stored as instructions.
	 */
	private static final String PTX = String.join("\n", ".version 7.5", ".target sm_75",
			".visible .entry first(", "\t.param .u32 first_param_0", ")", "{", "\t.reg .b32 %r<4>;",
			"\tld.param.u32 %r1, [first_param_0];", "\tmov.u32 %r2, 0;", "$L__BB0_1:", "\tadd.s32 %r2, %r2, 1;",
			"\t// a comment that names bra and ret", "\tsetp.lt.s32 %p1, %r2, %r1;", "\t@%p1 bra $L__BB0_1; // back",
			"\tret;", "}", "",
			".visible .entry second(", "\t.param .u64 second_param_0", ")", "{", "\t{", "\t.reg .b32 temp;", "\t}",
			"\tmov.u32 %r1, 1;", "\tret;", "}", "",
			".visible .entry third(", ")", "{", "\tld.const.f32 %f1, [coeff];", "\tadd.f32 %f2, %f1, %f1;", "\tret;",
			"\tmul.f32 %f3, %f2, %f2;", "$L__BB2_1:", "\tdiv.rn.f32 %f4, %f2, %f1;", "\tret;", "}", "");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		MainRunner.arch = 0;
		ConfigureModel.numBlocks = 4;
		ConfigureModel.numThreadsPerBlock = 64;
		ConfigureModel.maxRegistersPerInstruction = 8;
		ConfigureModel.numIndependentInsts = 4;
		// The tables are loaded after the grid is set, because the global load latency depends on
		// the thread count.
		AllMicrobenchmarks.initializeAll();
		File ptx = folder.newFile("two.ptx");
		Files.write(ptx.toPath(), PTX.getBytes(StandardCharsets.UTF_8));
		ConfigureModel.testBenchPath = ptx.getPath();
	}

	@Test
	public void findsAndCutsEveryEntryKernel() {
		ConfigureModel.maxNumberOfKernels = 4;
		PtxInputTaker taker = new PtxInputTaker();
		taker.loadComputePrint();

		assertEquals(3, taker.foundNumberOfKernels);
		CudaKernel first = taker.cudaKernelList[0];
		assertEquals("first", first.cudaKernelName);
		// The three blocks are the entry, the loop headed by $L__BB0_1, and the ret; the comment
		// line and the trailing // back add neither a block nor a branch.
		assertEquals(3, first.numOfCodeBlockInKernel);
		assertTrue(first.listOfCodeBlockInKernel.get(1).loopDetected);
		// The inner { } pair does not end the second kernel
		CudaKernel second = taker.cudaKernelList[1];
		assertEquals("second", second.cudaKernelName);
		// The inner brace pair only raises and lowers the depth, and the kernel's own closing
		// brace is not stored, so ret is the last stored line.
		assertEquals("ret;", second.instListFromPtxFile.get(second.instListFromPtxFile.size() - 1));
	}

	@Test
	public void constantLoadsAndUnreachedBlocksKeepTheirPlace() {
		ConfigureModel.maxNumberOfKernels = 4;
		PtxInputTaker taker = new PtxInputTaker();
		taker.loadComputePrint();

		CudaKernel third = taker.cudaKernelList[2];
		// A load from constant memory is no store: the add, then the div, wait on it, a chain of 2
		assertEquals(7 / 2.0, third.cudaKernelILP, 0);
		// Nothing reaches the blocks after the first ret, so both paths are the entry block alone
		double entry = third.listOfCodeBlockInKernel.get(0).sumOfLatecyOfAllInstInBlock;
		assertEquals(entry, third.latency, 0);
		assertEquals(entry, third.minLatency, 0);
	}

	@Test
	public void keepsAtMostMaxNumberOfKernels() {
		// With a cap of 1 the read loop stops as soon as the first kernel closes, so the second
		// and third are never read.
		ConfigureModel.maxNumberOfKernels = 1;
		PtxInputTaker taker = new PtxInputTaker();
		taker.loadComputePrint();

		assertEquals(1, taker.foundNumberOfKernels);
		assertEquals("first", taker.cudaKernelList[0].cudaKernelName);
	}

	@Test
	public void missingFileFindsNoKernel() {
		ConfigureModel.maxNumberOfKernels = 4;
		// The FileReader on a missing path throws, the exception is caught and printed, and the
		// compute loop then runs zero times.
		ConfigureModel.testBenchPath = new File(folder.getRoot(), "absent.ptx").getPath();
		PtxInputTaker taker = new PtxInputTaker();
		taker.loadComputePrint();

		assertEquals(0, taker.foundNumberOfKernels);
	}
}
