package solleVia.singlekernel.basicblock;

import java.util.HashSet;
import java.util.Set;

import mainDriver.ConfigureModel;

import solleVia.valueconstants.EnumAllInsts;

import torbeRa.PTXUtil;

/**
 * One instruction as a graph node: its text, category, parsed register names and dependency sets.
 */
public class CodeBlockInstNode {

	public int nodeNumOfCBNode;
	public EnumAllInsts nodeTypeOfCB; /* Node type of a CUDA Block could be - Computation/Memory/Misc */
	public String instInCBNode = ""; /* PTX instruction of a CUDA Block Node */

	public String listOfRegNameUsedByNode[]; /* It stores names of all registers used by a given instruction */
	public int totalNumOfRegUsedByNode;

	/* In Adjacency list of node, every nodeNumOfCBNode will be connected to all other nodes
	 * which must be executed before their execution
	 */

	public Set<Integer> inAdjListOfCBNode = new HashSet<>();
	public Set<Integer> outAdjListOfCBNode = new HashSet<>();

	public boolean isNodeInitialised;
	public boolean isNodeIndependent; //variable to store the status whether code block instruction is dependent on previous instructions

	public CodeBlockInstNode() {

		/* 
		 * Since at a time only MAX number of registers can be used by one instruction.
		 * If total numbers of registers used by any instruction is more than
		 * Then we have to increase their static size, which is not a normal thing
		 */
		listOfRegNameUsedByNode = new String[ConfigureModel.maxRegistersPerInstruction];
		// Empty strings rather than nulls, so equality checks on unused slots do not throw.
		for(int i=0; i < ConfigureModel.maxRegistersPerInstruction; i++) {
			listOfRegNameUsedByNode[i] = "";
		}
	}

	/*
	 * 
	 * This function will set the CUDA Block node's parameter
	 * 
	 */
	public void setCBNodeParameter(int instNum, String instToBeInserted) {

		//Set node attributes
		nodeNumOfCBNode = instNum;
		// The node is marked initialised even for null text; parsing is then skipped with zero
		// registers.
		instInCBNode = instToBeInserted;
		nodeTypeOfCB = PTXUtil.getCategoryOfInst(instInCBNode);
		isNodeInitialised = true;


		if(instInCBNode == null)
			return;

		int start = 0,end = 0;
		char curChar = ' '; 
		String regTemp = "";
		boolean insideRegName = false;
		totalNumOfRegUsedByNode = 0;

		for (int i=0; i < instInCBNode.length(); i++) {
			curChar = instInCBNode.charAt(i);

			/*Here % check is must because actual registers will always start with % */
			if(curChar == '%') {
				/*we will not consider % in reg name*/
				start = i+1;
				insideRegName = true;
			}

			else if(insideRegName && (!Character.isLetter(curChar)  && !Character.isDigit(curChar))) {
				// A register name ends at the first character that is not a letter or digit. A
				// name that runs to the end of the string, with no terminating character, is not
				// recorded. The "%" itself is excluded, so "%r1," gives "r1".
				end = i;
				insideRegName = false;
				regTemp = instInCBNode.substring(start, end);
				// More registers than maxRegistersPerInstruction overflows the array.
				listOfRegNameUsedByNode[totalNumOfRegUsedByNode] = regTemp;
				totalNumOfRegUsedByNode++;
			}
		}
	}

	public boolean isRegInCBInstNodeRegList(String regName) {
		for(int i=0; i< totalNumOfRegUsedByNode; i++) {

			if(listOfRegNameUsedByNode[i].equals(regName)) {
				return true;
			}
		}

		return false;

	}

}
