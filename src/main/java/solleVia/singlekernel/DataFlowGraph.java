package solleVia.singlekernel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import solleVia.singlekernel.basicblock.CodeBlockInstNode;

import torbeRa.PTXUtil;

/**
 * Dependency graph over a list of instructions; edges run from a later instruction to each earlier
 * one it must wait for. Its longest weighted chain is the critical path length.
 */
public class DataFlowGraph {

	public int instructionCount;
	public ArrayList<String> instructionList;
	public CodeBlockInstNode[] dfgNodeList;
	public int numDFGNodes;
	public int maxDFGNodes;
	public Graph dfg;
	public Stack<Integer> order;
	public ArrayList<Integer> startNodes;
	public ArrayList<Integer> terminalNodes;
	public ArrayList<Double> weightList;
	public ArrayList<Double> longestChainList;
	public double longestChainLength;
	public ArrayList<Boolean> visited = new ArrayList<>();

	/**
	 * The constructor of DataFlowGraph.
	 * It allocates an empty node slot for each of the maximum number of nodes.
	 * 
	 */
	public DataFlowGraph(int maxNodes){
		// reset() runs first so the stacks and lists exist before any graph is built. It does not
		// clear numDFGNodes, dfg or visited, so an instance is good for one constructDFG call.
		reset();
		maxDFGNodes = maxNodes;
		// Node slots are preallocated, but createNode writes at numDFGNodes. More than maxNodes
		// instructions overflows this array.
		dfgNodeList = new CodeBlockInstNode[maxDFGNodes];
		for (int i = 0; i < maxDFGNodes; i++) {
			dfgNodeList[i] = new CodeBlockInstNode();
		}
	}


	/**
	 * Reset the variables preparing for next round
	 * 
	 */
	public void reset(){
		order = new Stack<>();
		weightList = new ArrayList<>();
		longestChainList = new ArrayList<>();
		terminalNodes = new ArrayList<>();
		startNodes = new ArrayList<>();
	}

	/**
	 * Append a zero weight for every node of the graph
	 * 
	 */
	public void resetWeightList(){
		for (int i = 0; i < numDFGNodes; i++) {
			weightList.add(0.0);
		}
	}

	/**
	 * Create a node for each instruction in the Data Dependency Graph
	 * 
	 */
	public void createNode(String instruction) {
		CodeBlockInstNode newNode = new CodeBlockInstNode();
		newNode.setCBNodeParameter(numDFGNodes, instruction);
		dfgNodeList[numDFGNodes] = newNode;
		numDFGNodes++;
	}


	/**
	 * Call this only once per instance: numDFGNodes is never reset, so a second call appends after
	 * the first set of nodes.
	 */
	public void createAllNodes() {
		for (int i = 0; i < instructionCount; i++) {
			createNode(instructionList.get(i));
		}
	}


	public void constructDFG(ArrayList<String> instList) {
		instructionList = instList;
		instructionCount = instList.size();
		constructDependencies();
		setLongestDependencyChainLength();

	}





	/**
	 * Nodes must exist before the Graph is sized, because its vertex count comes from numDFGNodes.
	 */
	public void constructDependencies() {
		CodeBlockInstNode currNode = null;
		CodeBlockInstNode compareNode = null;

		//This function will create the nodes corresponding to all the instructions in the instructionList
		createAllNodes();

		//To populate the adjacency list of the dependency graph
		dfg = new Graph(numDFGNodes);
		for (int i = 0; i < numDFGNodes; i++) {
			currNode = dfgNodeList[i];
			// Only earlier instructions are compared, so every edge points to a lower index and
			// the graph has no cycles.
			for (int j = i-1; j >= 0; j--) {
				compareNode = dfgNodeList[j];
				if (!areIndependent(currNode,compareNode)) {
					dfg.addEdge(i,j);
				}
				else if(PTXUtil.isControlInst(compareNode.instInCBNode)) {  //Branch is dependent on all instructions before it
					dfg.addEdge(i,j);
				}
			}
		}

	}


	/**
	 * Based on the usage of Registers/variables on each instruction, it will provide the dependency on each instruction
	 * 
	 */

	public boolean areIndependent(CodeBlockInstNode node1, CodeBlockInstNode node2) {

		// Missing or uninitialised nodes never create edges.
		if ( !(node1 != null && node2 != null && node1.isNodeInitialised && node2.isNodeInitialised) ) {
			return true;
		}

		else if (node2.instInCBNode.contains("bar.sync")) {   // Barrier instructions are dependent on everything above
			return false;
		}

		else if (node2.instInCBNode.contains("membar.")) { // membar is also dependent on all above instruction
			return false;
		}
		/*
		 * Store(st.) is not taking part in register dependence thus not considered
		 * 
		 */
		else if (node2.instInCBNode.matches("(@\\S+\\s+)?st\\..*")) {
			// A store, with or without a guard predicate, is checked before call/ret, so a store
			// whose text holds "call" counts as independent.
			return true;
		}

		else if (node2.instInCBNode.contains("call") || node2.instInCBNode.contains("ret")) {
			return false;
		}

		else {

			// Only the first register parsed from node2 is compared, taken as its destination. If
			// node2 has no registers this slot is "" and the pair is treated as independent.
			if(skipDuringIndependenceCheck(node2.listOfRegNameUsedByNode[0])) {
				return true;
			}

			else if (!node1.isRegInCBInstNodeRegList(node2.listOfRegNameUsedByNode[0])) {
				return true;
			}
			else {
				return false;
			}

		}

	}

	/*
	 * %ctaid and %tid can be used as reader-only. Doing this will ignore their repetitive use in all the blocks.
	 * 
	 */
	public boolean skipDuringIndependenceCheck(String regName) {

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

	public void topologicalSort() {
		// The start and terminal lists are appended, not replaced; call reset() before sorting
		// again.
		dfg.sort();
		dfg.setTerminalNodes();
		dfg.setStartNodes();
	}

	/*
	 *   This function will calculate the longest dependency chain length formed in a DFG
	 *    by relaxing the negatively weighted edges in topological order
	 */

	public void setLongestDependencyChainLength() {
		// Edge weights are -1, so the shortest path with negative weights is the longest chain.
		// With chain 2 -> 1 -> 0, node 0 reaches -2, and the result is 2.
		double temp = 0;
		Stack<Integer> temp1;
		int currNode ;
		topologicalSort();

		for (int i = 0; i < startNodes.size(); i++) {
			// Skip the vertices that precede the start node in topological order
			temp1 = (Stack<Integer>) order.clone();
			// resetWeightList appends rather than clears. After the first start node, indices past
			// numDFGNodes are never read, so older zeros at the front remain in use.
			resetWeightList();
			currNode = startNodes.get(i);
			// Pops vertices that come before this start node in topological order, because they
			// cannot be reached from it.
			while (!temp1.empty() && currNode != temp1.peek()) {
				temp1.pop();
			}

			// Process vertices in topological order
			while(!temp1.empty()) {
				// Update distances of all adjacent vertices
				currNode = temp1.pop();
				if (terminalNodes.contains(currNode)) {
					longestChainList.add(weightList.get(currNode));
				}
				for (int j = 0; j < dfg.G[currNode].size(); j++) {
					// A lower (more negative) weight means a longer chain. Weights begin at 0, so
					// relaxation only ever lowers them.
					if (weightList.get(dfg.G[currNode].get(j).v) > dfg.G[currNode].get(j).w + weightList.get(currNode)) {
						weightList.set(dfg.G[currNode].get(j).v, dfg.G[currNode].get(j).w + weightList.get(currNode));
					} 
				}

			}

		}
		temp = 0;
		for (int i = 0; i < longestChainList.size(); i++) {
			// The minimum starts at 0. With no chains, or only isolated nodes, the length is 0.
			temp = Math.min(temp,longestChainList.get(i));
		}
		longestChainLength = temp*-1;

	}


	public double getLongestDependencyChainLength() {
		return longestChainLength;
	}


	/**
	 * Adjacency-list DAG whose edges carry weight -1. It fills the outer order, startNodes and
	 * terminalNodes lists.
	 */
	class Graph {
		int size; //No. of vertices
		List<Edge>[] G;//adjacency List Representation

		class Edge{
			int v;
			double w;
			public Edge(int v) {
				this.v = v;
				w = -1;
			}
		}

		public Graph(int n) {
			this.size = n;

			//Initialize adjacency lists for all vertices
			this.G = new LinkedList[n];
			for (int i = 0; i < G.length; i++) {
				G[i] = new LinkedList<Edge>();
			}

			for (int i = 0; i < size; i++) {
				// The visited flags live in the outer object and are appended here. A second Graph
				// on the same instance would leave stale true flags at the front.
				visited.add(false);
			}
		}

		void addEdge(int u, int v) {
			// Inserting at the head means adjacency lists hold neighbours in descending order of
			// addition.
			G[u].add(0,new Edge(v));
		}

		void sortUtil(int currNode) {
			if(visited.get(currNode)){
				return;
			}
			visited.set(currNode, true);

			for (int i = 0; i < G[currNode].size(); i++) {
				if(!visited.get(G[currNode].get(i).v)) {
					sortUtil(G[currNode].get(i).v);
				}
			}
			// Post-order push: a node is pushed after everything it depends on. The top of the
			// stack is therefore a node with no incoming edges, which fits a pop-in-order walk.
			order.push(currNode);

		}

		void sort() {
			for (int i = 0; i < size; i++) {
				sortUtil(i);
			}

		}

		/**
		 * A start node has no incoming edge, meaning no later instruction depends on it.
		 */
		void setStartNodes() {
			boolean temp[] = new boolean[size];

			for (int i = 0; i < size; i++) {
				for (int j = 0; j < G[i].size(); j++) {
					temp[G[i].get(j).v] = true;
				}
			}
			for (int i = 0; i < size; i++) {
				if (temp[i] == false) {
					startNodes.add(i);
				}
			}

		}

		/**
		 * A terminal node has no outgoing edge: it depends on no earlier instruction.
		 */
		void setTerminalNodes() {

			for (int i = 0; i < size; i++) {
				if (G[i].size() == 0)
					terminalNodes.add(i);
			}

		}

	}

}
