/*
 * Loads classes from a dex path, but asks the supplied loader first and searches its own dex files
 * only when that loader throws ClassNotFoundException.
 */
package com.welvaria.box.util;

import dalvik.system.DexClassLoader;

import java.util.List;

public class PluginClassLoader extends DexClassLoader {
	public static List<String> not_loads = List.of("com.welvaria.app","com.welvaria.box","com.welvaria.pack");
	public ClassLoader parent;
	
	public PluginClassLoader(String dexPath,String optimizedDirectory,String librarySearchPath,ClassLoader parent){
		// The superclass gets the system loader as its parent, so its own lookup never delegates
		// to the supplied loader.
		super(dexPath,optimizedDirectory,librarySearchPath,getSystemClassLoader());
		this.parent=parent;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		try {
			return parent.loadClass(name);
		} catch (ClassNotFoundException e) {
			return super.loadClass(name);
		}
	}
	
	
}
