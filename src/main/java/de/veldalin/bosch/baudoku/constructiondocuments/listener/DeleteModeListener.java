package de.veldalin.bosch.baudoku.constructiondocuments.listener;

/**
 * Notified by ProjectsArrayAdapter after it has switched into delete mode and refreshed its rows.
 */
public interface DeleteModeListener {

	/**
	 * should be called from adapters in order to provide change in delete mode
	 * */
	public void onDeleteModeEnabled();

}
