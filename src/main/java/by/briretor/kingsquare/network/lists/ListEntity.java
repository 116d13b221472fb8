package by.briretor.kingsquare.network.lists;

/**
 * A user kept in the white or the black list.
 */
public class ListEntity {
	
	/**
	 * The ordinal is stored in the users_list table, so the order must not change.
	 */
	public enum Type {
		WHITE_LIST_ITEM, BLACK_LIST_ITEM
	}
	
	private final String token;
	private final String name;
	private final Type type;
	
	public ListEntity(String token, String name, Type type) {
		this.token = token;
		this.name = name;
		this.type = type;
	}
}
