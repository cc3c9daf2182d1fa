/*
 * Checks three results on arch 0: a block's thread-level parallelism from its warps and its blocks
 * per SM, an instruction's delay below saturation, and a block's ILP from the dependency graph
 * that makeCBInstGraphFromCBNodes builds. The register limit and the independent-instruction width
 * are set before the tables load.
 */
package solleVia.singlekernel.basicblock;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import mainDriver.ConfigureModel;
import mainDriver.MainRunner;
import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.instructiontypes.ComputeInstsMicroBenchmarks;

public class ParallelismAndDelayTest {

	@Before
	public void setUp() {
		MainRunner.arch = 0;
		ConfigureModel.maxRegistersPerInstruction = 8;
		ConfigureModel.numIndependentInsts = 4;
		AllMicrobenchmarks.initializeAll();
	}

	@Test
	public void blockParallelismFollowsItsWorkedExample() {
		// These static values are set here, so the result does not depend on what earlier tests
		// left in them.
		ConfigureModel.warpSize = 32;
		ConfigureModel.numBlocks = 100;
		ConfigureModel.numSMs = 15;
		CodeBlock block = new CodeBlock();
		block.listOfPtxInstInCudaBlock.add("add.s32 %r1, %r2, %r3;");
		block.listOfPtxInstInCudaBlock.add("mul.lo.s32 %r4, %r5, %r6;");
		block.makeCBInstGraphFromCBNodes();

		block.calculateParallelism(256, 100);
		// 0.92 * 8 warps * ceil(100 / 15) = 51.52, rounded up
		assertEquals(52, block.TLP);
	}

	@Test
	public void delayBelowSaturationIsLatencyOverWarps() {
		// fadd on arch 0: latency 9, saturating at 36 warps for ILP 1
		ComputeInstsMicroBenchmarks fadd = AllMicrobenchmarks.computeMicroBenchmarksList[0];
		assertEquals(9, fadd.latency);
		// With 4 warps, below the 36 at which fadd saturates, the delay is 9 / 4 = 2.25.
		assertEquals(2.25, fadd.getCalculatedDelay(4, 1), 1e-12);
	}

	@Test
	public void blockIlpGroupsIndependentInstructionsAndSplitsReadAfterWrite() {
		// The destinations r1, r4 and r7 are never read by another instruction in the block, so
		// none of the three depends on another.
		CodeBlock independent = new CodeBlock();
		independent.listOfPtxInstInCudaBlock.add("add.s32 %r1, %r2, %r3;");
		independent.listOfPtxInstInCudaBlock.add("mul.lo.s32 %r4, %r5, %r6;");
		independent.listOfPtxInstInCudaBlock.add("sub.s32 %r7, %r8, %r9;");
		independent.makeCBInstGraphFromCBNodes();
		// Three independent instructions, fewer than numIndependentInsts, take one cycle
		assertEquals(3, independent.ILP, 0);

		CodeBlock dependent = new CodeBlock();
		dependent.listOfPtxInstInCudaBlock.add("add.s32 %r1, %r2, %r3;");
		dependent.listOfPtxInstInCudaBlock.add("mul.lo.s32 %r4, %r1, %r5;");
		dependent.makeCBInstGraphFromCBNodes();
		// The mul reads the add's %r1, so each takes a cycle of its own
		assertEquals(1, dependent.ILP, 0);
	}
}
