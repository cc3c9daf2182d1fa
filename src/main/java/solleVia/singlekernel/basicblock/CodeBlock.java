/*
 * Holds one code block's PTX instructions and derives figures from them: counts per instruction
 * category, a latency sum weighted by microbenchmark latencies, an ILP estimate from a
 * CodeBlockInstGraph, and a parallelism value that combines ILP with estimated warps per SM.
 * setSumOfLatencyInBlock reads the frequency maps, so it only gives a meaningful sum after
 * countInstructionTypesInBlock has filled them. calculateParallelism dereferences cbInstGraph, so
 * makeCBInstGraphFromCBNodes must run first. The block's start label and branch target label are
 * stored alongside these figures.
 */
package solleVia.singlekernel.basicblock;

import java.util.ArrayList;
import java.util.HashMap;

import mainDriver.ConfigureModel;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMemoryInsts;
import solleVia.valueconstants.EnumMiscInsts;

import torbeRa.PTXUtil;

public class CodeBlock {

	public int codeBlockNum;

	/*all instruction contain in this code block*/
	public ArrayList<String> listOfPtxInstInCudaBlock = new ArrayList<>();

	public double totalInstInCodeBlock;
	public double totalExecutableInstCount;

	public HashMap <EnumComputeInsts, Integer> freqOfComputeInstInCodeBlock = new HashMap<>();
	public HashMap <EnumMemoryInsts, Integer> freqOfMemInstInCodeBlock = new HashMap<>();
	public HashMap <EnumMiscInsts, Integer> freqOfMiscInstInCodeBlock = new HashMap<>();

	/**
	 * These four counters only ever increase; countInstructionTypesInBlock resets
	 * totalInstInCodeBlock and totalExecutableInstCount but not these.
	 */
	public int totalMemInstInCodeBlock;
	public int totalComputeInstInCodeBlock;
	public int totalMiscInscInCodeBlock;
	public int totalUnknownInstInCodeBlock;
	/**
	 * Accumulated with += and never zeroed, so each call to setSumOfLatencyInBlock adds another
	 * full sum on top.
	 */
	public double sumOfLatecyOfAllInstInBlock;

	public double parallelism;
	public double ILP; // Instruction Level Parallelism
	public int TLP; //Thread Level Parallelism
	public String startLabelOfCodeBlock;
	public String branchCodeBlockToLabel;
	public boolean isContainStartLabel;
	public boolean isContainBranchToLabel;
	public boolean loopDetected;
	public boolean isLastCodeBlockInKernel;

	/*instruction graph within a CodeBlock which is used to find ILP */
	public CodeBlockInstGraph cbInstGraph;

	public void setBlockNum(int num) {
		this.codeBlockNum = num;
	}


	/**
	 * Every map is pre-filled with zero per key so the get(...) + 1 increments below never unbox
	 * null; the compute and memory keys are the first N enum constants, N being the matching
	 * microbenchmark list length.
	 */
	public CodeBlock() {

		listOfPtxInstInCudaBlock.clear();
		freqOfComputeInstInCodeBlock.clear();
		freqOfMemInstInCodeBlock.clear();
		freqOfMiscInstInCodeBlock.clear();	

		//initialize hashmap for compute instruction type
		for (int i=0; i < AllMicrobenchmarks.computeMicroBenchmarksList.length; i++) {

			freqOfComputeInstInCodeBlock.put (EnumComputeInsts.values()[i], 0);
		}

		//initialize hashmap for memory instruction type
		for (int i=0; i < AllMicrobenchmarks.memoryMicroBenchmarksList.length; i++) {

			freqOfMemInstInCodeBlock.put (EnumMemoryInsts.values()[i], 0);
		}

		//initialize hashmap for miscellaneous instruction type
		for (int i=0; i < EnumMiscInsts.values().length; i++) {
			freqOfMiscInstInCodeBlock.put (EnumMiscInsts.values()[i], 0);
		}

		branchCodeBlockToLabel = "";
		startLabelOfCodeBlock = "";
	}


	public void calculateParallelism(int numOfThreadsPerBlock,int numOfBlockInKernel) {

		// ILP is recomputed from the existing graph, dividing by all instructions in the block.
		this.ILP = cbInstGraph.calculateILPFromCBGraph(totalInstInCodeBlock);

		double occupancyScaleFactor = 0.92;
		double warpsPerBlock =  (1.0*numOfThreadsPerBlock/ConfigureModel.warpSize);

		// Example: 256 threads per block and warpSize 32 give 8 warps; 100 blocks over 15 SMs
		// gives ceil(6.67)=7; 0.92*8*7 = 51.52.
		double warpsSM = occupancyScaleFactor*warpsPerBlock*Math.ceil((double)ConfigureModel.numBlocks/ConfigureModel.numSMs);

		// The result is capped at 64 warps per SM, and TLP rounds up, so 51.52 becomes 52.
		double maxWarpsSM = Math.min(warpsSM, 64);
		TLP = (int) Math.ceil(maxWarpsSM);


		//here for each dynamic warp, parallel ILP will be there
		//assuming warp will execute simultaneously.
		parallelism = TLP * ILP;

	}

	public double getMPD() {

		double latency = AllMicrobenchmarks.getMemLatency();
		double warp_bancdwidth = (ConfigureModel.warpSize*4.0)/latency;

		// active_warps is threads per block scaled by achieved occupancy; the result is the
		// smaller of that and the bandwidth-limited count, with the bandwidth given in GB/s and
		// multiplied by 1e9.
		double active_warps = ConfigureModel.numThreadsPerBlock*ConfigureModel.achievedOccupancy;

		double mpd = Math.min(active_warps , (ConfigureModel.globalMemBandwidth*Math.pow(10,9))/(ConfigureModel.numSMs*active_warps*warp_bancdwidth));

		return mpd;
	}


	/*
	 *	This public void countInstructionTypesInBlock() will do the required counting for 
	 *  per CudaBlock respective instruction %age (using frequency array and instruction mix value)
	 *  in further steps
	 */
	public void countInstructionTypesInBlock() {

		// Resets the totals from the current list size; the loop then reads the list by index up
		// to it.
		totalInstInCodeBlock = listOfPtxInstInCudaBlock.size();
		totalExecutableInstCount = 0;

		EnumAllInsts instType = null;
		EnumComputeInsts computeType = null;
		EnumMemoryInsts memType = null; 
		EnumMiscInsts miscType = null;	
		String currInstInCodeBlock = null;

		//find all different types present in current code block
		//and use them to do required setting
		for (int i = 0; i < totalInstInCodeBlock; i++) {
			currInstInCodeBlock = listOfPtxInstInCudaBlock.get(i);
			instType = PTXUtil.getCategoryOfInst(currInstInCodeBlock);

			// Each instruction lands in exactly one of compute, memory, misc or unknown, while the
			// executable count below is tallied separately.
			if (instType == EnumAllInsts.Computation) {

				computeType = PTXUtil.decodeTypeOfComputeInst(currInstInCodeBlock);
				// The decoded type must be one of the keys put in the constructor, otherwise get
				// returns null and unboxing it throws.
				int value = freqOfComputeInstInCodeBlock.get(computeType) + 1;
				freqOfComputeInstInCodeBlock.put(computeType, value);
				++totalComputeInstInCodeBlock;
			}
			else if(instType == EnumAllInsts.MemAccess) {

				memType = PTXUtil.decodeTypeOfMemInst(currInstInCodeBlock);
				int value = freqOfMemInstInCodeBlock.get(memType) + 1;
				freqOfMemInstInCodeBlock.put(memType, value);
				++totalMemInstInCodeBlock;
			}
			else if(instType == EnumAllInsts.Misc) {

				miscType = PTXUtil.decodeTypeOfMiscInst(currInstInCodeBlock);
				int value = freqOfMiscInstInCodeBlock.get(miscType) + 1;
				freqOfMiscInstInCodeBlock.put(miscType, value);
				++totalMiscInscInCodeBlock;
			}
			else
			{
				++totalUnknownInstInCodeBlock;
			}

			if(PTXUtil.isExecutableInst(currInstInCodeBlock)) {
				++totalExecutableInstCount;
			}

		}

	}

	/**
	 * Nodes are added in list order so node numbers match list positions; initialiseCBNodesAdjList
	 * must run before the ILP call because it sets the isNodeIndependent flags that the ILP
	 * grouping reads.
	 */
	public void makeCBInstGraphFromCBNodes() {

		totalInstInCodeBlock = listOfPtxInstInCudaBlock.size();

		//make new CUDA block instruction graph of size instruction 
		cbInstGraph = new CodeBlockInstGraph((int) totalInstInCodeBlock);

		String currInstInCbPtxList = "";
		for(int i = 0; i < totalInstInCodeBlock; i++) {

			currInstInCbPtxList = listOfPtxInstInCudaBlock.get(i);
			cbInstGraph.makeCBNodeInGraphFor(currInstInCbPtxList);
		}

		cbInstGraph.initialiseCBNodesAdjList();

		ILP = cbInstGraph.calculateILPFromCBGraph(totalInstInCodeBlock);

	}

	/**
	 * This will set start label of Cuda Block if present
	 * 
	 * @param startLabel
	 */
	public void setStartLabel(String startLabel) {

		// A null or empty label leaves both the flag and the previous label unchanged.
		if((startLabel == null) || (startLabel.equals("")))
		{
			return;
		}

		isContainStartLabel = true;
		startLabelOfCodeBlock = startLabel;

	}

	/**
	 * This will set the label the Cuda Block branches to, if present
	 * 
	 * @param branchToLabel
	 */
	public void setBranchOutOfCodeBlock(String branchToLabel) {

		// As with setStartLabel, a null or empty label is ignored.
		if((branchToLabel == null) || (branchToLabel.equals("")))
		{
			return;
		}

		isContainBranchToLabel = true;
		branchCodeBlockToLabel = branchToLabel;

	}


	public void setSumOfLatencyInBlock() {

		for (int i = 0; i < AllMicrobenchmarks.computeMicroBenchmarksList.length; i++) {
			sumOfLatecyOfAllInstInBlock += freqOfComputeInstInCodeBlock.get(AllMicrobenchmarks.computeMicroBenchmarksList[i].instType) * AllMicrobenchmarks.computeMicroBenchmarksList[i].latency;
		}

		// Memory entries use numOfTypesOfMemoryInsts as the bound, not the list length.
		for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfMemoryInsts; i++) {
			sumOfLatecyOfAllInstInBlock += freqOfMemInstInCodeBlock.get(AllMicrobenchmarks.memoryMicroBenchmarksList[i].instType) * AllMicrobenchmarks.memoryMicroBenchmarksList[i].latency;
		}
		for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfMiscInsts; i++) {

			// Branch entries are skipped, so branches add no latency to the sum.
			if(AllMicrobenchmarks.miscMicroBenchmarksList[i].instType == EnumMiscInsts.Branch)
			{
				continue;
			}
			sumOfLatecyOfAllInstInBlock += freqOfMiscInstInCodeBlock.get(AllMicrobenchmarks.miscMicroBenchmarksList[i].instType) * AllMicrobenchmarks.miscMicroBenchmarksList[i].latency;
		}

	}
}
