package solleVia.singlekernel;

import java.util.ArrayList;
import java.util.HashMap;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.singlekernel.basicblock.CodeBlock;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMiscInsts;

import torbeRa.PTXUtil;

/**
 * One kernel read from PTX text: its instructions, the code blocks they split into, and the
 * latency, count and ILP measures taken from them.
 */
public class CudaKernel {

	/* Cuda Kernel Name and Number */
	public String cudaKernelName;
	public int cudakernelNum;

	public ArrayList<CodeBlock> listOfCodeBlockInKernel;
	public int numOfCodeBlockInKernel;

	public ArrayList<String> instListFromPtxFile;

	public int numOfThreadsPerBlock;
	public int numOfBlockInGrid;

	public HashMap<String, Integer> freqOfComputeInstTypesInKernel;
	public double overallInstExecCount;
	public ExecuteBlockWise controlFlowGraph;
	public CodeBlockDependencyGraph cfg;

	public double overallDelay;

	public String kernelNumString;

	public String allInstsString;
	public String perBlockCountString;
	public String controlFlowString;
	public String instsExecCountString;
	public String execTimeString;
	public String verifyString;
	public int totMemCount;
	public int totComputeCount;
	public int totMiscCount;
	
	public double latency;
	public double minLatency;
	public double longestChain;
	public DataFlowGraph dfg;
	public double cudaKernelILP;

	public void makeCBInstGrpahOfAllCbInKernel() {
		CodeBlock curBlock = null;

		for (int i = 0; i < numOfCodeBlockInKernel; i++) {
			curBlock = listOfCodeBlockInKernel.get(i);
			curBlock.makeCBInstGraphFromCBNodes();
		}

	}

	/**
	 * One more node than the instruction count.
	 */
	public void constructSingleDFG()
	{
		// One node more than the number of instructions
		dfg = new DataFlowGraph(instListFromPtxFile.size()+1);
		
		// Construct the DFG
		dfg.constructDFG(instListFromPtxFile);
		
	}
	/**
	 * Splits the instructions into code blocks. A branch or return ends the current block. A label
	 * starts a new block. List index k holds the block numbered k + 1.
	 */
	public void divKernelInCodeBlocks()
	{
		numOfCodeBlockInKernel = 0;
		// Leaves old blocks out so the block index and the list index stay in step.
		listOfCodeBlockInKernel.clear();
		
		// Current Block or CodeBlock ignore the basic block term as it could be block of threads
		int currCodeBlockNum = 0;
		int currCodeBlockInstCount = 0;

		EnumAllInsts instType = null;
		String instLine = null;
		int numOfInstInPtxFile = instListFromPtxFile.size();

		for (int i = 0; i < numOfInstInPtxFile; i++) {
			instLine = instListFromPtxFile.get(i);

			// Decoding its type ie; memory, Compute or Misc but not directive
			instType = PTXUtil.getCategoryOfInst(instLine);

			// Directive and comment lines are skipped here. They are also never added to the
			// instruction list.
			if (!PTXUtil.isDirectiveOrComment(instLine)) 
			{
				// Check if its a misc
				// If branch or return than upto it belong to a single
				// Code Block
				if (instType == EnumAllInsts.Misc
						&& (PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Branch 
						|| PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Return)) {

					// If not exist create a new obj
					if (currCodeBlockInstCount == 0) {
						// A branch or return with no instructions before it in the block gets a
						// block of its own.
						CodeBlock codeBlock = new CodeBlock();

						// Block numbers begin from 1 and not 0
						codeBlock.setBlockNum(currCodeBlockNum + 1);

						// Create it at the current block index
						listOfCodeBlockInKernel.add(currCodeBlockNum, codeBlock);
					}

					// Set the instruction to the codeBlock
					listOfCodeBlockInKernel.get(currCodeBlockNum).listOfPtxInstInCudaBlock
							.add(instLine.trim());
					// Set the branch if we have a branch instruction
					if (instType == EnumAllInsts.Misc 
							&& PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Branch) {

						listOfCodeBlockInKernel.get(currCodeBlockNum)
								.setBranchOutOfCodeBlock(PTXUtil.extractLabelNameFromInst(instLine));
					}

					// Check if return instruction is used, it is end of kernel execution
					if (instType == EnumAllInsts.Misc 
							&& PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Return) {
						// The dependency graph gives this block no outgoing edges.
						listOfCodeBlockInKernel.get(currCodeBlockNum).isLastCodeBlockInKernel = true;
					}

					currCodeBlockInstCount++;

					// The branch or return closes this block,
					// the next instruction starts a new one
					currCodeBlockNum++;
					// Number of code block in a kernel will increase
					numOfCodeBlockInKernel++;
					// The next instruction, whatever it is, opens a new block.
					currCodeBlockInstCount = 0;
				} 
				else if (instType == EnumAllInsts.Label) {
					// A label always starts a new code block
					
					if (currCodeBlockInstCount != 0) {
						// Closes the current block only if it has instructions, so two labels in a
						// row do not leave an empty block.
						currCodeBlockNum++;
						// Number of code block in a kernel will increase
						numOfCodeBlockInKernel++;
						currCodeBlockInstCount = 0;
					}

					CodeBlock codeBlock = new CodeBlock();

					// Block numbers begin from 1 and not 0
					codeBlock.setBlockNum(currCodeBlockNum + 1);

					// Create it at the current block index
					listOfCodeBlockInKernel.add(currCodeBlockNum, codeBlock);
					listOfCodeBlockInKernel.get(currCodeBlockNum).listOfPtxInstInCudaBlock
							.add(instLine.trim());
					// Set the label, the branch instruction will 
					// point to this label, do not rely on block num
					listOfCodeBlockInKernel.get(currCodeBlockNum).setStartLabel(
							PTXUtil.extractLabelNameFromInst(instLine));

					currCodeBlockInstCount++;

				} 
				else {
					if (currCodeBlockInstCount == 0) {
						CodeBlock newBlock = new CodeBlock();

						// Block numbers begin from 1 and not 0
						newBlock.setBlockNum(currCodeBlockNum + 1); 

						// Create it at the current block index
						listOfCodeBlockInKernel.add(currCodeBlockNum, newBlock);
					}
					listOfCodeBlockInKernel.get(currCodeBlockNum).
					listOfPtxInstInCudaBlock.add(instLine.trim());
					currCodeBlockInstCount++;
				}

			} 
		}

		currCodeBlockInstCount = 0;

		// Recount from the list, since the loop counter skips a last block that ends without a
		// branch or return.
		numOfCodeBlockInKernel = listOfCodeBlockInKernel.size();

		// Detect loop from the start labels and the branch label outs        
		CodeBlock curBlock = null;
		for (int i = 0; i < numOfCodeBlockInKernel; i++) 
		{
			curBlock = listOfCodeBlockInKernel.get(i);
			// A block that branches back to its own start label is marked as a loop. The
			// dependency graph drops that self-edge.
			if (curBlock.startLabelOfCodeBlock != null
					&& !curBlock.startLabelOfCodeBlock.equals("")
					&& curBlock.startLabelOfCodeBlock
					.equals(curBlock.branchCodeBlockToLabel)) {

				curBlock.loopDetected = true;
			}
		}
	}

	public void countInstsPerBlock() {
		numOfCodeBlockInKernel = listOfCodeBlockInKernel.size();
		CodeBlock currCodeBlock = null;
		// instcount types
		for (int i = 0; i < numOfCodeBlockInKernel; i++) 
		{
			currCodeBlock = listOfCodeBlockInKernel.get(i);
			currCodeBlock.countInstructionTypesInBlock();
		}
		// for chosen micro bm for compute  instType
		EnumComputeInsts instType = null;
		// Count for each instruction in the code block
		int count = 0;
		for (int i = 0; i < numOfCodeBlockInKernel; i++) {
			currCodeBlock = listOfCodeBlockInKernel.get(i);
			for (int j = 0; j < AllMicrobenchmarks.numOfTypesOfComputInsts; j++) 
			{
				instType = AllMicrobenchmarks.computeMicroBenchmarksList[j].instType;
				// Access the map to get information from it
				count = currCodeBlock.freqOfComputeInstInCodeBlock.get(instType);
				// If key found,get the cur freq and update
				// else/compute count for overall kernel from each block
				if (freqOfComputeInstTypesInKernel.containsKey(instType + "")) 
				{
					freqOfComputeInstTypesInKernel
							.put(
									instType + "",
									freqOfComputeInstTypesInKernel.get(instType + "")
											.intValue() + count);
				}
				// add new key
				else { freqOfComputeInstTypesInKernel.put(instType + "", count); }
			}
		}
	}// End of Count Method

	public void addToInstListFromPtxFile(String instruction) {
		// We dont need directive and single line comments from *.ptx file
		if (PTXUtil.isDirectiveOrComment(instruction))
			return;	
		instListFromPtxFile.add(instruction.trim());
	}

	/**
	 * Order matters: the topological sort must come before both path passes, and the max pass
	 * before the min pass, because the min pass empties topoOrder.
	 */
	public void constructControlFlowAndCount() 
	{
		// The graph is implicit in the list of code blocks
		controlFlowGraph.initialiseBranchingToExecute(listOfCodeBlockInKernel);
		
		// Build the code block dependency graph from the blocks
		cfg.makeCodeBlockDependencyGraph(listOfCodeBlockInKernel);

		// Topological sort, then the max and min latency paths
		// using the weights of the blocks
	
		cfg.generateTopoSortStackOfGraph();
		cfg.setMaxLatencyPathInCBDependencyGraph();
		cfg.setMinLatencyPathInCBDependencyGraph();
		
		latency = cfg.getMaxLatencyPathInCBDependencyGraph();
		minLatency = cfg.getMinLatencyPathInCBDependencyGraph();
		
		overallInstExecCount = controlFlowGraph
				.getListOfCountOfInstStartingFromAnyBlock();

	}// End of construct Control Flow and Count Method

	public void setKernelNameAndNumber(String kernelName, int kernelNum) {
		this.cudaKernelName = kernelName;
		this.cudakernelNum = kernelNum;
	}

	// Create the kernel object
	public CudaKernel(int numOfBlockInGrid, int numOfThreadsPerBlock) 
	{
		this.numOfBlockInGrid = numOfBlockInGrid;
		this.numOfThreadsPerBlock = numOfThreadsPerBlock;

		this.freqOfComputeInstTypesInKernel = new HashMap<String, Integer>();
		this.instListFromPtxFile = new ArrayList<String>();
		this.listOfCodeBlockInKernel = new ArrayList<CodeBlock>();
		this.cudaKernelName = "";
		this.cudakernelNum = -1;
		this.controlFlowGraph = new ExecuteBlockWise();
		
		cfg = new CodeBlockDependencyGraph();
		for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfComputInsts; i++) {
			this.freqOfComputeInstTypesInKernel
					.put(AllMicrobenchmarks.computeMicroBenchmarksList[i].instName,
							0);
		}
		instListFromPtxFile.clear();
		this.verifyString = "";
		this.execTimeString = "";
		this.controlFlowString = "";
		this.instsExecCountString = "";
		this.allInstsString = "";
		this.kernelNumString = "";
	}// End of CudaKernel Method
	
	
	public void setLongestChain()
	{
		  longestChain = dfg.getLongestDependencyChainLength();    
	}
	
	public double getLongestChain()
	{
		return longestChain;
	}

	public double ILP()
	{
		//Total No. of Instructions / Longest Path Length
		setLongestChain();

		// Instruction count over the longest dependency chain. For 120 instructions and a chain of
		// 30 this gives 4.0. A chain of 0 gives Infinity or NaN, since the division is done in
		// double.
		cudaKernelILP = instListFromPtxFile.size() / ( longestChain);
		return cudaKernelILP;
	}
}// End of class
