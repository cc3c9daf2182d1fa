/*
 * Builds one four-block kernel with a forward branch and a self-loop, counts it with
 * constructControlFlowAndCount, and checks the sum of the counts from every start block for two
 * loop counts, with branchProbability 0.25.
 */
package solleVia.singlekernel;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import mainDriver.ConfigureModel;
import mainDriver.MainRunner;
import solleVia.instructiontypes.AllMicrobenchmarks;

public class ExecuteBlockWiseTest {

	// Blocks: A (3 executable, branches to D), B (3, loops on itself), C (1), D (1, ret)
	private static final String[] PTX = { "mov.u32 %r1, 0;", "setp.ge.s32 %p1, %r1, 4;", "@%p1 bra $L_end;",
			"$L_loop:", "add.s32 %r1, %r1, 1;", "setp.lt.s32 %p2, %r1, 4;", "@%p2 bra $L_loop;",
			"mul.lo.s32 %r2, %r1, 2;", "$L_end:", "ret;" };

	@Before
	public void setUp() {
		MainRunner.arch = 0;
		ConfigureModel.maxRegistersPerInstruction = 8;
		AllMicrobenchmarks.initializeAll();
		ConfigureModel.branchProbability = 0.25;
	}

	/**
	 * A new kernel is built on every call, and numLoopIterations is set first because it is read
	 * while the blocks are counted.
	 */
	private double executedInstructions(int loopIterations) {
		ConfigureModel.numLoopIterations = loopIterations;
		CudaKernel kernel = new CudaKernel(1, 32);
		for (String line : PTX) {
			kernel.addToInstListFromPtxFile(line);
		}
		kernel.divKernelInCodeBlocks();
		kernel.countInstsPerBlock();
		kernel.constructControlFlowAndCount();
		return kernel.overallInstExecCount;
	}

	@Test
	public void countsLoopsAndWeightsBranchesFromEveryStartBlock() {
		// From D 1, from C 2, from B 3N + 2, from A 3 + 0.75 * (3N + 2) + 0.25 * 1
		assertEquals(7 + 5 + 2 + 1, executedInstructions(1), 1e-9);
		// With N = 10, B gives 3 * 10 + 2 = 32 and A gives 3 + 0.75 * 32 + 0.25 = 27.25; the
		// fall-through B gets the 0.75 because it comes first among A's next blocks.
		assertEquals(27.25 + 32 + 2 + 1, executedInstructions(10), 1e-9);
	}
}
