/*
 * Checks the AllMicrobenchmarks tables after initializeAll on two architectures: how PTXUtil
 * classifies global loads, stores and branches, the latencies found at each memory type's ordinal,
 * and the arch 0 global load latency, which depends on the thread count.
 */
package solleVia.instructiontypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mainDriver.ConfigureModel;
import mainDriver.MainRunner;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumMemoryInsts;
import solleVia.valueconstants.EnumMiscInsts;
import torbeRa.PTXUtil;

public class AllMicrobenchmarksTest {

	@Test
	public void v100TablesClassifyGlobalAccessesAndBranches() {
		MainRunner.arch = 4;
		// initializeAll reads MainRunner.arch, so arch is set before the call.
		AllMicrobenchmarks.initializeAll();

		String load = "ld.global.f32 %f1, [%rd1];";
		String store = "st.global.f32 [%rd2], %f1;";
		assertEquals(EnumAllInsts.MemAccess, PTXUtil.getCategoryOfInst(load));
		EnumMemoryInsts loadType = PTXUtil.decodeTypeOfMemInst(load);
		assertEquals(EnumMemoryInsts.GlobalLoad, loadType);
		// The memory table is indexed by the decoded type's ordinal.
		assertEquals(452, AllMicrobenchmarks.memoryMicroBenchmarksList[loadType.ordinal()].latency, 0);
		EnumMemoryInsts storeType = PTXUtil.decodeTypeOfMemInst(store);
		assertEquals(EnumMemoryInsts.GlobalStore, storeType);
		assertEquals(270, AllMicrobenchmarks.memoryMicroBenchmarksList[storeType.ordinal()].latency, 0);

		String branch = "@%p1 bra $L__BB0_2;";
		assertEquals(EnumAllInsts.Misc, PTXUtil.getCategoryOfInst(branch));
		assertEquals(EnumMiscInsts.Branch, PTXUtil.decodeTypeOfMiscInst(branch));
	}

	@Test
	public void k20LoadLatencyPastTheLastBreakFollowsTheLastSegment() {
		MainRunner.arch = 0;
		// The load latency depends on the grid, so the block count and block size are set before
		// initializeAll: 10000 * 256 gives the thread count the curve is evaluated at.
		ConfigureModel.numBlocks = 10000;
		ConfigureModel.numThreadsPerBlock = 256;
		AllMicrobenchmarks.initializeAll();

		// 2560000 threads: -0.00005988 * 2560000 + 574.1
		assertEquals(420.8072, AllMicrobenchmarks.memoryMicroBenchmarksList[0].latency, 1e-9);
	}
}
