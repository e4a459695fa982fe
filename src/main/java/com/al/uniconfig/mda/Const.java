/*
 * Holds one constant's type, name, default value, read-only flag, description and enum class, and
 * renders the value as Java source text. getTranfValue first calls getType to resolve the
 * effective type, so the emitted expression depends on both type and enumClass.
 */
package com.al.uniconfig.mda;

public class Const {
	private String type = "String";// 类型
	private String name = null;// 名称
	private String value = null;// 默认值
	private String readOnly = "false";// 是否只读
    private String description = null;//注释信息
    private String enumClass = null;//枚举类型的class
    public Const(){

	}
	public Const(String type, String name, String defaultValue){
		this.type = type;
		this.name = name;
		this.value = defaultValue;
	}
	/**
	 * @return 类型
	 */
	public String getType() {
		// A non-blank enumClass overrides type, and when both are blank or null the type falls
		// back to "String". The resolved value is written back into the field, so later reads of
		// type see it.
		if ((enumClass != null && enumClass.trim().length() != 0) || 
			(type != null && type.trim().length() != 0)){
			if (enumClass != null && enumClass.trim().length() > 0){
				type = enumClass;
			}
		}else{
			type = "String";
		}
		return type;
	}
	/**
	 * 
	 * @return 名称
	 */
	public String getName() {
		return name;

	}
	public void setType(String type){
		this.type = type;
	}
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * @return 常量的字符串形式
	 */
	public String getTranfValue() {
		StringBuffer tmp = new StringBuffer();
		String t = getType();
		String tmpValue = value;
		// Type "enum" wraps the value in braces. A null value gives "{}".
		if ("enum".equals(t)){
			if (tmpValue == null){
				tmpValue = "";
			}
			tmp.append("{").append(tmpValue).append("}");
		}else if ("String".equals(t)){
			if (tmpValue == null || tmpValue.length() == 0){
				tmp.append(" new String()");
			}
			else{
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again. For example a"b becomes ` new String("a\"b")`.
				tmp.append(" new String(\"").append(tmpValue.replace("\\", "\\\\").replace("\"", "\\\"")).append("\")");
			}
		}
		else if ("Integer".equals(t) || "Long".equals(t) || "Short".equals(t) 
			|| "Double".equals(t) || "Float".equals(t) || "Boolean".equals(t)){
			// A null wrapper value becomes "0". For example Integer with value 5 gives ` new
			// Integer("5")`.
			if (tmpValue == null){
				tmpValue = "0";
			}
			tmp.append(" new ").append(t).append("(\"").append(tmpValue).append("\")");
		}
		else{
			// Any other type, enum class names included, appends the raw value. For a null value,
			// StringBuffer appends the text "null".
			tmp.append(value);
		}
		return tmp.toString();
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String defaultValue) {
		this.value = defaultValue;
	}
	/**
	 * @return 是否只读 
	 */
	public String getReadOnly() {
		return readOnly;
	}
	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getEnumClass() {
        return enumClass;
    }
    public void setEnumClass(String enumClass) {
        this.enumClass = enumClass;
    }
    
}
