/*
 * Records slash-separated paths in a set for exact lookups and in a tree of nodes keyed by segment
 * for ordered listing. Adding a path creates any missing intermediate nodes, so adding "a/b" alone
 * still makes "a" appear in listings. Listing walks the tree depth first in insertion order,
 * emitting either every node or only the nodes that have children.
 */
package models.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import play.Logger;

/**
 * Stores paths, provides methods for returning all paths and parent paths.
 *
 * PathTree.addPath("a");
 * PathTree.addPath("b");
 * PathTree.addPath("a/b1");
 * PathTree.addPath("a/b2");
 * PathTree.addPath("a/b2/c1");
 * PathTree.addPath("a/b2/c2");
 * 
 * PathTree.getPaths() returns
 * {"a", "a/b1", "a/b2", "a/b2/c1", "a/b2/c2", "b"}
 * 
 * PathTree.getParentPaths() returns
 * {"a", "a/b2"}
 */
class PathTree{
	private static final String PATH_SEPARATOR = "/";
	
	/**
	 * Holds the exact strings added, so contains answers true only for those and not for
	 * intermediate segments the tree created.
	 */
	private final Set paths = new HashSet();
	private final Node root = new Node();

	private static class Node{
		/**
		 * LinkedHashMap keeps children in first-insertion order, which fixes the order in which
		 * paths are listed.
		 */
		final Map children = new LinkedHashMap();
		
		public void addPath(String path){
			// Splits at the first separator only and recurses on the rest: "a/b2/c1" adds a, then
			// b2 under it, then c1. A leading or doubled slash yields an empty-named segment.
			int pos = path.indexOf(PATH_SEPARATOR);
			if (pos == -1){
				addChild(path);
			}else{
				addChild(path.substring(0, pos)).addPath(path.substring(pos + 1));
			}
		}
		
		private Node addChild(String name){
			Node result = (Node)children.get(name);
			if (result == null){
				result = new Node();
				children.put(name, result);
			}
			return result;
		}
		

		private void getPaths(String prefix, boolean parentsOnly, List result){
			for (Iterator it = children.entrySet().iterator(); it.hasNext(); ){
				Map.Entry e = (Map.Entry)it.next();
				String name = (String)e.getKey();
				Node child = (Node)e.getValue();
				
				// "done" is true when the child has children; such nodes are emitted in both modes
				// and descended into, while leaves are skipped when only parents are wanted.
				boolean done = !child.children.isEmpty();
				if (!done && parentsOnly){
					continue;
				}
				
				String path = prefix + name;
				result.add(path);
				
				if (done){
					child.getPaths(path + PATH_SEPARATOR, parentsOnly, result);
				}
			}
		}
	}
	
	public void addPath(String path){
		// Duplicate adds return early, so the tree is walked once per distinct string.
		if (paths.contains(path)){
			return;
		}
		paths.add(path);
		root.addPath(path);
		Logger.trace("PathTree.addPath: %s", path);
	}

	public boolean isEmpty(){
		return paths.isEmpty();
	}
	
	public boolean contains(String path){
		return paths.contains(path);
	}
	
	public List getPaths(){
		return getPaths(false);
	}
	
	public List getParentPaths(){
		return getPaths(true);
	}
	
	private List getPaths(boolean parentsOnly){
		List result = new ArrayList();
		root.getPaths("", parentsOnly, result);
		Logger.trace("PathTree.getPaths: (%s): %s", parentsOnly, result);
		return result;
	}
}
