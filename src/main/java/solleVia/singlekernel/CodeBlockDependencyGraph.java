package solleVia.singlekernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import solleVia.singlekernel.basicblock.CodeBlock;

/**
 * Control flow graph over the code blocks of one kernel, used to find the maximum and minimum
 * total block latency along any path from the first node of the topological order to a terminal
 * node.
 */
public class CodeBlockDependencyGraph 
{
	// Static Code Code Block List
	public ArrayList<CodeBlock>  basicBlockList;
	// Number of blocks in the list handed to makeCodeBlockDependencyGraph
	public int numBasicBlocks;
	
	// Flag to know if a dependency graph has been made
	// from a non-empty code block list
	public boolean constructionComplete;	
	// CFG -> Directed Graph
	Graph cfg;
	// HashMap to get the number associated with any node using Object
	public HashMap<CodeBlock, Integer> map;
	
	
	public HashMap<Integer, Double> latencyPerBlock;
	public HashMap<Integer, Double> negLatencyPerBlock;
	/**
	 * Filled by Graph.sort; the top is the first node in topological order. The minimum path pass
	 * pops it empty, so the maximum pass must run first.
	 */
	public Stack<Integer> topoOrder = new Stack<Integer>();
	/**
	 * Per-node best distance for the longest path, kept as negated latencies so a shortest-path
	 * relaxation finds the longest path. Starts at +Infinity per node, so a node that the start
	 * node does not reach relaxes nothing.
	 */
	public ArrayList<Double> weightList;
	public ArrayList<Double> minWeightList;
	
	/**
	 * Nodes with no outgoing edges; the path searches read their final weights.
	 */
	public ArrayList<Integer> terminalNodes;
	
	// Record the path with Maximum latency
	public double maxPathLatency;
	// Record the path with Minimum latency
	public double minPathLatency;
	
	public CodeBlockDependencyGraph()
	{	
		reset();
	}
	/**
	 * Clears the maps and lists, but not topoOrder, maxPathLatency or the block list.
	 */
	public void reset()
	{
		// Any real minimum must fall below this starting value for it to be reported.
		minPathLatency = 112345;
		map = new HashMap<CodeBlock, Integer>();
		latencyPerBlock = new HashMap<>();
		negLatencyPerBlock = new HashMap<>();
		weightList = new ArrayList<>();
		minWeightList = new ArrayList<>();
		terminalNodes = new ArrayList<>();
	}
	
	/**
	 * Numbers each block by its list index and records its latency. The longest path pass uses the
	 * negated latency, so a block latency of 5 gives a weight of -5.
	 */
	public void initGraph()
	{
		for (int i = 0; i < basicBlockList.size(); i++)
		{
			// place it in map, value is int and key is basicBlock
			 map.put(basicBlockList.get(i), i);
			 
			 // Latency of each block is used as the weight of its node
			 basicBlockList.get(i).setSumOfLatencyInBlock();
			 
			 negLatencyPerBlock.put(i, 
					 basicBlockList.get(i).sumOfLatecyOfAllInstInBlock * (-1));
			 
			 latencyPerBlock.put(i, 
					 basicBlockList.get(i).sumOfLatecyOfAllInstInBlock);
			 
			 // add(i, ...) with i equal to the list size appends, so each list stays aligned with
			 // the block index.
			 weightList.add(i, Double.POSITIVE_INFINITY);
			 minWeightList.add(i, 112345.0);
		}
	}
	
	/**
	 * Adds a fall-through edge to the next block and an edge to the branch target. Edges that
	 * point backward or to the block itself are dropped in addEdge, so loops never close and the
	 * graph stays acyclic for the topological sort.
	 */
	public void makeCodeBlockDependencyGraph(ArrayList<CodeBlock>  basicBlockListIn)
	{
		// List should not be null
		if(basicBlockListIn==null || basicBlockListIn.size()==0 )
		{
			// On an empty or null list the earlier state stays as it was and constructionComplete
			// is not set.
			return;
		}
		basicBlockList = basicBlockListIn;
		numBasicBlocks = basicBlockList.size();
		// Size of the total number of Basic Blocks
		cfg = new Graph(numBasicBlocks);
		
		initGraph();
		
		CodeBlock curBlock = null, nextBlock1 = null, nextBlock2 = null;
		
		for(int i=0; i<numBasicBlocks; i++)
		{
			curBlock = basicBlockList.get(i);
			
			// A block ending in a return gets no outgoing edges
			if(curBlock.isLastCodeBlockInKernel == false)
			{
				if(i==numBasicBlocks-1) 
				nextBlock1 = null;
				else 
					nextBlock1 = basicBlockList.get(i+1);
				// Identify if this has a branch to other label 
				// BRANCH basic block
				
				// add the edge to point to label
				if(curBlock.isContainBranchToLabel)
				{
					// Null when no block starts with the label; map.get then returns null and
					// unboxing it in addEdge throws.
					nextBlock2 = getbasicBlockWithLabel(curBlock.branchCodeBlockToLabel);
					
					// A branch to the very next block would otherwise add a second edge to the
					// same node.
					if(nextBlock2!=nextBlock1)
					{
						// Branch edges carry -10. The max pass adds it to the negated sum, so a
						// taken branch adds 10 to the path latency; the min pass flips its sign,
						// so it adds 10 there as well.
						cfg.addEdge(map.get(curBlock), map.get(nextBlock2), -10);
					}
					
				}
				if(nextBlock1!=null) cfg.addEdge(map.get(curBlock), map.get(nextBlock1));
			}
			
		}
		cfg.setTerminalNodes();
		constructionComplete = true;
	}
	
	/**
	 * Returns the first block whose start label equals the argument, or null.
	 */
	public CodeBlock getbasicBlockWithLabel(String startLabel)
	{
		// get the basic block or code block with the label specified as string
		CodeBlock curBlock =null;
		for(int i=0; i<numBasicBlocks; i++)
			{
				curBlock = basicBlockList.get(i);
				if(curBlock.isContainStartLabel && curBlock.startLabelOfCodeBlock.equals(startLabel))
				{
						return curBlock;
				}	
			}
		return null;
	}
	
	/**
	 * Appends to topoOrder without clearing it, so a second call leaves duplicate entries.
	 */
	public void generateTopoSortStackOfGraph()
	{
		cfg.sort();
	}
	
	public boolean getStatus()
	{
		return constructionComplete;
	}

	// In the CBDependencyGraph, set the path with maximum latency
	public void setMaxLatencyPathInCBDependencyGraph() {

		// Topo sort must have happened before this has been called
		int currNode = 0;

		// Work on a copy so topoOrder stays intact for the minimum path
		Stack<Integer> temp = new  Stack<Integer>();
		// On an empty topoOrder, peek throws EmptyStackException.
		temp.addAll(topoOrder);

		currNode = temp.peek();
		// Start node gets the negative of its block latency
		if(weightList.get(currNode) > negLatencyPerBlock.get(currNode) )
			weightList.set(currNode, negLatencyPerBlock.get(currNode));

		while(!temp.empty())
		{	
			currNode = temp.pop();

			// Visit all the neighbours of this node

			for(int i=0 ; i < cfg.G[currNode].size(); i++)
			{
				// Relaxation: a smaller value means a longer path. Path A(3) to B(4) over a
				// fall-through edge gives B a weight of -3 + 0 - 4 = -7.
				if ((weightList.get(cfg.G[currNode].get(i).v) ) > 
				((weightList.get(currNode)) + (cfg.G[currNode].get(i).w) 
						+ negLatencyPerBlock.get(cfg.G[currNode].get(i).v)))	{
					weightList.set(cfg.G[currNode].get(i).v , 
							((weightList.get(currNode) + (cfg.G[currNode].get(i).w) 
									+ negLatencyPerBlock.get(cfg.G[currNode].get(i).v))));	}
			}
		}

		// maxPathLatency is never reset, so it starts at 0 and keeps values across runs; the
		// smallest negated terminal weight wins.
		for(int i=0; i<terminalNodes.size(); i++)
		{
			maxPathLatency = Math.min
					(maxPathLatency, weightList.get( terminalNodes.get(i)));
		}

		// Turns the negated sum back into a positive latency, for example -7 becomes 7.
		maxPathLatency = maxPathLatency * -1;

	}

	// get Longest Path with Maximum Latency in the CBDependencyGraph
	public double getMaxLatencyPathInCBDependencyGraph() {

		return maxPathLatency;
	}

	// In the CBDependencyGraph, set the path with minimum latency
	public void setMinLatencyPathInCBDependencyGraph() {

		int currNode = 0;
		// Reads topoOrder directly and empties it, so the max pass must already have run.
		currNode = topoOrder.peek();

		// Start node gets its block latency
		if(minWeightList.get(currNode) >  latencyPerBlock.get(currNode))
				minWeightList.set(currNode, latencyPerBlock.get(currNode));

		while(!topoOrder.empty())
		{	
			currNode = topoOrder.pop();

			// Visit all the neighbours of this node

			for(int i=0 ; i < cfg.G[currNode].size(); i++)
			{
				// Edge weights are negated to undo the negation used by the max pass, so a branch
				// adds 10 here too.
				if ((minWeightList.get(cfg.G[currNode].get(i).v) ) > 
				((minWeightList.get(currNode)) + (cfg.G[currNode].get(i).w*-1) 
						+ latencyPerBlock.get(cfg.G[currNode].get(i).v)))	{
					minWeightList.set(cfg.G[currNode].get(i).v , 
							((minWeightList.get(currNode) + 
									(cfg.G[currNode].get(i).w * -1) 
									+ latencyPerBlock.get(cfg.G[currNode].get(i).v))));	}
			}
		}

		for(int i=0; i<terminalNodes.size(); i++)
		{
			minPathLatency = Math.min
					(minPathLatency, minWeightList.get( terminalNodes.get(i)));
		}

	}

	// get Path with Minimum Latency in the CBDependencyGraph
	public double getMinLatencyPathInCBDependencyGraph() {

		return minPathLatency;
	}
	
	/**
	 * Directed graph held as adjacency lists indexed by block number.
	 */
	class Graph 
	{
	    int size;
	    // Adjacency Lists
	    List<Edge>[] G;
	    class Edge
	    {
	    	int v;
	    	int w;
	    	public Edge(int v, int w)
	    	{
	    		this.v = v;
	    		this.w = w;
	    	}
	    	public Edge(int v)
	    	{
	    		this.v = v;
	    		this.w = 0;
	    	}
	    }
	    public Graph(int n)
	    {
	        size=n; 
	        G = new LinkedList[n];
	        for (int i=0; i < G.length; i++)
	        	G[i] = new LinkedList<Edge>();
	    }
	    void addEdge(int u, int v, int w)
	    {
	    	// Only forward edges u < v are kept, so node indexes already form a topological order.
	    	if(u >= v) return;
	        G[u].add(0, new Edge(v, w)); // add to Head of the List
	        return;
	    }
	    void addEdge(int u, int v)
	    {
	    	if(u >= v) return;
	        G[u].add(0, new Edge(v)); // add to Head of the List
	        return;
	    }
	    // Recursive helper that pushes curNode after all nodes reachable from it
	    void sortUtil(boolean [] visited, int curNode, Stack st)
	    {
	        if (visited[curNode]) // if visited, nothing to do
	        	return ;
	        
	        visited[curNode] = true; // update the visited status
	        
	        for(int i = 0; i < G[curNode].size(); i++)
	        {
	        	if (!visited[G[curNode].get(i).v])
	            	sortUtil(visited, G[curNode].get(i).v, st);
	        }
	        
	        // All vertices reachable from curNode are processed by now, 
	        // push curNode to Stack
	        st.push(curNode);
	    }  
	    
	    // Fill topoOrder with a topological order of the graph
	    void sort()
	    {
	        // Mark all the vertices as not visited
	        boolean[] temp = new boolean[size];
	        
	        // Call the recursive helper function to store Topological
	        // Sort starting from all vertices one by one, the last first, so
	        // node 0, the kernel's entry block, is pushed last and is the start node
	        for (int i = size-1; i >= 0; i--)
	          if (temp[i] == false)
	            sortUtil(temp, i, topoOrder);
	    }
	    
	    // display the edges of each node
	    void traversal()
	    {
	    	System.out.println("traversal");
	    	for(int i = 0; i < size; i++)
	    	{
	    		System.out.print(i + " : ");
	    		for(int j=0; j < G[i].size(); j++)
	    		{
	    			System.out.print(G[i].get(j).v+" ");
	    		}
	    		System.out.print("\n");
	    	}
	    }
	    
	    // To set all the terminal points in the CBDependencyGraph
	    void setTerminalNodes()
	    {
	    	for(int i = 0; i < size; i++)
	    	{
	    		if( G[i].size()== 0)
	    			terminalNodes.add(i);
	    	}
	    }
	}
	


}
