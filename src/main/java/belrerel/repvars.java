/*
 * Mutable name and value pair for one report placeholder.
 */
package belrerel;

public class repvars {
	String name;
	String value;

	repvars(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
