/*
 * Holds one module's constant definitions: a module name, a class name, and a set of constants
 * that keeps the order they were added in.
 */
package com.al.uniconfig.mda;

import java.util.LinkedHashSet;
import java.util.Set;

public class MDA {
	private String moduleName = null;// 模块名
	private String className = null;// 类名
	/**
	 * A LinkedHashSet keeps insertion order and drops a constant equal to one already present.
	 */
	private Set<Const> consts = new LinkedHashSet<Const>();// 常量，按文件中的顺序

	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	/**
	 * @return 常量集合本身，修改会直接生效
	 */
	public Set<Const> getConsts() {
		// The live set is returned, so callers add constants to it directly.
		return consts;
	}
}
