package unnamed;

/**
 * Group MenuEntry tuples<br>
 * is a data bag
 */
public class MenuEntry {
	/** The add separator. */
	private boolean addSeparator = false;

	/** The icon id. */
	private Integer iconId;

	/** The text id. */
	private int textId;

	/**
	 * Instantiates a new MenuEntry.
	 *
	 * @param addSeparator
	 *            the add separator
	 * @param iconId
	 *            the icon id
	 * @param textId
	 *            the text id
	 */
	public MenuEntry(boolean addSeparator, Integer iconId, int textId) {
		// The separator flag can be set only through this constructor; the shorter ones always
		// pass false.
		this.addSeparator = addSeparator;
		this.iconId = iconId;
		this.textId = textId;
	}

	/**
	 * Instantiates a new MenuEntry.
	 *
	 * @param textId
	 *            the text id
	 */
	public MenuEntry(int textId) {
		// Has no icon and no separator.
		this(false, null, textId);
	}

	/**
	 * Instantiates a new MenuEntry.
	 *
	 * @param iconId
	 *            the icon id
	 * @param textId
	 *            the text id
	 */
	public MenuEntry(Integer iconId, int textId) {
		this(false, iconId, textId);
	}

	/**
	 * Checks if is adds the separator.
	 *
	 * @return true, if is adds the separator
	 */
	public boolean isAddSeparator() {
		return addSeparator;
	}

	/**
	 * Gets the icon id.
	 *
	 * @return the icon id
	 */
	public Integer getIconId() {
		return iconId;
	}

	/**
	 * Gets the text id.
	 *
	 * @return the text id
	 */
	public int getTextId() {
		return textId;
	}

	/**
	 * Sets the text id.
	 *
	 * @param textId
	 *            the new text id
	 */
	public void setTextId(int textId) {
		this.textId = textId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses only the text id, so entries that differ only in icon or separator hash
		// the same; setTextId changes the hash.
		return textId;
	}
}
