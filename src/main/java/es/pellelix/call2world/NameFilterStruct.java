package es.pellelix.call2world;

/**
 * Class to filter names
 *
 */
class NameFilterStruct {
	/**
	 * Name compared while filtering; found marks whether it matched.
	 */
	public String name;
	public boolean found;
}
