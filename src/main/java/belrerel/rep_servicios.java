/*
 * Abstract contract a printable service offers to the report engine: validation and selection
 * state, group and page framing, printed text and method lines, styling and an XML form of the
 * results. Only validadoPor and its setter are implemented here.
 */
package belrerel;

public abstract class rep_servicios {
	public int validadoPor = 0;

	public abstract void setUsaIso(boolean usaIso);

	public abstract boolean isValidado();

	public abstract boolean isChecked();

	public abstract boolean isNuevaPagina();

	public abstract int getGrupo();

	public abstract String getPrintServicio(boolean conIso);

	public abstract String getMetodo();

	public abstract void setTmpNota(String nota);

	public abstract String setup_style(int estilo);

	public abstract String getPageFrame();

	public abstract String getResInXml();

	public abstract String getCodSer();

	public abstract String getPageFrame_no_inicio_final();

	public abstract String getGrupoName();

	public abstract String getGrupoHtmlInicio();

	public abstract String getDescrip();

	public void setValidadoPor(int x) {
		validadoPor = x;
	}

	public abstract String getMetodoStyleLine();

}
