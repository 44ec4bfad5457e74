/*
 * Pairs an option string with an alarm flag; defaults are empty and false.
 */
package belrerel;

class aux_belrerel_lista {
    String opcion = "";
    boolean alarma = false;
}
