package solleVia.singlekernel;

import java.util.ArrayList;

import mainDriver.ConfigureModel;

import solleVia.singlekernel.basicblock.CodeBlock;

/**
 * Executes the code blocks of one kernel along its control flow to count the instructions run.
 * Unlike CodeBlockDependencyGraph, branches back to an earlier block or to the block itself are
 * kept, since they make the loops.
 */
public class ExecuteBlockWise {

	public ArrayList<CodeBlock> basicBlockList;
	/* Indexes of the blocks each block can go to next: the fall-through first, then the branch target */
	public ArrayList<ArrayList<Integer>> nextBlocks;
	/* Instructions executed when the kernel starts at each block */
	public ArrayList<Double> listOfCountOfInstStartingFromAnyBlock;

	/**
	 * Must run before getListOfCountOfInstStartingFromAnyBlock, which reads basicBlockList and
	 * nextBlocks. Each block gets at most two next blocks: the fall-through and one branch target.
	 */
	public void initialiseBranchingToExecute(ArrayList<CodeBlock> basicBlockListIn) {
		basicBlockList = basicBlockListIn;
		nextBlocks = new ArrayList<>();

		for (int i = 0; i < basicBlockList.size(); i++) {
			CodeBlock curBlock = basicBlockList.get(i);
			ArrayList<Integer> next = new ArrayList<>();

			// A block ending in a return goes nowhere
			if (!curBlock.isLastCodeBlockInKernel) {
				// The last block in the list has no fall-through.
				if (i < basicBlockList.size() - 1) {
					next.add(i + 1);
				}
				if (curBlock.isContainBranchToLabel) {
					// Only the first block starting with the label is taken. A label that no block
					// starts with adds no target.
					for (int j = 0; j < basicBlockList.size(); j++) {
						CodeBlock target = basicBlockList.get(j);
						if (target.isContainStartLabel
								&& target.startLabelOfCodeBlock.equals(curBlock.branchCodeBlockToLabel)) {
							// A branch to the very next block is the fall-through already
							if (!next.contains(j)) {
								next.add(j);
							}
							break;
						}
					}
				}
			}
			nextBlocks.add(next);
		}
	}

	/**
	 * Counts, for each block, the instructions executed when the kernel starts there, and returns
	 * the sum of those counts.
	 */
	public double getListOfCountOfInstStartingFromAnyBlock() {
		listOfCountOfInstStartingFromAnyBlock = new ArrayList<>();
		double total = 0;

		for (int i = 0; i < basicBlockList.size(); i++) {
			// Each start gets an empty path, so a loop is only closed by a block reached from this
			// start.
			double count = countInstExecutedFrom(i, new ArrayList<Integer>());
			listOfCountOfInstStartingFromAnyBlock.add(count);
			total += count;
		}
		return total;
	}

	/**
	 * Instructions executed from block blockNum on, given the blocks on the path that led to it.
	 * A next block already on the path closes a loop: the blocks from it to this one run
	 * numLoopIterations times in all, so they count numLoopIterations - 1 times more here. Of two
	 * ways on, the branch target is weighted by branchProbability and the fall-through by the
	 * rest.
	 */
	private double countInstExecutedFrom(int blockNum, ArrayList<Integer> path) {
		path.add(blockNum);
		double count = basicBlockList.get(blockNum).totalExecutableInstCount;
		ArrayList<Integer> waysOn = new ArrayList<>();

		for (int next : nextBlocks.get(blockNum)) {
			// Only a block already on the current path closes a loop. A block reached by two
			// different paths is counted once on each path.
			int loopStart = path.indexOf(next);
			if (loopStart < 0) {
				waysOn.add(next);
				continue;
			}
			double loopCount = 0;
			for (int k = loopStart; k < path.size(); k++) {
				loopCount += basicBlockList.get(path.get(k)).totalExecutableInstCount;
			}
			// With numLoopIterations 1 this adds nothing, and with 0 it takes one pass of the loop
			// off. A loop body of 3 instructions with 10 iterations adds 27.
			count += (ConfigureModel.numLoopIterations - 1) * loopCount;
		}

		// nextBlocks lists the fall-through first, so index 0 gets 1 - branchProbability. If one
		// way closes a loop, the other is followed with weight 1.
		if (waysOn.size() == 2) {
			count += (1 - ConfigureModel.branchProbability) * countInstExecutedFrom(waysOn.get(0), path)
					+ ConfigureModel.branchProbability * countInstExecutedFrom(waysOn.get(1), path);
		} else if (waysOn.size() == 1) {
			count += countInstExecutedFrom(waysOn.get(0), path);
		}

		// The same path list is shared through the recursion, so this block is removed before
		// returning to the caller.
		path.remove(path.size() - 1);
		return count;
	}
}
