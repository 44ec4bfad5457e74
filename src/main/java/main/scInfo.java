/*
 * Describes one column: its name, its base type without a length, and whether it accepts NULL. The
 * predicates tell pack_row_for_send how to quote each value.
 */
package main;

class scInfo {
	String name="";
	String type="";
	boolean nulo=true;
	/**
	 * Lists the same type names that pack_row_for_send formats as numbers.
	 */
	public boolean isnum(){
		if(type.equals("int")==false && type.equals("decimal")==false && type.equals("double")==false &&
				type.equals("float")==false && type.equals("tinyint")==false && type.equals("smallint")==false &&
				type.equals("mediumint")==false && type.equals("bigint")==false)
			return false;
		return true;
	}
	public boolean isChar(){
		if(type.equals("char")==false && type.equals("varchar")==false) return false;
			return true;
	}
	public boolean isDate(){
		return type.equals("date");
	}	
	public boolean isDateTime(){
		return type.equals("datetime");
	}
}
