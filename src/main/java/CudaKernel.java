/*
 * Models one PTX kernel and derives static performance figures from its instruction text. Trimmed
 * instruction lines, with directives and comments left out, gather in instListFromPtxFile.
 * divKernelInCodeBlocks then splits them into code blocks. countInstsPerBlock sums compute-type
 * counts over those blocks, and constructControlFlowAndCount feeds the same block list to the
 * execution and dependency graphs for latency and execution count. Separately, constructSingleDFG
 * builds a data flow graph over the whole instruction list, and ILP divides the instruction count
 * by that graph's longest dependency chain, so it must run after constructSingleDFG.
 */
import java.util.ArrayList;
import java.util.HashMap;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.singlekernel.CodeBlockDependencyGraph;
import solleVia.singlekernel.DataFlowGraph;
import solleVia.singlekernel.ExecuteBlockWise;
import solleVia.singlekernel.basicblock.CodeBlock;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMiscInsts;

import torbeRa.PTXUtil;

public class CudaKernel {
	
	
	public String cudaKernelName;
	public int cudakernelNum;
	
	/**
	 * Filled by divKernelInCodeBlocks; block i here carries block number i+1.
	 */
	public ArrayList<CodeBlock> listOfCodeBlockInKernel;
	public int numOfCodeBlockInKernel;
	
	public ArrayList<String> instListFromPtxFile;

	public int numOfThreadsPerBlock;
	public int numOfBlockInGrid;
	/**
	 * Seeded in the constructor with each compute benchmark's instName at zero; countInstsPerBlock
	 * writes keys from the instType's string form.
	 */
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
	/**
	 * Stays null until constructSingleDFG runs, so ILP and setLongestChain throw
	 * NullPointerException before then.
	 */
	public DataFlowGraph dfg;
	
	public double cudaKernelILP;
	
	public void makeCBInstGrpahOfAllCbInKernel() 
	{
		CodeBlock curBlock = null;
		for(int i= 0; i<this.numOfCodeBlockInKernel; ++i )
		{
			curBlock = this.listOfCodeBlockInKernel.get(i);
			curBlock.makeCBInstGraphFromCBNodes();
		}
	}
	public void constructSingleDFG() {
		// Sized one larger than the instruction count.
		this.dfg = new DataFlowGraph(this.instListFromPtxFile.size()+1);
		this.dfg.constructDFG(this.instListFromPtxFile);
	}
	
	public void divKernelInCodeBlocks()
	{
		numOfCodeBlockInKernel = 0;
		// Clearing first lets the split be rerun without keeping blocks from an earlier pass.
		this.listOfCodeBlockInKernel.clear();
		int currCodeBlockNum =0,currCodeBlockInstCount=0,i=0,numOfInstInPtxFile =0;
		EnumAllInsts instType = null;
		String instLine=null;
		numOfInstInPtxFile = instListFromPtxFile.size();
		for(i=0; i<numOfInstInPtxFile; ++i)
		{
			instLine = instListFromPtxFile.get(i);
			instType = PTXUtil.getCategoryOfInst(instLine);

			if(PTXUtil.isDirectiveOrComment(instLine)) {
				continue;
			}
			
			// A branch or return ends the current block, creating it first if it has no
			// instructions yet, so a lone branch still forms its own block.
			if(instType == EnumAllInsts.Misc  
					&& 
					(
					PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Branch ||
					PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Return) ) {
				if(currCodeBlockInstCount==0) {
					CodeBlock codeBlock = new CodeBlock();
					codeBlock.setBlockNum(currCodeBlockNum+1); //block numbers start at 1
					listOfCodeBlockInKernel.add(currCodeBlockNum,codeBlock);
				}
				listOfCodeBlockInKernel.get(currCodeBlockNum).listOfPtxInstInCudaBlock.add(instLine.trim());
				// Records the branch target label so a later pass can compare it with the block's
				// start label.
				if(instType == EnumAllInsts.Misc &&  PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Branch) {
					listOfCodeBlockInKernel.get(currCodeBlockNum).setBranchOutOfCodeBlock(PTXUtil.extractLabelNameFromInst(instLine));
				}
				if(instType == EnumAllInsts.Misc &&  PTXUtil.decodeTypeOfMiscInst(instLine) == EnumMiscInsts.Return) {
					listOfCodeBlockInKernel.get(currCodeBlockNum).isLastCodeBlockInKernel = true;
				}
				++currCodeBlockInstCount;
				++currCodeBlockNum;
				++numOfCodeBlockInKernel; 
				// Resetting the count makes the next instruction open a fresh block.
				currCodeBlockInstCount=0;
			}
			else if(instType== EnumAllInsts.Label){
				if(currCodeBlockInstCount!=0) {
					++currCodeBlockNum;
					++numOfCodeBlockInKernel; 
					currCodeBlockInstCount=0;
				}
				CodeBlock codeBlock = new CodeBlock();
				codeBlock.setBlockNum(currCodeBlockNum+1); //block numbers start at 1
				listOfCodeBlockInKernel.add(currCodeBlockNum,codeBlock);
				listOfCodeBlockInKernel.get(currCodeBlockNum).listOfPtxInstInCudaBlock.add(instLine.trim());
				listOfCodeBlockInKernel.get(currCodeBlockNum).setStartLabel(PTXUtil.extractLabelNameFromInst(instLine));
				++currCodeBlockInstCount;
			}
			else {	
				if(currCodeBlockInstCount==0) 
				{
					CodeBlock newBlock = new CodeBlock();
					newBlock.setBlockNum(currCodeBlockNum+1); //block numbers start at 1
					listOfCodeBlockInKernel.add(currCodeBlockNum,newBlock);
				}
				listOfCodeBlockInKernel.get(currCodeBlockNum).listOfPtxInstInCudaBlock.add(instLine.trim());
				++currCodeBlockInstCount;
			}
		}
		
		
		currCodeBlockInstCount=0;
		// Recounted from the list size because a trailing block with no branch or return is never
		// counted inside the loop. Example: "mov; $L1:; add; @p bra $L1; ret;" yields block 1
		// [mov], block 2 [$L1, add, bra] and block 3 [ret], and block 3 is marked last.
		this.numOfCodeBlockInKernel = this.listOfCodeBlockInKernel.size();
		CodeBlock curBlock= null;
		for(i= 0; i<this.numOfCodeBlockInKernel; ++i) 
		{
			curBlock = this.listOfCodeBlockInKernel.get(i);
			// A block whose branch target is its own start label is flagged as a loop; in the
			// example above, block 2 starts at and branches to $L1.
			if( curBlock.startLabelOfCodeBlock != null
					&& !curBlock.startLabelOfCodeBlock.equals("")
					&& curBlock.startLabelOfCodeBlock.equals(curBlock.branchCodeBlockToLabel)) 
			{
				curBlock.loopDetected = true;
			}

		}
	}
	
	public void countInstsPerBlock() {
		
		this.numOfCodeBlockInKernel = this.listOfCodeBlockInKernel.size();
		CodeBlock currCodeBlock = null;
		for(int i= 0; i<this.numOfCodeBlockInKernel; ++i ) {
			currCodeBlock = this.listOfCodeBlockInKernel.get(i);
			currCodeBlock.countInstructionTypesInBlock();
		}
		
	
		
		// Sums each compute type over all blocks; for example, 3 of a type in one block and 2 in
		// another store 5. The intValue call requires each block's map to hold every benchmark
		// type.
		EnumComputeInsts instType = null;
		int count=0;
		for(int i= 0; i<this.numOfCodeBlockInKernel; ++i ) 
		{
			currCodeBlock = this.listOfCodeBlockInKernel.get(i);
			for(int j= 0; j<AllMicrobenchmarks.numOfTypesOfComputInsts; ++j) 
			{
				instType = AllMicrobenchmarks.computeMicroBenchmarksList[j].instType;
				count = currCodeBlock.freqOfComputeInstInCodeBlock.get(instType).intValue();
				if(this.freqOfComputeInstTypesInKernel.containsKey(instType + ""))
				{
					this.freqOfComputeInstTypesInKernel.put(instType+"", this.freqOfComputeInstTypesInKernel.get(instType+"").intValue()+count);
				}
				else {
					this.freqOfComputeInstTypesInKernel.put(instType+"", count);
				}
			}
		}

	}
	

	public void addToInstListFromPtxFile(String instruction) 
	{
		// Directives and comments never enter the list, so ILP's instruction count excludes them.
		if(PTXUtil.isDirectiveOrComment(instruction)) {
			return;
		}
		
		this.instListFromPtxFile.add(instruction.trim());
	}
	

	public void constructControlFlowAndCount()
	{
		// Needs listOfCodeBlockInKernel already built by divKernelInCodeBlocks. Branching setup
		// and the dependency graph come first, then the topological sort stack, then the max and
		// min path searches whose results fill latency and minLatency.
		this.controlFlowGraph.initialiseBranchingToExecute(listOfCodeBlockInKernel);

		this.cfg.makeCodeBlockDependencyGraph(listOfCodeBlockInKernel);
	
		this.cfg.generateTopoSortStackOfGraph();

		this.cfg.setMaxLatencyPathInCBDependencyGraph();
		
		this.cfg.setMinLatencyPathInCBDependencyGraph();
		
		this.latency = cfg.getMaxLatencyPathInCBDependencyGraph();
		
		this.minLatency = cfg.getMinLatencyPathInCBDependencyGraph();
		
		
		this.overallInstExecCount = this.controlFlowGraph.getListOfCountOfInstStartingFromAnyBlock();
	}

	public void setKernelNameAndNumber(String kernelName, int kernelNum)
	{
		this.cudaKernelName = kernelName;
		this.cudakernelNum = kernelNum;
		
	}
	
	public CudaKernel(int numOfBlockInGrid,int numOfThreadsPerBlock) 
	{
		this.numOfBlockInGrid = numOfBlockInGrid;
		this.numOfThreadsPerBlock = numOfThreadsPerBlock;
		this.freqOfComputeInstTypesInKernel = new HashMap<String, Integer>();
		this.instListFromPtxFile = new ArrayList<String> ();
		this.listOfCodeBlockInKernel = new ArrayList<CodeBlock>();
		this.cudaKernelName="" ;
		// -1 marks a kernel whose number has not been set through setKernelNameAndNumber.
		this.cudakernelNum=-1 ;
		this.controlFlowGraph = new ExecuteBlockWise();
		this.cfg = new CodeBlockDependencyGraph();
		
		for(int i=0; i<AllMicrobenchmarks.numOfTypesOfComputInsts; ++i)
		{
			this.freqOfComputeInstTypesInKernel.put(AllMicrobenchmarks.computeMicroBenchmarksList[i].instName, 0);
		}

		this.instListFromPtxFile.clear();
		
		
		this.verifyString = "";
		 this.execTimeString = "";
		 this.controlFlowString= "";
		 this.instsExecCountString= ""; 
		 this.allInstsString= ""; 
		 this.kernelNumString = "";
	
	}
	public void setLongestChain() 
	{
		this.longestChain = this.dfg.getLongestDependencyChainLength();
	}
	public double getLongestChain() {
		return this.longestChain;
	}
	
	public double  ILP()
	{
		setLongestChain();
		// Double division, since longestChain is a double: 12 instructions with a chain of 4 give
		// 3.0. A zero chain gives Infinity, or NaN when the list is also empty.
		this.cudaKernelILP = this.instListFromPtxFile.size()/this.longestChain;
		return this.cudaKernelILP;
	}
}
