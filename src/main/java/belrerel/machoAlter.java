/*
 * Holds one candidate row read from an iors result, plus a score and a discard flag, and orders by
 * score.
 */
package belrerel;

import main.iors;

class machoAlter implements Comparable {

	int id = 0;
	String descrip;
	String genero;
	int desde;
	int hasta;
	int equipo;
	int codproce;
	int idmedico;
	int lenguaje;
	int sucursal;
	int puntos = 0;
	boolean descartada = false;

	machoAlter(iors rs) {
		id = rs.getint("id");
		descrip = rs.get("descrip");
		genero = rs.get("genero");
		desde = rs.getint("desde");
		hasta = rs.getint("hasta");
		equipo = rs.getint("equipo");
		codproce = rs.getint("codproce");
		idmedico=rs.getint("idmedico");
		lenguaje=rs.getint("lenguaje");
		sucursal=rs.getint("sucursal");
	}

	// orden descendente por puntos
	@Override
	public int compareTo(Object o) {
		// For this score 5 and another of 3, the result is 3-5=-2, so higher scores sort first.
		return ((machoAlter) o).puntos - puntos;
	}
}
