package solleVia.singlekernel.basicblock;

import mainDriver.ConfigureModel;

import solleVia.valueconstants.EnumAllInsts;

import torbeRa.PTXUtil;

/**
 * Per-block instruction graph used to estimate ILP. Instructions are grouped into cycles of up to
 * numIndependentInsts consecutive independent ones.
 */
public class CodeBlockInstGraph {

	public int maxPossibleCBNodesInGraph;
	public int indexOfLastCBNodesInGraph;
	public CodeBlockInstNode[] codeBlockInstNodeList;

	public CodeBlockInstGraph(int maxNodesInCBGraph) {
		this.maxPossibleCBNodesInGraph = maxNodesInCBGraph;

		codeBlockInstNodeList = new CodeBlockInstNode[maxPossibleCBNodesInGraph];

		for( int i=0; i< maxPossibleCBNodesInGraph; i++) {

			codeBlockInstNodeList[i] = new CodeBlockInstNode();
		}
	}


	public void makeCBNodeInGraphFor(String instToBeInserted) {

		CodeBlockInstNode cbInstNode = new CodeBlockInstNode();
		cbInstNode.setCBNodeParameter(indexOfLastCBNodesInGraph, instToBeInserted);

		codeBlockInstNodeList[indexOfLastCBNodesInGraph] = cbInstNode;
		++indexOfLastCBNodesInGraph;
	}


	/**
	 * A negative ConfigureModel.numIndependentInsts does not stop the loop, but the grouping then
	 * assumes it is at least 1. If every node is a label, the cycle count is 0 and the result is
	 * 0/0 or divides by zero.
	 */
	public double calculateILPFromCBGraph(double numInstructionsTotal) {

		double ILP = 1; //Instruction Level Parallelism
		int totalParallelInstCycles = 0;
		double effectiveInsts = numInstructionsTotal;

		CodeBlockInstNode node = null;		
		boolean breakFlag = false;
		for(int i=0; i < indexOfLastCBNodesInGraph;) {

			// Labels are not counted as instructions
			if(PTXUtil.getCategoryOfInst(codeBlockInstNodeList[i].instInCBNode)==EnumAllInsts.Label) {
				effectiveInsts = effectiveInsts - 1;
			}
			else {
				breakFlag =false;

				// Group up to numIndependentInsts consecutive independent instructions into one cycle
				int j;
				// The window checks the nodes after i. The first dependent one ends the group and
				// becomes the start of the next group.
				for(j=0; j < ConfigureModel.numIndependentInsts-1 && i+j+1 < indexOfLastCBNodesInGraph ; j++) {

					node = codeBlockInstNodeList[i+j+1];
					if(!node.isNodeIndependent) {
						breakFlag = true;
						break;
					}
				}

				if(breakFlag) {
					i = i+j+1;
				}

				else if((!breakFlag) && j == (ConfigureModel.numIndependentInsts -1)) {
					// With numIndependentInsts = 4 and nodes i+1..i+3 all independent, the four
					// nodes i..i+3 take one cycle.
					i = i + ConfigureModel.numIndependentInsts;	
				}
				else {
					// The group was cut short by the end of the list, not by a dependence, so
					// it takes every node up to the end.
					i = i+j+1;
				}
				++totalParallelInstCycles;

				continue;
			}

			++i;

		}


		// For example, 10 instructions, 2 of them labels, over 4 cycles gives ILP = 8 / 4 = 2.
		ILP = effectiveInsts / totalParallelInstCycles;

		return ILP;
	}

	public void initialiseCBNodesAdjList() {

		CodeBlockInstNode curNode = null;
		CodeBlockInstNode compareNode = null;

		//initialise adjacency list for code block instruction nodes
		for(int i=0; i< indexOfLastCBNodesInGraph; i++) {
			curNode = codeBlockInstNodeList[i];

			for(int j=i-1; j >= 0; j--) {
				compareNode = codeBlockInstNodeList[j];

				// Control instructions are ordered against everything in the block, in both
				// directions.
				if(PTXUtil.isControlInst(curNode.instInCBNode) || PTXUtil.isControlInst(compareNode.instInCBNode))
				{
					addDirectedEdgeBwCBNode(curNode, compareNode);
				}
				else if (!areCBNodesIndependent(compareNode,curNode)) {
					addDirectedEdgeBwCBNode(curNode, compareNode);
				}

			}
		}

		boolean flag = false;
		//make dependent node flag true or false
		for(int i=1; i< indexOfLastCBNodesInGraph; i++) {

			curNode = codeBlockInstNodeList[i];
			flag = false; 

			// The window reaches numIndependentInsts + 1 earlier nodes, one more than the grouping
			// window. Node 0 keeps the default value of false.
			for(int j=i-1; (j >= i-1 - ConfigureModel.numIndependentInsts) && (j >= 0); j--) {

				compareNode = codeBlockInstNodeList[j];

				if(PTXUtil.isControlInst(curNode.instInCBNode) || PTXUtil.isControlInst(compareNode.instInCBNode))
				{
					flag = true;
					break;
				}

				else if (!areCBNodesIndependent(compareNode,curNode)) {
					flag = true;
					break;
				}

			}

			curNode.isNodeIndependent = !flag;
		}

	}

	/**
	 * This function will check if two Cuda Block instructions are independent or not
	 * @param node1
	 * @param node2
	 * @return false if the first register of node1 is a non read-only register used by node2
	 */
	private boolean areCBNodesIndependent(CodeBlockInstNode node1, CodeBlockInstNode node2) {

		String regName = "";

		if ( !(node1 != null && node2 != null && node1.isNodeInitialised && node2.isNodeInitialised) ) {
			return true;
		}

		for(int i=0; i < node2.totalNumOfRegUsedByNode; i++) {

			regName = node2.listOfRegNameUsedByNode[i];

			if(checkIfReadOnlyReg(regName)) {
				continue;
			}

			// The comparison uses node1's first register, taken as its destination. A node with no
			// registers holds "", which never equals a non-skipped name.
			if(node1.listOfRegNameUsedByNode[0].equals(regName)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This function will record a dependency edge from fromNode to toNode
	 * 
	 * @param fromNode
	 * @param toNode
	 */
	private void addDirectedEdgeBwCBNode(CodeBlockInstNode fromNode, CodeBlockInstNode toNode) {

		if ( !(fromNode != null && toNode != null && fromNode.isNodeInitialised && toNode.isNodeInitialised) ) {
			return;
		}

		// "from" is the later, dependent instruction. Its in-list collects the instructions it
		// waits for, and the earlier node records it in its out-list.
		fromNode.inAdjListOfCBNode.add(toNode.nodeNumOfCBNode);
		toNode.outAdjListOfCBNode.add(fromNode.nodeNumOfCBNode);

	}



	/**
	 * This function will not consider standard Reg name in RAW hazard
	 * 
	 * @param regName
	 * @return
	 */
	private boolean checkIfReadOnlyReg(String regName) {

		if (regName == null || regName.equals("")) {
			return true;
		}
		else if(regName.contains("ctaid") || regName.contains("tid")) {
			return true;
		}

		else {
			return false;
		}
	}


}
