/*
 * Pairs an id with a result text; id starts at zero.
 */
package belrerel;

public class machoRes {
	int id = 0;
	String resultado;
}
