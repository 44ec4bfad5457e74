/*
 * Pairs a numeric id with a description, both set by the constructor.
 */
package belrerel;

class idsanddescrips {
		int id=0;
		String des="";
		idsanddescrips(int id, String des) {
				this.id=id;
				this.des=des;
		}
}
