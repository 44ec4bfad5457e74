/*
 * One log entry with user number, date text and result text, used by logMan.
 */
package belrerel;

class logaux {
		int usr=0;
		String fecha="";
		String res="";
}
